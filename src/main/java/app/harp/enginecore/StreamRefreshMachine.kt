package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Live-stream refresh lifecycle.
 *
 *                 Start          Stop                  Frame
 *   Stopped      Running        Stopped (nothing)     Stopped (stale tick ignored)
 *   Running      Running        Stopped [CancelFrame,  Running [Flush,
 *                               Flush (final)]         ScheduleFrame]
 *
 *  Stop from Running cancels the pending frame and flushes one final time. A Frame while Stopped is
 *  simply ignored.
 */
object StreamRefreshMachine : StateMachine<StreamRefreshMachine.State, StreamRefreshMachine.Event, StreamRefreshMachine.Effect> {

    sealed interface State {
        data object Stopped : State
        data object Running : State
    }

    sealed interface Event {
        data object Start : Event
        data object Stop : Event
        data object Frame : Event
    }

    sealed interface Effect {
        data object ScheduleFrame : Effect
        data object Flush : Effect
        data object CancelFrame : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {
        State.Stopped -> when (event) {
            // Starts the frame chain that each Frame in Running then renews.
            Event.Start -> Transition.Move(State.Running, listOf(Effect.ScheduleFrame))
            Event.Stop -> Transition.Move(State.Stopped)
            Event.Frame -> Transition.Move(State.Stopped) // stale frame after stop — ignored
        }

        State.Running -> when (event) {
            // Emits nothing, because another ScheduleFrame here would start a second, parallel
            // frame chain.
            Event.Start -> Transition.Move(State.Running)
            // The pending frame is cancelled before the final flush, so any Frame that still
            // arrives finds Stopped and is dropped.
            Event.Stop -> Transition.Move(State.Stopped, listOf(Effect.CancelFrame, Effect.Flush))
            // Each frame schedules exactly one successor, so one frame stays pending for as long
            // as the machine runs.
            Event.Frame -> Transition.Move(State.Running, listOf(Effect.Flush, Effect.ScheduleFrame))
        }
    }
}
