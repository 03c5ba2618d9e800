/*
 * Drives a reply-history panel through closed, loading, browsing, read-only and failed states. It
 * flattens every revision of the assistant replies that share a parent and conversation into one
 * time-ordered entry list. transition accepts only certain event and state pairs, returns Ignore
 * for harmless repeats, and names the effects (load, select, dismiss) for the caller to carry out.
 * The helper functions read a snapshot to decide which entries may be selected or deleted.
 */
package app.harp.enginecore

import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.ReplyRevision
import app.harp.domain.Role
import app.harp.domain.replyVersions
import app.harp.domain.selectedReplyRevisionID
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * 回复历史版本列表。
 *
 * 来源是同一 parent 下 assistant role 的 sibling replies，以及每个 reply 各自的 revisions。
 */
object ReplyHistoryListMachine : StateMachine<ReplyHistoryListMachine.State, ReplyHistoryListMachine.Event, ReplyHistoryListMachine.Effect> {
    data class Selection(val messageID: String, val revisionID: String)
    data class Entry(val selection: Selection, val revision: ReplyRevision, val isSelectable: Boolean)
    data class Snapshot(val messageID: String, val entries: List<Entry>, val selected: Selection?)

    sealed interface State {
        data object Closed : State
        data class Loading(val messageID: String) : State
        data class Browsing(val snapshot: Snapshot) : State
        data class ReadOnly(val snapshot: Snapshot) : State
        data class Failed(val messageID: String, val error: String) : State
    }

    sealed interface Event {
        data object Open : Event
        data class Loaded(val snapshot: Snapshot, val selectionAllowed: Boolean) : Event
        data class LoadFailed(val error: String) : Event
        data class Selected(val selection: Selection) : Event
        data object Close : Event
        data class Refreshed(val snapshot: Snapshot) : Event
    }

    sealed interface Effect {
        data class Load(val messageID: String) : Effect
        data class Select(val selection: Selection) : Effect
        data object Dismiss : Effect
    }

    /**
     * Only assistant messages qualify; for example, an assistant message with one revision and a
     * siblingCount of 1 returns false.
     */
    fun hasHistory(message: MessageNode, siblingCount: Int): Boolean =
        message.role == Role.ASSISTANT && (message.replyVersions.size > 1 || siblingCount > 1)

    fun snapshotFor(message: MessageNode, siblings: List<MessageNode>): Snapshot {
        // The message is filtered out and then appended, so it appears exactly once even if
        // siblings already contains it. Ties on createdAt are broken by id, which keeps the order
        // deterministic.
        val replies = (siblings.filter {
            it.id != message.id &&
                it.role == Role.ASSISTANT &&
                it.parentID == message.parentID &&
                it.conversationID == message.conversationID
        } + message).sortedWith(compareBy<MessageNode> { it.createdAt }.thenBy { it.id })
        val entries = replies
            .flatMap { reply ->
                val isRemoteWithoutForwardableRevisions =
                    reply.isImported || reply.status == MessageStatus.STREAMING
                reply.replyVersions.map { revision ->
                    Entry(
                        selection = Selection(reply.id, revision.id),
                        revision = revision,
                        isSelectable = !isRemoteWithoutForwardableRevisions ||
                            revision.id == reply.selectedReplyRevisionID,
                    )
                }
            }
            .sortedBy { it.revision.createdAt }
        val selected = Selection(message.id, message.selectedReplyRevisionID)
        // The selection is kept only when an entry with exactly this message and revision exists
        // and its parts equal the message's parts; otherwise selected becomes null.
        val safeSelected = selected.takeIf { id ->
            entries.firstOrNull { it.selection == id }?.revision?.parts == message.parts
        }
        return Snapshot(message.id, entries, safeSelected)
    }

    fun stateFor(snapshot: Snapshot, selectionAllowed: Boolean): State =
        if (selectionAllowed) State.Browsing(snapshot) else State.ReadOnly(snapshot)

    fun snapshot(state: State): Snapshot? = when (state) {
        is State.Browsing -> state.snapshot
        is State.ReadOnly -> state.snapshot
        else -> null
    }

