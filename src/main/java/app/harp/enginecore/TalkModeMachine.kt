/*
 * A pure transition table for a press-and-hold voice capture control. Given the current state and
 * an event, transition returns either Ignore or a Move to a new state, plus effects for the caller
 * to run: start or stop capture, submit the transcript, or play a haptic. Holding and Finishing
 * remember the mode the press started from, so each exit returns to that mode's idle state through
 * Mode.idle. overlay derives the on-screen hint from the state alone.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object TalkModeMachine : StateMachine<TalkModeMachine.State, TalkModeMachine.Event, TalkModeMachine.Effect> {

    enum class Mode { KEYBOARD, VOICE }

    sealed interface State {
        data object Keyboard : State
        data object VoiceIdle : State
        /**
         * cancelArmed records whether the last drag left the finger in the cancel zone, and it
         * decides whether Released sends or discards. Drags that stay in the same zone are
         * ignored, so haptics fire only when the zone changes.
         */
        data class Holding(val cancelArmed: Boolean, val from: Mode) : State
        /**
         * Waits for the transcript after a sending release; only TranscriptDelivered or
         * CaptureFailed leave this state.
         */
        data class Finishing(val from: Mode) : State
    }

    sealed interface Event {
        data object ToggleMode : Event
        data object PressBegan : Event
        data class Dragged(val inCancelZone: Boolean) : Event
        data object Released : Event
        /** The hold was interrupted without a deliberate release. */
        data object PressInterrupted : Event
        data object TranscriptDelivered : Event
        data object CaptureFailed : Event
    }

    sealed interface Effect {
        data object BeginCapture : Effect
        data class EndCapture(val send: Boolean) : Effect
        data object SubmitTranscript : Effect
        data class Haptic(val style: HapticStyle) : Effect
    }

    enum class HapticStyle { PRESS, ENTER_CANCEL, LEAVE_CANCEL }

    enum class Overlay { HIDDEN, RELEASE_TO_SEND, RELEASE_TO_CANCEL }

    /**
     * Every state lists every event explicitly, so adding an Event will not compile until each
     * state handles it.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {

        State.Keyboard -> when (event) {
            is Event.ToggleMode -> Transition.Move(State.VoiceIdle)
            is Event.PressBegan -> Transition.Move(
                State.Holding(cancelArmed = false, from = Mode.KEYBOARD),
                listOf(Effect.BeginCapture, Effect.Haptic(HapticStyle.PRESS)),
            )
            is Event.Dragged, is Event.Released, is Event.PressInterrupted,
            is Event.TranscriptDelivered, is Event.CaptureFailed -> Transition.Ignore
        }

        State.VoiceIdle -> when (event) {
            is Event.ToggleMode -> Transition.Move(State.Keyboard)
            is Event.PressBegan -> Transition.Move(
                State.Holding(cancelArmed = false, from = Mode.VOICE),
                listOf(Effect.BeginCapture, Effect.Haptic(HapticStyle.PRESS)),
            )
            is Event.Dragged, is Event.Released, is Event.PressInterrupted,
            is Event.TranscriptDelivered, is Event.CaptureFailed -> Transition.Ignore
        }

        is State.Holding -> when (event) {
            is Event.ToggleMode -> Transition.Ignore
            is Event.Dragged ->
                if (event.inCancelZone == state.cancelArmed) Transition.Ignore
                else Transition.Move(
                    State.Holding(cancelArmed = event.inCancelZone, from = state.from),
                    listOf(Effect.Haptic(
                        if (event.inCancelZone) HapticStyle.ENTER_CANCEL else HapticStyle.LEAVE_CANCEL,
                    )),
                )
            is Event.Released ->
                if (state.cancelArmed) {
                    // Cancel path: capture stops with send = false and the machine returns
                    // straight to idle, skipping Finishing. For example, Holding(true, VOICE)
                    // followed by Released gives VoiceIdle.
                    Transition.Move(state.from.idle, listOf(Effect.EndCapture(send = false)))
                } else {
                    // Send path: no transcript exists yet, so the machine waits in Finishing until
                    // TranscriptDelivered emits SubmitTranscript.
                    Transition.Move(State.Finishing(state.from), listOf(Effect.EndCapture(send = true)))
                }
            is Event.PressInterrupted -> Transition.Move(
                state.from.idle, listOf(Effect.EndCapture(send = false)),
            )
            is Event.CaptureFailed -> Transition.Move(state.from.idle)
            is Event.PressBegan, is Event.TranscriptDelivered -> Transition.Ignore
        }

        is State.Finishing -> when (event) {
            is Event.TranscriptDelivered ->
                Transition.Move(state.from.idle, listOf(Effect.SubmitTranscript))
            is Event.CaptureFailed -> Transition.Move(state.from.idle)
            is Event.Dragged, is Event.Released, is Event.PressBegan,
            is Event.PressInterrupted, is Event.ToggleMode -> Transition.Ignore
        }
    }

    /**
     * Only Holding shows an overlay; Finishing stays hidden while the transcript is pending.
     */
    fun overlay(state: State): Overlay = if (state is State.Holding) {
        if (state.cancelArmed) Overlay.RELEASE_TO_CANCEL else Overlay.RELEASE_TO_SEND
    } else {
        Overlay.HIDDEN
    }
}
