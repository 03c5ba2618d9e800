package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

// "Novidades": decide se o modal da release atual deve aparecer e quando
// a release passa a contar como vista.
object WhatsNewMachine :
    StateMachine<WhatsNewMachine.State, WhatsNewMachine.Event, WhatsNewMachine.Effect> {

    sealed interface State {
        data object Unknown : State
        data object Done : State
        data class Pending(val releaseID: String) : State
        data class Showing(val releaseID: String) : State
    }

    sealed interface Event {
        data class Evaluate(
            val releaseID: String,
            val lastSeenID: String?,  // null = nenhuma release marcada como vista
            val existingUser: Boolean
        ) : Event

        data object Presented : Event
        data object Dismissed : Event
    }

    sealed interface Effect {
        data class PersistSeen(val releaseID: String) : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.Evaluate -> when (state) {
            // Evaluate is accepted only from Unknown, so it runs at most once per machine run.
            State.Unknown -> evaluate(event)
            else -> Transition.Invalid(INVALID_REASON)
        }
        Event.Presented -> when (state) {
            is State.Pending -> Transition.Move(State.Showing(state.releaseID))
            else -> Transition.Invalid(INVALID_REASON)
        }
        // PersistSeen fires only when a shown modal is closed. A Presented or Dismissed event in
        // any other state is Invalid.
        Event.Dismissed -> when (state) {
            // fechar = visto: persiste a release mostrada.
            is State.Showing -> Transition.Move(State.Done, listOf(Effect.PersistSeen(state.releaseID)))
            else -> Transition.Invalid(INVALID_REASON)
        }
    }

    const val INVALID_REASON = "WhatsNew: unexpected event"

    private fun evaluate(event: Event.Evaluate): Transition<State, Effect> {
        // ramos: (1) já visto → Done; (2) usuário novo sem release vista →
        // Done e marca a release como vista; (3) senão → Pending.
        return when {
            // Checked first, so an already seen release ends in Done with no effect, even for a
            // new user.
            event.lastSeenID == event.releaseID -> Transition.Move(State.Done)
            // A new user with no seen release skips the modal but still persists it. An existing
            // user, or any other lastSeenID, goes to Pending.
            event.lastSeenID == null && !event.existingUser ->
                Transition.Move(State.Done, listOf(Effect.PersistSeen(event.releaseID)))
            else -> Transition.Move(State.Pending(event.releaseID))
        }
    }
}
