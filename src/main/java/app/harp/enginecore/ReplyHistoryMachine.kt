/*
 * Drives the view and edit lifecycle of one reply's revision history as a pure transition
 * function. It returns a new state plus effects for the caller to run: Load fetches a message,
 * Apply persists a Change holding the message before and after, and Dismiss closes the view. The
 * caller feeds the load result back as Loaded or LoadFailed, and stateFor then settles on Editable
 * or ReadOnly. Edits, revision selections and finished generations each rebuild the MessageNode's
 * parts and ReplyHistory and emit one Apply effect tagged with a Mutation.
 */
package app.harp.enginecore

import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.ReplyHistory
import app.harp.domain.ReplyRevision
import app.harp.domain.Role
import app.harp.domain.replyVersions
import app.harp.domain.selectedReplyRevisionID
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition
import java.time.Instant

/**
 * Reducer for a reply's revision history: loading the message, editing it, selecting revisions
 * and recording finished generations.
 */
object ReplyHistoryMachine : StateMachine<ReplyHistoryMachine.State, ReplyHistoryMachine.Event, ReplyHistoryMachine.Effect> {
    sealed interface State {
        data object Closed : State
        data class Loading(val messageID: String) : State
        data class Failed(val messageID: String, val error: String) : State
        data class ReadOnly(val message: MessageNode) : State {
            override fun toString(): String = "ReadOnly(messageID=${message.id}, versions=${message.replyVersions.size})"
        }

        data class Editable(val message: MessageNode) : State {
            override fun toString(): String = "Editable(messageID=${message.id}, versions=${message.replyVersions.size})"
        }
    }

    sealed interface Event {
        data object Open : Event
        data class Loaded(val message: MessageNode, val editingAllowed: Boolean) : Event {
            override fun toString(): String = "Loaded(messageID=${message.id}, editingAllowed=$editingAllowed)"
        }

        data class LoadFailed(val error: String) : Event
        data class Edited(val text: String, val revisionID: String, val at: Instant) : Event {
            override fun toString(): String = "Edited(revisionID=$revisionID, characters=${text.length})"
        }

        data class Selected(val id: String) : Event
        data class GenerationFinished(val revisionID: String, val at: Instant) : Event
        data object Close : Event
    }

    sealed interface Effect {
        data class Load(val messageID: String) : Effect
        data class Apply(val change: Change) : Effect
        data object Dismiss : Effect
    }

    enum class Mutation { EDITED, SELECTED, GENERATED }

    data class Change(val previous: MessageNode, val next: MessageNode, val mutation: Mutation)

    /**
     * Editable needs every condition to hold: editing allowed, an assistant message, not imported,
     * not streaming, and either some text or an existing history. For example, an assistant
     * message with empty text and null history becomes ReadOnly.
     */
    fun stateFor(message: MessageNode, editingAllowed: Boolean = true): State =
        if (editingAllowed && message.role == Role.ASSISTANT && !message.isImported &&
            message.status != MessageStatus.STREAMING && (message.text.isNotEmpty() || message.replyHistory != null)
        ) {
            State.Editable(message)
        } else {
            State.ReadOnly(message)
        }

