/*
 * Turns the session and the chat history window state into one displayed page of messages. prepare
 * picks an anchor and a size from the window and takes that path from the tree. It works out the
 * ids of the older and newer pages, builds rows from a snapshot, and diffs them against the
 * previous rows. snapshot gathers branch, regenerate and continue flags for each node on the page.
 */
package app.harp.chat

import app.harp.chat.cells.MessageListUpdate
import app.harp.domain.MessageNode
import app.harp.engine.SessionSnapshot
import app.harp.enginecore.ChatHistoryWindowMachine
import app.harp.enginecore.SessionPhaseMachine

internal object ChatListPresentation {
    /** Pick the displayed page of the conversation, build its rows and diff them against the
     * previous rows. */
    fun prepare(
        input: ChatListInput,
        formatError: (String) -> String,
    ): ChatListOutput {
        // A recent window always ends at the current leaf and holds 50 nodes; a browsing window
        // uses its own newest id and count.
        val (anchor, count) = when (val window = input.window) {
            is ChatHistoryWindowMachine.State.Recent -> {
                input.session.conversation.currentLeafID to 50
            }
            is ChatHistoryWindowMachine.State.Browsing -> window.newestID to window.count
        }
        val path = input.session.tree.path(anchor, count)
        val currentLeaf = input.session.conversation.currentLeafID
        // A page that ends at the current leaf, or has no anchor, has no newer page.
        val beforeID = if (anchor == currentLeaf || anchor == null) {
            null
        } else {
            val displayed = input.session.visiblePath
            val index = displayed.indexOfFirst { it.id == anchor }
            // Example: with the anchor at index 10 of 200 visible nodes, the newer id is the one
            // at index 60; with only 30 visible nodes it is the last id.
            displayed[minOf(index + 50, displayed.lastIndex)].id
        }
        val page = ChatHistoryWindowMachine.Page(
            ids = path.map(MessageNode::id),
            olderID = path.firstOrNull()?.parentID,
            newerID = beforeID,
            leafID = currentLeaf,
        )
        val snapshot = snapshot(
            session = input.session,
            thinkingExpanded = input.thinkingExpanded,
            readingAloudID = input.readingAloudID,
            nodes = path,
        )
        val rows = ChatListRows.build(snapshot, formatError)
        return ChatListOutput(
            update = MessageListUpdate.prepare(previous = input.previous, next = rows),
            scroll = input.scroll,
            page = page,
        )
    }

    /** Derive one display snapshot from the session and the view's small inputs: branch info,
     * regenerable and continuable ids for each of [nodes]. */
    fun snapshot(
        session: SessionSnapshot,
        thinkingExpanded: Set<String>,
        readingAloudID: String?,
        nodes: List<MessageNode> = session.visiblePath,
    ): ChatListSnapshot {
        val branches = HashMap<String, BranchInfo>()
        val regenerable = HashSet<String>()
        val continuable = HashSet<String>()
        for (node in nodes) {
            val siblings = session.tree.siblings(node.id)
            // Only nodes that have at least one sibling get branch info; the count includes the
            // node itself.
            if (siblings.ids.size >= 2) {
                branches[node.id] = BranchInfo(index = siblings.index, count = siblings.ids.size)
            }
            if (session.canRegenerate(node.id)) regenerable.add(node.id)
            if (session.canContinue(node.id)) continuable.add(node.id)
        }
        return ChatListSnapshot(
            nodes = nodes,
            origin = session.conversation.origin,
            generatingID = (session.phase as? SessionPhaseMachine.State.Generating)?.nodeID,
            generationState = session.generationState,
            thinkingExpanded = thinkingExpanded,
            branches = branches,
            regenerable = regenerable,
            continuable = continuable,
            readingAloudID = readingAloudID,
        )
    }
}
