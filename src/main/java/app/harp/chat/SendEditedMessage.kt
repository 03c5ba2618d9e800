/*
 * Replaces an assistant message's text in the session; the text is not trimmed.
 */
package app.harp.chat

import app.harp.engine.ChatSession

internal suspend fun sendEditedMessage(session: ChatSession, messageID: String, text: String) {
    session.editReply(assistant = messageID, newText = text)
}
