/*
 * Persists one conversation snapshot through the session repository when invoked.
 */
package app.harp.engine

import app.harp.domain.Conversation

internal class SaveSnapshot(
    private val session: ChatSession,
    private val snapshot: Conversation,
) {
    suspend operator fun invoke() {
        session.env.repository.save(snapshot)
    }
}
