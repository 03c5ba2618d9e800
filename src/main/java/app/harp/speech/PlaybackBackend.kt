package app.harp.speech

/**
 * The audio device behind playback: opens a [PlaybackTrack] for a given
 * sample rate and reports the outcome as an [OpenResult].
 */
interface PlaybackBackend {
    /** [OpenResult.Opened] carries the opened track and its audio-focus
     *  teardown; [OpenResult.Failed] the reason the track couldn't be opened. */
    sealed interface OpenResult {
        /**
         * abandonFocus travels with the track so focus is given up when that track's playback
         * ends.
         */
        data class Opened(val track: PlaybackTrack, val abandonFocus: () -> Unit) : OpenResult
        data class Failed(val error: SpeechError, val cause: Throwable? = null) : OpenResult
    }

    /**
     * A failure comes back as [OpenResult.Failed] rather than as a thrown exception.
     */
    fun openTrack(sampleRate: Int): OpenResult
}
