/*
 * Prepares a stored conversation with its messages and summaries, which are fetched only if the
 * conversation exists; otherwise returns null.
 */
package app.harp.engine

internal suspend fun reloadSnapshotBlock(session: ChatSession, id: String): PreparedSession? {
    val stored = session.env.repository.conversation(id)
    return stored?.let {
        PreparedSession.prepare(
            it,
            session.env.repository.messages(id),
            session.env.repository.summaries(id),
        )
    }
}
