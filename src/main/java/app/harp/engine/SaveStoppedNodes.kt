package app.harp.engine

/** Saves every stopped node of the prepared session. */
internal class SaveStoppedNodes(
    private val prepared: PreparedSession,
    private val session: ChatSession,
) {
    suspend operator fun invoke() {
        // Saves nodes one at a time in list order; an empty list saves nothing.
        for (stopped in prepared.stoppedNodes) session.env.repository.save(stopped)
    }
}
