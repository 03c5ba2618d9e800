/*
 * Runs a model-discovery screen as a pure state machine. Each transition call maps the current
 * state and an event to a Transition: a move with optional effects, an ignore, or a rejection with
 * a message. A fetch request emits FetchModels and waits in Fetching until the caller reports
 * success or failure. Success yields Loaded, which query and selection events then edit.
 * AddSelected only emits AddModels, so the caller does the actual fetching and adding.
 */
package app.harp.enginecore

import app.harp.providerkit.ModelDiscoveryResult
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Guided model-discovery flow: fetch the provider's available model ids, let
 * the user pick some, then add the chosen ids to the provider's model list.
 *
 * Already-added models arrive as [Event.FetchSucceeded.existing] and cannot be
 * selected again.
 */
object ModelFetchMachine : StateMachine<ModelFetchMachine.State, ModelFetchMachine.Event, ModelFetchMachine.Effect> {

    sealed interface State {
        data object Idle : State
        data object Fetching : State

        /**
         * @property existing model ids already added to the provider.
         * @property selection ids chosen for adding.
         * @property query current filter query.
         */
        data class Loaded(
            val ids: List<String>,
            val existing: Set<String> = emptySet(),
            val selection: Set<String> = emptySet(),
            val query: String = "",
        ) : State

        data class Failed(val error: ModelDiscoveryResult.Failure) : State
    }

    sealed interface Event {
        data object FetchRequested : Event
        data class FetchSucceeded(
            val ids: List<String>,
            val existing: Set<String> = emptySet(),
        ) : Event

        data class FetchFailed(val error: ModelDiscoveryResult.Failure) : Event
        data class QueryChanged(val query: String) : Event
        data class ToggleSelection(val id: String) : Event
        data object SelectAll : Event
        data object ClearSelection : Event
        data object AddSelected : Event
    }

    sealed interface Effect {
        data object FetchModels : Effect
        data class AddModels(val ids: List<String>) : Effect
    }

    /**
     * Branches are tried top to bottom, so the Ignore cases near the end only catch events the
     * specific branches missed. Anything left, such as a selection event while Fetching, is
     * Invalid.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        // refetch is allowed from any settled state (retry after failure, re-discovery)
        (state is State.Idle || state is State.Failed || state is State.Loaded) &&
            event is Event.FetchRequested -> Transition.Move(
            State.Fetching,
            listOf(Effect.FetchModels),
        )

        // Duplicates are dropped and the first occurrence is kept, so [a, b, a] loads as [a, b].
        // Refetching from Loaded discards the selection and query.
        state is State.Fetching && event is Event.FetchSucceeded -> Transition.Move(
            State.Loaded(ids = event.ids.distinct(), existing = event.existing),
        )

        state is State.Fetching && event is Event.FetchFailed ->
            Transition.Move(State.Failed(event.error))

        // The query is only stored; neither SelectAll nor AddSelected consults it.
        state is State.Loaded && event is Event.QueryChanged -> Transition.Move(
            state.copy(query = event.query),
        )

        state is State.Loaded && event is Event.ToggleSelection -> {
            val loaded = state
            when {
                // Existing is checked before membership in ids, so an id that is in both gets the
                // already-added message.
                event.id in loaded.existing ->
                    Transition.Invalid("ModelFetch: model already added")
                event.id !in loaded.ids ->
                    Transition.Invalid("ModelFetch: unknown model")
                else -> {
                    val selection = if (event.id in loaded.selection) {
                        loaded.selection - event.id
                    } else {
                        loaded.selection + event.id
                    }
                    Transition.Move(loaded.copy(selection = selection))
                }
            }
        }

        // With ids [a, b, c] and existing {b}, this selects {a, c} and replaces any earlier
        // selection.
        state is State.Loaded && event is Event.SelectAll -> {
            val loaded = state
            Transition.Move(
                loaded.copy(selection = loaded.ids.toSet() - loaded.existing),
            )
        }

        state is State.Loaded && event is Event.ClearSelection ->
            Transition.Move(state.copy(selection = emptySet()))

        state is State.Loaded && event is Event.AddSelected -> {
            val loaded = state
            // The state, selection included, is left unchanged. Ids go out in list order, so
            // selection {c, a} over ids [a, b, c] emits [a, c].
            when {
                loaded.selection.isEmpty() ->
                    Transition.Invalid("ModelFetch: no models selected")
                else -> Transition.Move(
                    state,
                    listOf(Effect.AddModels(loaded.ids.filter { it in loaded.selection })),
                )
            }
        }

        // refetch already in flight / a previous fetch settled late
        state is State.Fetching && (
            event is Event.FetchRequested || event is Event.QueryChanged
            ) -> Transition.Ignore
        // Loaded handles QueryChanged above, so here it matters only for Idle and Failed. Late
        // fetch results are dropped rather than treated as invalid.
        state !is State.Fetching && (
            event is Event.FetchSucceeded || event is Event.FetchFailed || event is Event.QueryChanged
            ) -> Transition.Ignore

        else -> Transition.Invalid(
            "ModelFetch: unexpected event",
        )
    }
}
