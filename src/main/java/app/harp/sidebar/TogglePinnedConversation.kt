/*
 * Sets the opposite of the conversation's current pinned flag for id.
 */
package app.harp.sidebar

import app.harp.domain.Conversation

internal suspend fun SidebarFragment.togglePinnedConversation(id: String, conversation: Conversation) {
    engine.setPinned(id, !conversation.pinned)
}
