package app.harp.contextkit

import app.harp.providerkit.ContextTurn

/** The context to send upstream, plus the strategy's runtime verdict. */
data class AssembledContext(
    val turns: List<ContextTurn>,
    val strategy: ImportStrategy,
    val droppedRounds: Int,
)
