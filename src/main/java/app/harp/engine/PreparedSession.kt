package app.harp.engine

import app.harp.domain.ContextSummary
import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.enginecore.HistoryLoadMachine

/**
 * A loaded conversation inside a session, with interrupted-turn state already
 * repaired: nodes still marked as streaming are surfaced as stopped, and a
 * current leaf that no longer resolves in the tree is cleared.
 */
class PreparedSession(
    val conversation: Conversation,
    val tree: ConversationTree,
    val summaries: Map<String, ContextSummary>,
    /** Nodes whose status was changed from streaming to stopped. */
    val stoppedNodes: List<MessageNode>,
    val historyState: HistoryLoadMachine.State,
) {
    companion object {
        /**
         * Builds a session from the decoded nodes and summaries of a conversation.
         */
        fun prepare(
            conversation: Conversation,
            nodes: List<MessageNode>,
            summaries: List<ContextSummary>,
            historyState: HistoryLoadMachine.State = HistoryLoadMachine.State.Ready,
        ): PreparedSession {
            // Collects the STOPPED copies, not the original nodes.
            val stopped = mutableListOf<MessageNode>()
            // Node order is preserved. Only the status of STREAMING nodes changes.
            val normalized = nodes.map { node ->
                if (node.status != MessageStatus.STREAMING) {
                    node
                } else {
                    node.copy(status = MessageStatus.STOPPED).also { stopped.add(it) }
                }
            }
            val tree = ConversationTree(normalized)
            tree.children(null) // called for its effect on the tree; the result is unused
            // A current leaf that no longer resolves in the tree is cleared.
            val lastID = conversation.currentLeafID
            // The lookup runs against the tree built from the normalized nodes.
            val repaired =
                if (lastID == null || tree[lastID] != null) conversation
                else conversation.copy(currentLeafID = null)
            // If two summaries share a boundaryID, the later one wins.
            return PreparedSession(
                conversation = repaired,
                tree = tree,
                summaries = summaries.associateBy { it.boundaryID },
                stoppedNodes = stopped,
                historyState = historyState,
            )
        }
    }
}
