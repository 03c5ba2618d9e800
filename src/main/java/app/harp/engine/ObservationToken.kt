package app.harp.engine

/** An observation token; closing / cancelling ends the observation. */
class ObservationToken internal constructor(private val onCancel: () -> Unit) : AutoCloseable {
    fun cancel() = onCancel()
    /**
     * Lets use {} end the observation; every call reruns onCancel.
     */
    override fun close() = cancel()
}