    /**
     * Only Editable and ReadOnly carry a loaded message; every other state yields null.
     */
    fun message(state: State): MessageNode? = when (state) {
        is State.Editable -> state.message
        is State.ReadOnly -> state.message
        is State.Failed -> null
        is State.Loading, State.Closed -> null
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> {
        // This check comes before the general Close rule, so closing an already closed machine
        // emits no second Dismiss.
        if (state == State.Closed && event == Event.Close) return Transition.Ignore
        // A load result that arrives after closing is dropped instead of reviving the view.
        if (state == State.Closed && (event is Event.Loaded || event is Event.LoadFailed)) return Transition.Ignore
        if (event == Event.Close) return Transition.Move(State.Closed, listOf(Effect.Dismiss))
        if ((state is State.Editable || state is State.ReadOnly) && event == Event.Open) return Transition.Ignore
        when (state) {
            is State.Failed -> if (event == Event.Open) return Transition.Move(State.Loading(state.messageID), listOf(Effect.Load(state.messageID)))
            is State.Loading -> {
                // Open while loading keeps the same state but emits Load again.
                if (event == Event.Open) return Transition.Move(state, listOf(Effect.Load(state.messageID)))
                when (event) {
                    is Event.Loaded -> return if (state.messageID == event.message.id) {
                        Transition.Move(stateFor(event.message, event.editingAllowed))
                    } else {
                        // A result for another message ID is rejected rather than shown under this
                        // one.
                        Transition.Invalid("ReplyHistory: loaded a different message")
                    }

                    is Event.LoadFailed -> return Transition.Move(State.Failed(state.messageID, event.error))
                    else -> Unit
                }
            }

            is State.Editable -> {
                when (event) {
                    is Event.Edited -> {
                        var current = state.message
                        val replyHistory = current.replyHistory
                        // The snapshot ID comes from the new revision ID, so revision "r7" gives
                        // "r7:before".
                        val legacyID = "${event.revisionID}:before"
                        // A snapshot is needed only for a real, non-blank change when a history
                        // exists and the selected revision's parts differ from the current parts.
                        // A selected ID with no matching revision counts as differing, while a
                        // null history never needs one.
                        val needsMigration = event.text.isNotBlank() && event.text != current.text &&
                                replyHistory?.let { history ->
                                    history.versions.firstOrNull { it.id == history.selectedID }?.parts != current.parts
                                } == true
                        // An existing snapshot with the derived ID is treated as a clash and
                        // rejected below, not reused.
                        val hasLegacyRevision = needsMigration && replyHistory?.versions?.any { it.id == legacyID } == true
                        // Record the current, not yet recorded content as a revision before applying the edit
                        if (needsMigration && !hasLegacyRevision && replyHistory != null) {
                            // The snapshot is appended and selected, so the edited revision is
                            // recorded after it in the version list.
                            current = current.copy(
                                replyHistory = ReplyHistory(
                                    replyHistory.versions + ReplyRevision(legacyID, event.at, current.parts),
                                    legacyID,
                                ),
                            )
                        }
                        if (hasLegacyRevision) {
                            return Transition.Invalid("ReplyHistory: duplicate revision ID")
                        }
                        // These checks run after the snapshot step, but the snapshot only replaces
                        // replyHistory, so current.text is the original text.
                        if (event.text.isBlank()) return Transition.Invalid("ReplyHistory: empty edit")
                        if (event.text == current.text) return Transition.Ignore
                        val history = current.replyVersions
                        // The check also covers the snapshot just added, so an edit whose ID
                        // collides with any recorded revision fails.
                        if (history.any { it.id == event.revisionID }) {
                            return Transition.Invalid("ReplyHistory: duplicate revision ID")
                        }
                        // The new text goes where the first part with plainText sits, or at the
                        // end if there is none.
                        val index = current.parts.indexOfFirst { it.plainText != null }.takeIf { it >= 0 } ?: current.parts.size
                        // The new text is inserted, then every other part with plainText is
                        // removed. For example, [X, A, B] with A and B having text becomes [X,
                        // new, A, B] and then [X, new].
                        val parts = current.parts.toMutableList().apply { add(index, Part.Text(event.text)) }
                            .filterIndexed { position, part -> position == index || part.plainText == null }
                        val revision = ReplyRevision(event.revisionID, event.at, parts)
                        // The new revision is appended and selected, and the Change keeps the
                        // pre-edit message, including any snapshot, as previous.
                        val next = current.copy(
                            parts = parts,
                            replyHistory = ReplyHistory(current.replyVersions + revision, event.revisionID),
                        )
                        return Transition.Move(
                            State.Editable(next),
                            listOf(Effect.Apply(Change(current, next, Mutation.EDITED))),
                        )
                    }

                    is Event.Selected -> {
                        // Selecting an ID that is not among the reply's versions is invalid.
                        val selected = state.message.replyVersions.firstOrNull { it.id == event.id }
                            ?: return Transition.Invalid("ReplyHistory: unknown revision")
                        return selecting(selected, state.message)
                    }

                    else -> Unit
                }
            }

            is State.ReadOnly -> {
                // A ReadOnly view only ignores reselecting its current revision. Any other
                // Selected event falls through to the shared check below and is rejected.
                if (event is Event.Selected && event.id == state.message.selectedReplyRevisionID) return Transition.Ignore
            }

            else -> Unit
        }
        // Only GenerationFinished in Editable or ReadOnly reaches the code below. Every other
        // combination that was not handled above is invalid, including Open while Closed.
        if (state !is State.Editable && state !is State.ReadOnly || event !is Event.GenerationFinished) {
            return Transition.Invalid("ReplyHistory: event unavailable in this state")
        }
        // The non-null assertion holds because the state is Editable or ReadOnly here.
        val current = message(state)!!
        val history = current.replyHistory
        if (current.role != Role.ASSISTANT || current.isImported || current.status == MessageStatus.STREAMING) {
            return Transition.Invalid("ReplyHistory: unfinished generation")
        }
        // There is nothing to record without a history, or when the current parts already equal
        // the selected revision's parts.
        if (history == null || history.versions.firstOrNull { it.id == history.selectedID }?.parts == current.parts) {
            return Transition.Ignore
        }
        // The finished generation's ID must be new among the recorded versions.
        if (history.versions.any { it.id == event.revisionID }) return Transition.Invalid("ReplyHistory: duplicate revision ID")
        val next = current.copy(
            replyHistory = ReplyHistory(
                history.versions + ReplyRevision(event.revisionID, event.at, current.parts),
                event.revisionID,
            ),
        )
        // Editing stays allowed only if it was allowed before, so a ReadOnly message stays
        // ReadOnly.
        return Transition.Move(stateFor(next, state is State.Editable), listOf(Effect.Apply(Change(current, next, Mutation.GENERATED))))
    }

    /**
     * Only reached from Editable, so the result is always Editable. Selection restores the
     * revision's parts and marks it selected, keeping the version list unchanged.
     */
    private fun selecting(version: ReplyRevision, message: MessageNode): Transition<State, Effect> {
        // A selection is a no-op only if the ID is already selected and the parts still match. If
        // the message's parts have drifted, reselecting the same ID restores them.
        if (version.id == message.selectedReplyRevisionID && version.parts == message.parts) return Transition.Ignore
        val next = message.copy(parts = version.parts, replyHistory = ReplyHistory(message.replyVersions, version.id))
        return Transition.Move(State.Editable(next), listOf(Effect.Apply(Change(message, next, Mutation.SELECTED))))
    }
}
