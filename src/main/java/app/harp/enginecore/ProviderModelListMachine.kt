/*
 * Runs a provider's model list editor as a pure state machine, where each event maps the current
 * state to a new state plus effects for the caller to carry out. Deletes and undos never apply
 * directly. They build a pending draft, move to Saving and emit SaveModels. Only a Saved event for
 * the same provider turns the pending draft into Ready. A failed save goes back to the previous
 * draft with the message. A Close during a save waits in Closing until the save settles.
 */
package app.harp.enginecore

import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderProfile
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object ProviderModelListMachine : StateMachine<ProviderModelListMachine.State, ProviderModelListMachine.Event, ProviderModelListMachine.Effect> {
    /**
     * The last entry of undoStack is the most recent snapshot, pushed before each deletion.
     */
    data class Draft(
        val profile: CustomProviderProfile,
        val selectedIDs: Set<String> = emptySet(),
        val undoStack: List<Snapshot> = emptyList(),
        val errorMessage: String? = null,
    )

    data class Snapshot(
        val models: List<CustomModelConfig>,
        val defaultModelId: String?,
    ) {
        /**
         * Only the models and the default are captured, so an undo restores those two fields and
         * keeps the rest of the current profile.
         */
        constructor(profile: CustomProviderProfile) : this(profile.models, profile.defaultModelId)
    }

    sealed interface State {
        data class Ready(val draft: Draft) : State
        /**
         * previous is restored on SaveFailed, and pending is what was sent and becomes Ready on
         * success.
         */
        data class Saving(val previous: Draft, val pending: Draft) : State
        data class Closing(val previous: Draft, val pending: Draft) : State
        data object Closed : State
    }

    sealed interface Event {
        data class ToggleSelection(val id: String) : Event
        data object SelectAll : Event
        data object ClearSelection : Event
        data object DeleteSelected : Event
        data class DeleteModel(val id: String) : Event
        data object Undo : Event
        data class Saved(val profile: CustomProviderProfile) : Event
        data class SaveFailed(val message: String) : Event
        data object Close : Event
    }

    sealed interface Effect {
        data class SaveModels(val providerID: String, val models: List<CustomModelConfig>, val defaultModelId: String?) : Effect
        data class Changed(val profile: CustomProviderProfile) : Effect
        data object Finish : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> {
        if (state is State.Ready) return ready(state.draft, event)
        if (state is State.Saving && event is Event.Saved) {
            // A Saved for a different provider id is rejected rather than adopted.
            if (event.profile.id != state.pending.profile.id) return Transition.Invalid("ProviderModelList: saved another provider")
            // The selection is trimmed to the saved models. For example, selected {a, b} with
            // saved models [a, c] leaves {a}.
            return Transition.Move(
                State.Ready(state.pending.copy(profile = event.profile, selectedIDs = state.pending.selectedIDs.intersect(event.profile.models.map { it.id }.toSet()))),
                listOf(Effect.Changed(event.profile)),
            )
        }
        if (state is State.Closing && event is Event.Saved) {
            if (event.profile.id != state.pending.profile.id) return Transition.Invalid("ProviderModelList: saved another provider")
            // Changed comes before Finish in the effect list.
            return Transition.Move(State.Closed, listOf(Effect.Changed(event.profile), Effect.Finish))
        }
        if (state is State.Saving && event is Event.SaveFailed) return Transition.Move(State.Ready(state.previous.copy(errorMessage = event.message)))
        if (state is State.Closing && event is Event.SaveFailed) return Transition.Move(State.Ready(state.previous.copy(errorMessage = event.message)))
        // Both drafts are kept so that a later SaveFailed can still fall back to previous.
        if (state is State.Saving && event == Event.Close) return Transition.Move(State.Closing(state.previous, state.pending))
        // A repeated Close changes nothing.
        if (state is State.Closing && event == Event.Close) return Transition.Move(state)
        return Transition.Invalid("ProviderModelList: unexpected event")
    }

    private fun ready(draft: Draft, event: Event): Transition<State, Effect> {
        when (event) {
            is Event.ToggleSelection -> {
                // Only ids in the current model list can be toggled, and any valid toggle clears
                // the error.
                if (draft.profile.models.any { it.id == event.id }) return Transition.Move(
                    State.Ready(draft.copy(selectedIDs = if (event.id in draft.selectedIDs) draft.selectedIDs - event.id else draft.selectedIDs + event.id, errorMessage = null)),
                )
                return Transition.Invalid("ProviderModelList: selection does not exist")
            }
            Event.SelectAll -> return Transition.Move(State.Ready(draft.copy(selectedIDs = draft.profile.models.map { it.id }.toSet(), errorMessage = null)))
            Event.ClearSelection -> return Transition.Move(State.Ready(draft.copy(selectedIDs = emptySet(), errorMessage = null)))
            Event.DeleteSelected -> return deleting(draft, draft.selectedIDs)
            is Event.DeleteModel -> return deleting(draft, setOf(event.id))
            Event.Undo -> {
                // The undo itself goes through Saving, so it can fail. On failure, previous still
                // holds the full undo stack.
                val snapshot = draft.undoStack.lastOrNull() ?: return Transition.Invalid("ProviderModelList: nothing to undo")
                return saving(
                    draft,
                    draft.copy(
                        profile = draft.profile.copy(models = snapshot.models, defaultModelId = snapshot.defaultModelId),
                        selectedIDs = draft.selectedIDs.intersect(snapshot.models.map { it.id }.toSet()),
                        undoStack = draft.undoStack.dropLast(1),
                        errorMessage = null,
                    ),
                )
            }
            // From Ready, Close finishes at once with no save.
            Event.Close -> return Transition.Move(State.Closed, listOf(Effect.Finish))
            else -> Unit
        }
        return Transition.Invalid("ProviderModelList: unexpected event")
    }

    private fun deleting(draft: Draft, ids: Set<String>): Transition<State, Effect> {
        // An empty set, such as DeleteSelected with nothing selected, is rejected, as is any id
        // not in the list.
        if (ids.isEmpty() || !draft.profile.models.map { it.id }.containsAll(ids)) {
            return Transition.Invalid("ProviderModelList: deletion requires existing models")
        }
        // For example, models [a enabled, b disabled, c enabled] with default a: deleting a makes
        // c the default because b is disabled. If no enabled model remains, the default becomes
        // null.
        val models = draft.profile.models.filterNot { it.id in ids }
        // Keep the default only if it remains and is enabled, else fall back to the first enabled model.
        val defaultModelId = draft.profile.defaultModelId
            ?.takeIf { current -> models.any { it.id == current && it.enabled } }
            ?: models.firstOrNull { it.enabled }?.id
        // The snapshot is taken from the profile before the deletion, so Undo brings back the
        // removed models and the old default.
        return saving(
            draft,
            draft.copy(
                profile = draft.profile.copy(models = models, defaultModelId = defaultModelId),
                selectedIDs = draft.selectedIDs - ids,
                undoStack = draft.undoStack + Snapshot(draft.profile),
                errorMessage = null,
            ),
        )
    }

    /**
     * The effect carries the pending profile's values, which are what a later Saved is expected to
     * confirm.
     */
    private fun saving(previous: Draft, pending: Draft): Transition<State, Effect> = Transition.Move(
        State.Saving(previous, pending),
        listOf(Effect.SaveModels(pending.profile.id, pending.profile.models, pending.profile.defaultModelId)),
    )

    /**
     * While a save or close is in progress, this yields the pending draft, so the shown list
     * already reflects the change. After Closed it yields null.
     */
    val State.draft: Draft?
        get() = when (this) {
            is State.Ready -> draft
            is State.Saving -> pending
            is State.Closing -> pending
            State.Closed -> null
        }
}
