/*
 * Builds a PreparedSession for a conversation from the messages and summaries that the session's
 * repository has stored under its id.
 */
package app.harp.engine

import app.harp.domain.Conversation

suspend fun loadPreparedSession(
    conversation: Conversation,
    session: ChatSession,
): PreparedSession = PreparedSession.prepare(
    conversation,
    session.env.repository.messages(conversation.id),
    session.env.repository.summaries(conversation.id),
)
