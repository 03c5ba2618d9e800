/*
 * Persists the given conversation snapshot through the session repository's save.
 */
package app.harp.engine

import app.harp.domain.Conversation

suspend fun saveDefaultsSnapshot(
    session: ChatSession,
    snapshot: Conversation,
) = session.env.repository.save(snapshot)
