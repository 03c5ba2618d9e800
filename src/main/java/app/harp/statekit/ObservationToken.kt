package app.harp.statekit

/** Cancels an observation when closed. */
class ObservationToken(private val onCancel: () -> Unit) : AutoCloseable {
    fun cancel() {
        onCancel()
    }

    /**
     * Allows use { } to cancel the observation when the block exits.
     */
    override fun close() {
        cancel()
    }
}
