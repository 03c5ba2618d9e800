package app.harp.engine

import kotlin.jvm.internal.Ref

/**
 * Adapts importArchiveReport to a (Double) callback, sharing lastPercent across calls.
 */
private class ImportArchiveReporter(
    private val lastPercent: Ref.IntRef,
    private val engine: ChatEngine,
    private val progress: (Double) -> Unit,
) : (Double) -> Unit {
    override fun invoke(it: Double) = importArchiveReport(lastPercent, engine, progress, it)
}
