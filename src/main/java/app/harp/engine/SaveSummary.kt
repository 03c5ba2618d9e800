/*
 * Persists one context summary through the session repository when invoked.
 */
package app.harp.engine

import app.harp.domain.ContextSummary

internal class SaveSummary(private val session: ChatSession, private val summary: ContextSummary) {
    suspend operator fun invoke() {
        session.env.repository.save(summary)
    }
}
