/*
 * Tracks which slice of a chat branch is on screen: Recent follows the leaf's newest message,
 * while Browsing pins a window by its newest message ID and message count. Older and Newer pages
 * move into Browsing only when they belond to the current leaf and have a further page in that
 * direction, and both ask the renderer to keep the scroll anchor.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition
import kotlin.math.min

object ChatHistoryWindowMachine : StateMachine<ChatHistoryWindowMachine.State, ChatHistoryWindowMachine.Event, ChatHistoryWindowMachine.Effect> {
    const val PAGE_SIZE = 50
    const val MAX_MESSAGES = 200

    sealed interface State {
        val leafID: String?
        data class Recent(override val leafID: String?) : State
        data class Browsing(override val leafID: String?, val newestID: String, val count: Int) : State
    }

    sealed interface Effect {
        data object RenderLatest : Effect
        data object RenderPreservingAnchor : Effect
    }

    data class Page(val ids: List<String>, val olderID: String?, val newerID: String?, val leafID: String?) {
        /**
         * Also true for an empty page whose leafID is null, because lastOrNull then returns null.
         */
        val atLatest: Boolean
            get() = ids.lastOrNull() == leafID
    }

    sealed interface Event {
        data class SyncLeaf(val leafID: String?) : Event
        data class Older(val page: Page) : Event
        data class Newer(val page: Page) : Event
        data object JumpToLatest : Event
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.SyncLeaf -> Transition.Move(if (event.leafID == state.leafID) state else State.Recent(event.leafID))
        is Event.Older -> {
            // A page fetched for a different leaf, such as one requested before a SyncLeaf to
            // another branch, is refused here.
            if (event.page.leafID != state.leafID) Transition.Invalid("page belongs to a different branch")
            else if (event.page.olderID == null) Transition.Invalid("page is already at the beginning")
            else {
                // A full page moves the newest retained message back by one page so the window stays within MAX_MESSAGES.
                val newest = if (event.page.ids.size == MAX_MESSAGES) event.page.ids[event.page.ids.lastIndex - PAGE_SIZE] else event.page.ids.last()
                // Example: a 120-ID page keeps its last ID with count 170, and a 200-ID page keeps
                // ids[149] with count capped at 200.
                Transition.Move(State.Browsing(state.leafID, newest, min(event.page.ids.size + PAGE_SIZE, MAX_MESSAGES)), listOf(Effect.RenderPreservingAnchor))
            }
        }
        is Event.Newer -> {
            if (event.page.leafID != state.leafID) Transition.Invalid("page belongs to a different branch")
            else if (event.page.newerID == null) Transition.Invalid("page is already at the end")
            else Transition.Move(State.Browsing(state.leafID, event.page.newerID, min(event.page.ids.size + PAGE_SIZE, MAX_MESSAGES)), listOf(Effect.RenderPreservingAnchor))
        }
        // Keeps the current leaf, and unlike a SyncLeaf to a new leaf, this emits RenderLatest.
        Event.JumpToLatest -> Transition.Move(State.Recent(state.leafID), listOf(Effect.RenderLatest))
    }
}
