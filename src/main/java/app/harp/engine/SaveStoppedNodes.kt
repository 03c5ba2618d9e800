/*
 * Saves stopped nodes one at a time through the session repository, in list order, taking them
 * either from a prepared session or from an install effect.
 */
package app.harp.engine

import app.harp.enginecore.HistoryLoadMachine

/** Saves every stopped node of the prepared session. */
internal class SaveStoppedNodes(
    private val prepared: PreparedSession,
    private val session: ChatSession,
) {
    suspend operator fun invoke() {
        for (stopped in prepared.stoppedNodes) session.env.repository.save(stopped)
    }
}

suspend fun saveStoppedNodes(
    effect: HistoryLoadMachine.Effect<PreparedSession>,
    session: ChatSession,
) {
    // Any effect other than Install makes this cast throw ClassCastException.
    val history = (effect as HistoryLoadMachine.Effect.Install<PreparedSession>).history
    history.stoppedNodes.forEach { node -> session.env.repository.save(node) }
}
