/*
 * Persists the given conversation snapshot through the session repository's save.
 */
package app.harp.engine

import app.harp.domain.Conversation

suspend fun saveSelectedModelSnapshot(
    session: ChatSession,
    snapshot: Conversation,
) = session.env.repository.save(snapshot)
