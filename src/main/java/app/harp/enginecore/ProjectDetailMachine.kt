package app.harp.enginecore

import app.harp.domain.Project
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * An open project: its sheet or its row menu. Editing keeps it open; deleting asks first; starting a
 * new chat, opening a conversation, a confirmed delete or closing ends it. The host performs every
 * [Effect] and reports the project's fresh copy, or its removal, as events.
 */
object ProjectDetailMachine : StateMachine<ProjectDetailMachine.State, ProjectDetailMachine.Event, ProjectDetailMachine.Effect> {

    const val INVALID_REASON = "ProjectDetail: event is not allowed in this state"

    sealed interface State {
        data class Browsing(val project: Project) : State
        data class ConfirmingDelete(val project: Project) : State
        data object Closed : State
    }

    sealed interface Event {
        data object EditTapped : Event
        data object DeleteTapped : Event
        data object DeleteConfirmed : Event
        data object DeleteCancelled : Event
        data object NewChatTapped : Event
        data class ConversationSelected(val id: String) : Event
        data class ProjectChanged(val project: Project) : Event
        data object ProjectRemoved : Event
        data object Close : Event
    }

    sealed interface Effect {
        data class Edit(val project: Project) : Effect
        data class ConfirmDelete(val project: Project) : Effect
        /** [id] is the project's. */
        data class Delete(val id: String) : Effect
        /** [id] is the project's: the new chat is started inside it. */
        data class NewChat(val id: String) : Effect
        /** [id] is the conversation's. */
        data class SelectConversation(val id: String) : Effect
        data object Dismiss : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {
        is State.Browsing -> when (event) {
            Event.EditTapped -> Transition.Move(state, listOf(Effect.Edit(state.project)))
            Event.DeleteTapped -> Transition.Move(State.ConfirmingDelete(state.project), listOf(Effect.ConfirmDelete(state.project)))
            Event.NewChatTapped -> Transition.Move(State.Closed, listOf(Effect.NewChat(state.project.id)))
            is Event.ConversationSelected -> Transition.Move(State.Closed, listOf(Effect.SelectConversation(event.id)))
            is Event.ProjectChanged -> Transition.Move(State.Browsing(event.project))
            Event.ProjectRemoved, Event.Close -> Transition.Move(State.Closed, listOf(Effect.Dismiss))
            Event.DeleteConfirmed, Event.DeleteCancelled -> Transition.Invalid(INVALID_REASON)
        }
        is State.ConfirmingDelete -> when (event) {
            Event.DeleteConfirmed -> Transition.Move(State.Closed, listOf(Effect.Delete(state.project.id)))
            Event.DeleteCancelled -> Transition.Move(State.Browsing(state.project))
            // The confirmation keeps asking about the latest copy of the project.
            is Event.ProjectChanged -> Transition.Move(State.ConfirmingDelete(event.project))
            // Back while confirming, or the project gone from elsewhere, closes without deleting.
            Event.ProjectRemoved, Event.Close -> Transition.Move(State.Closed, listOf(Effect.Dismiss))
            else -> Transition.Invalid(INVALID_REASON)
        }
        // Late engine updates and taps after closing change nothing.
        State.Closed -> Transition.Ignore
    }
}
