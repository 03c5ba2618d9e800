/*
 * Writes a reply-history deletion back to the repository. Removed messages are deleted first, then
 * the parents, the modified nodes and the conversation snapshot are saved.
 */
package app.harp.engine

import app.harp.domain.Conversation
import app.harp.domain.MessageNode

internal suspend fun deleteReplyHistoryBlock(
    removedMessageIDs: MutableSet<String>,
    session: ChatSession,
    updatedParents: MutableMap<String, MessageNode>,
    modifiedNodes: MutableList<MessageNode>,
    conversationSnapshot: Conversation,
) {
    // An empty set skips the delete call entirely.
    if (removedMessageIDs.isNotEmpty()) {
        session.env.repository.deleteMessages(removedMessageIDs)
    }
    for (node in updatedParents.values) {
        session.env.repository.save(node)
    }
    for (node in modifiedNodes) {
        session.env.repository.save(node)
    }
    session.env.repository.save(conversationSnapshot)
}
