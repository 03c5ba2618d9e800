/*
 * A state machine for editing the message identified by a target's messageID in the composer.
 * Begin saves the composer's prior draft and fills the composer with the target's draft. Cancel
 * restores that saved draft. Submit commits the new draft under the message ID and then restores
 * the saved draft. Begin and Cancel are refused while the composer is busy. Callers pass in the
 * current State and apply the returned effects in order.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object ComposerEditMachine : StateMachine<ComposerEditMachine.State, ComposerEditMachine.Event, ComposerEditMachine.Effect> {
    data class Target(
        val messageID: String,
        val draft: Draft,
    )

    data class Draft(
        val text: String = "",
        val attachmentIDs: List<String> = emptyList(),
        val selectedPhotos: Map<String, String> = emptyMap(),
    ) {
        /**
         * Whitespace-only text with no attachments counts as empty. selectedPhotos is not checked,
         * so a draft with only selected photos is still empty.
         */
        val isEmpty: Boolean get() = text.isBlank() && attachmentIDs.isEmpty()
    }

    sealed interface State {
        data object Idle : State

        /**
         * previous is the draft the composer held before editing began. It is written back on both
         * Cancel and Submit.
         */
        data class Editing(
            val target: Target,
            val previous: Draft,
        ) : State
    }

    sealed interface Event {
        data class Begin(
            val target: Target,
            val previous: Draft,
            val composer: ComposerMachine.State = ComposerMachine.State.Empty,
        ) : Event

        data class Submit(
            val draft: Draft,
        ) : Event

        data class Cancel(
            val composer: ComposerMachine.State = ComposerMachine.State.Empty,
        ) : Event
    }

    sealed interface Effect {
        data class Fill(
            val draft: Draft,
        ) : Effect

        data class Commit(
            val messageID: String,
            val draft: Draft,
        ) : Effect
    }

    // The draft may only be swapped while the composer is not recording or transcribing.
    fun canReplaceDraft(composer: ComposerMachine.State): Boolean {
        // WaitingForHistory also blocks. This when has no else branch, so any new ComposerMachine
        // state must be given a branch here before the code compiles.
        return when (composer) {
            is ComposerMachine.State.Recording,
            is ComposerMachine.State.Transcribing,
            is ComposerMachine.State.WaitingForHistory,
            -> false

            ComposerMachine.State.Empty,
            is ComposerMachine.State.Editing,
            is ComposerMachine.State.Locked,
            -> true
        }
    }

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> {
        // The busy check runs before the state is examined. A busy composer therefore rejects
        // Begin or Cancel even where the table below would Ignore them, such as Cancel while Idle.
        if (event is Event.Begin && !canReplaceDraft(event.composer)) {
            return Transition.Invalid("ComposerEdit: input is busy")
        }
        if (event is Event.Cancel && !canReplaceDraft(event.composer)) {
            return Transition.Invalid("ComposerEdit: input is busy")
        }

        return when {
            state == State.Idle &&
                event is Event.Begin ->
                Transition.Move(
                    State.Editing(event.target, event.previous),
                    listOf(Effect.Fill(event.target.draft)),
                )

            // Switching to another message keeps the original previous. A later Cancel restores
            // the draft from before the first Begin, not the first target's draft.
            state is State.Editing &&
                event is Event.Begin &&
                state.target.messageID != event.target.messageID ->
                Transition.Move(
                    State.Editing(event.target, state.previous),
                    listOf(Effect.Fill(event.target.draft)),
                )

            // A Begin for the same messageID is ignored, so the user's current edits are not
            // overwritten by a refill.
            state is State.Editing &&
                event is Event.Begin ->
                Transition.Ignore

            state is State.Editing &&
                event is Event.Cancel ->
                Transition.Move(
                    State.Idle,
                    listOf(Effect.Fill(state.previous)),
                )

            // Submit carries no composer state, so canReplaceDraft never gates it. An empty draft
            // is rejected as Invalid instead.
            state is State.Editing &&
                event is Event.Submit ->
                if (event.draft.isEmpty) {
                    Transition.Invalid("ComposerEdit: empty message")
                } else {
                    // Commit comes before Fill, so the edited draft is committed before the
                    // composer is refilled with previous.
                    Transition.Move(
                        State.Idle,
                        listOf(
                            Effect.Commit(
                                messageID = state.target.messageID,
                                draft = event.draft,
                            ),
                            Effect.Fill(state.previous),
                        ),
                    )
                }

            // Cancel while Idle is a no-op. Submit while Idle falls through to the else branch and
            // is Invalid.
            state == State.Idle &&
                event is Event.Cancel ->
                Transition.Ignore

            else ->
                Transition.Invalid("ComposerEdit: unexpected event")
        }
    }
}
