package app.harp.enginecore

import app.harp.domain.Conversation
import app.harp.domain.Project
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Sidebar display concern as an exhaustive state reducer: which conversation is selected, the
 * current search text, the browse ↔ search mode, the latest search hits, and the live conversations
 * set. [Event]s in; [State] + immutable value [Effect] requests out.
 *
 * A keystroke moves to `Searching` and requests a search. Completions and failures carry their
 * query and are applied ONLY when that query still equals the current `Searching.query`; otherwise
 * the result is [Transition.Ignore]d, so a slow older query that resolves last can never overwrite
 * a newer one.
 */
object SidebarMachine : StateMachine<SidebarMachine.State, SidebarMachine.Event, SidebarMachine.Effect> {

    /** The search mode, with the current query co-located so `Searching.query` is the source of truth. */
    sealed interface Mode {
        data object Browsing : Mode
        data class Searching(val query: String, val hits: List<SidebarSearchHit>) : Mode
        data class Failed(val query: String) : Mode
    }

    data class State(
        val conversations: List<Conversation> = emptyList(),
        val selectedID: String? = null,
        val searchText: String = "",
        val mode: Mode = Mode.Browsing,
        val projects: List<Project> = emptyList(),
        val projectCounts: Map<String, Int> = emptyMap(),
    )

    sealed interface Event {
        data class ConversationsChanged(
            val conversations: List<Conversation>,
            val projects: List<Project> = emptyList(),
            val projectCounts: Map<String, Int> = emptyMap(),
        ) : Event
        data class Selected(val id: String?) : Event
        data class QueryChanged(val text: String) : Event
        data object ClearSearch : Event
        data class SearchCompleted(val query: String, val hits: List<SidebarSearchHit>) : Event
        data class SearchFailed(val query: String) : Event
    }

    sealed interface Effect {
        /** Ask the driver to run a search for [query]. */
        data class Search(val query: String) : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.ConversationsChanged -> {
            val next = state.copy(
                conversations = event.conversations,
                projects = event.projects,
                projectCounts = event.projectCounts,
            )
            // If the user is searching, re-run the current query against the new snapshot.
            when (val mode = state.mode) {
                is Mode.Searching -> Transition.Move(next, listOf(Effect.Search(mode.query)))
                // A failed query is not retried on new data; only an active Searching mode
                // re-runs.
                Mode.Browsing, is Mode.Failed -> Transition.Move(next)
            }
        }
        is Event.Selected -> Transition.Move(state.copy(selectedID = event.id))
        is Event.QueryChanged -> {
            // Only the trimmed text is compared and searched, but searchText keeps the raw input,
            // so "foo " after "foo" changes the field without starting a second search.
            val query = event.text.trim()
            val next = state.copy(searchText = event.text)
            if (query.isEmpty()) {
                // Blank or whitespace-only text returns to Browsing and drops the hits; any result
                // still in flight then lands in the Ignore branches below.
                Transition.Move(next.copy(mode = Mode.Browsing))
            } else if (state.mode is Mode.Searching && state.mode.query == query) {
                // Same query already in flight: no new effect; its result will populate hits.
                Transition.Move(next)
            } else {
                // Carry the previous hits into the new query so the list doesn't blank on every
                // keystroke; coming from Browsing or Failed it starts empty.
                val keepHits = (state.mode as? Mode.Searching)?.hits ?: emptyList()
                Transition.Move(
                    next.copy(mode = Mode.Searching(query, keepHits)),
                    listOf(Effect.Search(query)),
                )
            }
        }
        // Already cleared, so no state change is emitted.
        Event.ClearSearch -> if (state.searchText.isEmpty() && state.mode == Mode.Browsing) {
            Transition.Ignore
        } else {
            Transition.Move(state.copy(searchText = "", mode = Mode.Browsing))
        }
        is Event.SearchCompleted -> when (val mode = state.mode) {
            is Mode.Searching -> if (mode.query == event.query) {
                // Hits from the matching query replace the carried-over ones wholesale.
                Transition.Move(state.copy(mode = Mode.Searching(event.query, event.hits)))
            } else {
                Transition.Ignore
            }
            else -> Transition.Ignore
        }
        is Event.SearchFailed -> when (val mode = state.mode) {
            is Mode.Searching -> if (mode.query == event.query) {
                // Failed keeps the query but drops the hits, so a later matching completion is
                // ignored.
                Transition.Move(state.copy(mode = Mode.Failed(event.query)))
            } else {
                Transition.Ignore
            }
            else -> Transition.Ignore
        }
    }
}
