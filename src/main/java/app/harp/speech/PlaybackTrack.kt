package app.harp.speech

/**
 * An opened playback device — just the primitives the playback lifecycle needs.
 */
interface PlaybackTrack {
    val playState: Int
    /**
     * Measured in frames, the unit setDrainMarker's targetFrames uses.
     */
    val playbackHeadFrames: Long

    /** Writes [size] bytes of [data] starting at [offset]; returns the write result. */
    fun write(data: ByteArray, offset: Int, size: Int): Int

    fun play()
    fun pause()
    fun stop()
    fun release()

    /** Calls [onReached] once playback reaches [targetFrames]; returns whether
     *  the marker was set. */
    fun setDrainMarker(targetFrames: Long, onReached: () -> Unit): Boolean
    /**
     * Withdraws a marker from setDrainMarker when playback stops before reaching it.
     */
    fun clearDrainMarker()
}
