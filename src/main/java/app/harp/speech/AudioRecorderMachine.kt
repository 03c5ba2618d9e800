/*
 * Maps each pair of recorder state and incoming event to a Transition, which holds the next state
 * and an ordered list of effects. It returns effects as data instead of performing them. The
 * object holds no state of its own, so the caller must keep the current state and feed it back in
 * with each event. Capture is asked for on entering Starting. It is ended or released on every
 * Move from Recording back to Idle.
 */
package app.harp.speech

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure lifecycle model for the recorder's capture thread.
 *
 * Stop and read failures while idle are ignored. Other events that do not fit the current state
 * yield [Transition.Invalid].
 */
object AudioRecorderMachine : StateMachine<AudioRecorderMachine.State, AudioRecorderMachine.Event, AudioRecorderMachine.Effect> {

    /**
     * Starting covers the gap between asking for capture and getting the answer; only
     * StartSucceeded or StartFailed can leave it.
     */
    sealed interface State {
        data object Idle : State
        data object Starting : State
        data object Recording : State
    }

    sealed interface Event {
        data object Start : Event
        data object StartSucceeded : Event
        data object StartFailed : Event
        /**
         * keep is passed unchanged into EndCapture when the recorder is stopped while recording.
         */
        data class Stop(val keep: Boolean) : Event
        data class ReadFailed(val error: SpeechError) : Event
        data object LimitReached : Event
    }

    sealed interface Effect {
        data object BeginCapture : Effect
        data class EndCapture(val keep: Boolean) : Effect
        data class ReportReadError(val error: SpeechError) : Effect
        data object ReportLimitReached : Effect
        data object ReleaseCapture : Effect
    }

    /**
     * The when expressions cover every sealed case without an else branch, so adding a new State
     * or Event will not compile until each branch handles it.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> =
        when (state) {
            State.Idle -> when (event) {
                // This is the only way out of Idle and the only transition that emits
                // BeginCapture.
                Event.Start -> Transition.Move(State.Starting, listOf(Effect.BeginCapture))
                is Event.Stop,
                is Event.ReadFailed,
                -> Transition.Ignore
                Event.StartSucceeded,
                Event.StartFailed,
                Event.LimitReached,
                -> Transition.Invalid("unexpected $event while idle")
            }
            State.Starting -> when (event) {
                Event.StartSucceeded -> Transition.Move(State.Recording)
                // Failure returns to Idle with no effects, so no EndCapture or ReleaseCapture is
                // emitted for a start that never succeeded.
                Event.StartFailed -> Transition.Move(State.Idle)
                // Unlike in Idle, a Stop or ReadFailed arriving during Starting is Invalid, not
                // ignored.
                Event.Start,
                is Event.Stop,
                is Event.ReadFailed,
                Event.LimitReached,
                -> Transition.Invalid("unexpected $event while starting")
            }
            State.Recording -> when (event) {
                is Event.Stop -> Transition.Move(State.Idle, listOf(Effect.EndCapture(event.keep)))
                is Event.ReadFailed -> Transition.Move(
                    State.Idle,
                    listOf(Effect.ReleaseCapture, Effect.ReportReadError(event.error)),
                )
                // This ends capture just as Stop(keep = false) would, then adds
                // ReportLimitReached.
                Event.LimitReached -> Transition.Move(
                    State.Idle,
                    listOf(Effect.EndCapture(keep = false), Effect.ReportLimitReached),
                )
                Event.Start,
                Event.StartSucceeded,
                Event.StartFailed,
                -> Transition.Invalid("unexpected $event while recording")
            }
        }
}
