package app.harp.speech

/**
 * An opened microphone capture stream.
 */
interface CaptureHandle {
    val isRecording: Boolean

    /**
     * Takes a destination buffer with offset and count, so one array can be reused across reads.
     */
    fun read(
        buffer: ShortArray,
        offset: Int,
        count: Int,
    ): Int

    fun stop()

    fun release()
}
