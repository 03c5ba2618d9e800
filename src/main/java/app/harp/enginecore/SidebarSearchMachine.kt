/*
 * Maps search-box edits and refresh requests to the next sidebar state plus the effects the caller
 * should run; an empty query returns to browsing, and any other query searches.
 */
package app.harp.enginecore

import app.harp.domain.trimSwift
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/** The deterministic, side-effect-free transition function of the sidebar-search machine. */
object SidebarSearchMachine : StateMachine<SidebarSearchMachine.State, SidebarSearchMachine.Event, SidebarSearchMachine.Effect> {

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.QueryChanged -> {
            // An empty result after trimSwift selects browsing; otherwise the trimmed text, not
            // the raw query, is stored and searched.
            val q = event.query.trimSwift()
            if (q.isEmpty()) Transition.Move(State.Browsing, listOf(Effect.ShowBrowsing))
            else Transition.Move(State.Searching(q), listOf(Effect.Search(q)))
        }
        // Refresh keeps the current state and re-emits its effect, so Searching("cat") yields
        // Search("cat") again.
        Event.Refresh -> when (state) {
            State.Browsing -> Transition.Move(state, listOf(Effect.ShowBrowsing))
            is State.Searching -> Transition.Move(state, listOf(Effect.Search(state.query)))
        }
    }

    sealed interface State {
        data object Browsing : State
        data class Searching(val query: String) : State
    }

    sealed interface Event {
        data class QueryChanged(val query: String) : Event
        data object Refresh : Event
    }

    sealed interface Effect {
        data class Search(val query: String) : Effect
        data object ShowBrowsing : Effect
    }
}
