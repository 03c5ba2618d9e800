package app.harp.enginecore

import app.harp.domain.trimSwift
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure state machine behind the KeyManager screen. All I/O is described as [Effect]s; the
 * caller executes them and synthesizes the results as events. State carries a [Dialog] so
 * option / delete-confirm / error sheets are part of the testable state. Pure functions only.
 */
object KeyManagerMachine : StateMachine<KeyManagerMachine.State, KeyManagerMachine.Event, KeyManagerMachine.Effect> {

    /** The single key-button sheet the screen can show. */
    sealed interface Dialog {
        data object None : Dialog
        data object AddKey : Dialog
        data class Options(val keyID: String) : Dialog
        data class ConfirmDelete(val keyID: String) : Dialog
        /** The shared error sheet. */
        data class Error(val message: String) : Dialog
        /** The add failed validation. */
        data object Rejected : Dialog
    }

    data class KeyRow(val id: String, val masked: String)

    /**
     * A null activeKeyID matches no key, so every listed key can open options and be deleted.
     */
    data class State(
        val keys: List<KeyRow>,
        val activeKeyID: String?,
        val dialog: Dialog = Dialog.None,
    )

    sealed interface Event {
        /** (Re)load of the key list. */
        data class Reloaded(val keys: List<KeyRow>, val activeKeyID: String?) : Event
        data object OpenAdd : Event
        data class SubmitAdd(val text: String) : Event {
            /** The raw key is left out when this event is printed or logged. */
            override fun toString(): String = "SubmitAdd(***)"
        }
        /** Result of a successful [Effect.ValidateKey]. */
        data class AddSucceeded(val key: KeyRow) : Event
        data object AddFailed : Event
        data class OpenOptions(val keyID: String) : Event
        data class UseKey(val keyID: String) : Event
        data class AskDelete(val keyID: String) : Event
        /**
         * Must name the same key as the open confirm sheet, otherwise it is Invalid.
         */
        data class ConfirmDelete(val keyID: String) : Event
        data class ActivateFailed(val message: String) : Event
        data class DeleteFailed(val message: String) : Event
        data object DismissDialog : Event
    }

    sealed interface Effect {
        /**
         * Carries the submitted text after trimSwift; the add sheet is already closed.
         */
        data class ValidateKey(val key: String) : Effect
        /**
         * Emitted with activeKeyID unchanged; only Reloaded or AddSucceeded move it.
         */
        data class ActivateKey(val keyID: String) : Effect
        /**
         * The row stays in keys until a Reloaded replaces the list.
         */
        data class DeleteKey(val keyID: String) : Effect
        /** The key set changed. */
        data object NotifyChanged : Effect
    }

    fun initialState(keys: List<KeyRow>, activeKeyID: String?): State =
        State(keys = keys, activeKeyID = activeKeyID)

    /**
     * Order matters: result and Reloaded events are accepted under any dialog, while user actions
     * apply only from the matching sheet. Anything else is Invalid.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        // Keeps the current dialog, so a sheet for a key the reload dropped stays open.
        event is Event.Reloaded ->
            Transition.Move(state.copy(keys = event.keys, activeKeyID = event.activeKeyID))

        // A validated add: store it, auto-activate it, close the sheet, notify.
        event is Event.AddSucceeded -> Transition.Move(
            state.copy(
                keys = if (state.keys.any { it.id == event.key.id }) state.keys else state.keys + event.key,
                activeKeyID = event.key.id,
                dialog = Dialog.None,
            ),
            listOf(Effect.NotifyChanged),
        )

        // The add sheet already closed on submit, so this replaces whatever dialog is showing.
        event is Event.AddFailed -> Transition.Move(state.copy(dialog = Dialog.Rejected))

        // Replaces any open dialog; activeKeyID is left unchanged.
        event is Event.ActivateFailed -> Transition.Move(state.copy(dialog = Dialog.Error(event.message)))

        event is Event.DeleteFailed -> Transition.Move(state.copy(dialog = Dialog.Error(event.message)))

        // Dismissing with no sheet open is ignored rather than treated as invalid.
        event is Event.DismissDialog ->
            if (state.dialog is Dialog.None) Transition.Ignore
            else Transition.Move(state.copy(dialog = Dialog.None))

        // Open the options sheet; the active key and unknown keys are rejected.
        state.dialog is Dialog.None && event is Event.OpenOptions &&
            event.keyID != state.activeKeyID &&
            state.keys.any { it.id == event.keyID } ->
            Transition.Move(state.copy(dialog = Dialog.Options(event.keyID)))

        // Open the add sheet.
        state.dialog is Dialog.None && event is Event.OpenAdd ->
            Transition.Move(state.copy(dialog = Dialog.AddKey))

        // Options → Use makes it active.
        state.dialog is Dialog.Options && event is Event.UseKey &&
            state.dialog.keyID == event.keyID && event.keyID != state.activeKeyID ->
            Transition.Move(state.copy(dialog = Dialog.None), listOf(Effect.ActivateKey(event.keyID)))

        // Options → Delete (two-step guard: the active key can never be deleted).
        state.dialog is Dialog.Options && event is Event.AskDelete &&
            state.dialog.keyID == event.keyID && event.keyID != state.activeKeyID ->
            Transition.Move(state.copy(dialog = Dialog.ConfirmDelete(event.keyID)))

        // Confirmed delete.
        state.dialog is Dialog.ConfirmDelete && event is Event.ConfirmDelete &&
            state.dialog.keyID == event.keyID && event.keyID != state.activeKeyID ->
            Transition.Move(state.copy(dialog = Dialog.None), listOf(Effect.DeleteKey(event.keyID)))

        // Submit the add sheet: trim, then let the caller validate.
        state.dialog is Dialog.AddKey && event is Event.SubmitAdd ->
            Transition.Move(
                state.copy(dialog = Dialog.None),
                listOf(Effect.ValidateKey(event.text.trimSwift())),
            )

        else -> Transition.Invalid("KeyManager: unexpected event $event in $state")
    }
}
