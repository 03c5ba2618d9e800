/*
 * Defines how the microphone is opened: openCapture gives one of three sealed outcomes, which
 * keeps a denied permission apart from other failures carrying a SpeechError.
 */
package app.harp.speech

/**
 * The low-level microphone source that opens capture streams.
 */
interface CaptureBackend {
    fun openCapture(
        audioSource: Int,
        sampleRate: Int,
        readChunkFrames: Int,
    ): OpenResult

    sealed interface OpenResult {
        data class Opened(val handle: CaptureHandle) : OpenResult

        data object PermissionDenied : OpenResult

        data class Failed(
            val error: SpeechError,
            val cause: Throwable? = null,
        ) : OpenResult
    }
}
