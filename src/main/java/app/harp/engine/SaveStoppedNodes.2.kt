package app.harp.engine

import app.harp.enginecore.HistoryLoadMachine

suspend fun saveStoppedNodes(
    effect: HistoryLoadMachine.Effect<PreparedSession>,
    session: ChatSession,
) {
    // Callers must pass an Install effect; any other variant throws ClassCastException.
    val history = (effect as HistoryLoadMachine.Effect.Install<PreparedSession>).history
    // Each stopped node is saved on its own, in list order.
    history.stoppedNodes.forEach { node -> session.env.repository.save(node) }
}