    /**
     * Selection requires both the Browsing state and a selectable entry, so a ReadOnly snapshot
     * allows no selection at all.
     */
    fun canSelect(entry: Entry, state: State): Boolean = state is State.Browsing && entry.isSelectable

    /** 当前选择受保护；没有当前选择时，保护当前消息的最后一个 entry，其余可删除。 */
    fun deletableSelections(state: State): Set<Selection> {
        // Nothing is deletable outside Browsing or when only one entry remains, so the list can
        // never be emptied this way.
        val snapshot = (state as? State.Browsing)?.snapshot?.takeIf { it.entries.size > 1 } ?: return emptySet()
        val lastReply = snapshot.entries.filter { it.selection.messageID == snapshot.messageID }.lastOrNull()
        // Example: with entries A1, B1, A2 for message A and no selection, A2 is protected, and A1
        // and B1 are returned.
        val protectedSelections = setOfNotNull(snapshot.selected).plus(
            if (snapshot.selected == null) setOfNotNull(lastReply?.selection) else emptySet(),
        )
        return snapshot.entries.mapNotNull { it.selection.takeUnless(protectedSelections::contains) }.toSet()
    }
    fun isDeletable(entry: Entry, state: State): Boolean = deletableSelections(state).contains(entry.selection)

    /**
     * The branches are checked in order. Close is handled before any state test, so it dismisses
     * from every state except Closed, where it is ignored.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        state == State.Closed && event == Event.Close -> Transition.Ignore
        event == Event.Close -> Transition.Move(State.Closed, listOf(Effect.Dismiss))
        // Open is accepted only from Loading, where it repeats the load, or from Failed, where it
        // retries. From any other state it is Invalid.
        event == Event.Open && state is State.Loading -> Transition.Move(state, listOf(Effect.Load(state.messageID)))
        event == Event.Open && state is State.Failed ->
            Transition.Move(State.Loading(state.messageID), listOf(Effect.Load(state.messageID)))
        // A snapshot for a different message or with no entries does not match this branch and
        // falls through to Invalid.
        state is State.Loading && event is Event.Loaded &&
            event.snapshot.messageID == state.messageID && event.snapshot.entries.isNotEmpty() ->
            Transition.Move(stateFor(event.snapshot, event.selectionAllowed))
        state is State.Loading && event is Event.LoadFailed ->
            Transition.Move(State.Failed(state.messageID, event.error))
        state is State.Browsing && event is Event.Selected -> selecting(state.snapshot, event.selection)
        // A refresh that leaves one or zero entries closes the panel, because there is no longer
        // any history to show.
        state is State.Browsing && event is Event.Refreshed && event.snapshot.entries.size > 1 ->
            Transition.Move(State.Browsing(event.snapshot))
        state is State.Browsing && event is Event.Refreshed -> Transition.Move(State.Closed, listOf(Effect.Dismiss))
        state is State.ReadOnly && event is Event.Refreshed && event.snapshot.entries.size > 1 ->
            Transition.Move(State.ReadOnly(event.snapshot))
        state is State.ReadOnly && event is Event.Refreshed -> Transition.Move(State.Closed, listOf(Effect.Dismiss))
        // In ReadOnly, re-selecting the current entry is ignored; any other selection is Invalid.
        state is State.ReadOnly && event is Event.Selected && event.selection == state.snapshot.selected ->
            Transition.Ignore
        else -> Transition.Invalid("ReplyHistoryList: event unavailable in this state")
    }

    private fun selecting(snapshot: Snapshot, selection: Selection): Transition<State, Effect> {
        val entry = snapshot.entries.firstOrNull { it.selection == selection }
        // Unknown or unselectable versions are rejected before the check for a repeat selection.
        if (entry == null || !entry.isSelectable) return Transition.Invalid("ReplyHistoryList: unavailable version")
        if (selection == snapshot.selected) return Transition.Ignore
        // 快照的 messageID 跟随被选中的 sibling reply。
        return Transition.Move(
            State.Browsing(snapshot.copy(messageID = selection.messageID, selected = selection)),
            listOf(Effect.Select(selection)),
        )
    }
}
