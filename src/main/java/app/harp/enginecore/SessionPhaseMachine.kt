package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Whether a chat session is generating a reply. Commands that change history run only while Idle.
 * A reply that ended but could not be saved still ends the generation, and the failure is reported.
 */
object SessionPhaseMachine : StateMachine<SessionPhaseMachine.State, SessionPhaseMachine.Event, SessionPhaseMachine.Effect> {

    const val INVALID_REASON = "SessionPhase: event is not allowed in this state"

    sealed interface State {
        data object Idle : State
        /** [nodeID] is the assistant node being written. */
        data class Generating(val nodeID: String) : State
    }

    sealed interface Event {
        data class Begin(val nodeID: String) : Event
        data object End : Event
        data class PersistenceFailed(val operation: String, val cause: Throwable) : Event
    }

    sealed interface Effect {
        data class ReportFailure(val operation: String, val cause: Throwable) : Effect
    }

    fun initialState(): State = State.Idle

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.Begin -> when (state) {
            State.Idle -> Transition.Move(State.Generating(event.nodeID))
            // One reply at a time: a second Begin while generating is rejected.
            is State.Generating -> Transition.Invalid(INVALID_REASON)
        }
        Event.End -> when (state) {
            is State.Generating -> Transition.Move(State.Idle)
            State.Idle -> Transition.Ignore
        }
        // Reported whatever the phase, and the session is left Idle.
        is Event.PersistenceFailed ->
            Transition.Move(State.Idle, listOf(Effect.ReportFailure(event.operation, event.cause)))
    }
}
