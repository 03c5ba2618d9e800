/*
 * Renames a conversation in the engine by its id.
 */
package app.harp.sidebar

import app.harp.domain.Conversation

internal suspend fun SidebarFragment.renameConversation(conversation: Conversation, title: String) {
    engine.rename(conversation.id, title)
}
