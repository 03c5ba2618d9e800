package app.harp.speech

import android.content.Context
import app.harp.android.R

/** Typed speech-failure reasons, shared across dictation and playback. */
sealed interface SpeechError {
    /** String resource holding this error's message. */
    val messageRes: Int

    /**
     * Default: the message resource with no format arguments. Subtypes carrying a runtime int
     * (e.g. an AudioRecord/AudioTrack error code) override this to pass it as the format argument.
     */
    fun format(context: Context): String = context.getString(messageRes)

    /** Audio focus was not granted; [focusResult] is the result the request returned. */
    data class AudioFocusDenied(val focusResult: Int) : SpeechError {
        // The string resource must take one integer format argument; the other subtypes that
        // override format have the same requirement.
        override val messageRes: Int = R.string.speech_error_audio_focus_denied
        override fun format(context: Context) = context.getString(messageRes, focusResult)
    }

    /**
     * The message has no format arguments, so the default format applies.
     */
    data object AudioServiceUnavailable : SpeechError {
        override val messageRes: Int = R.string.speech_error_audio_service_unavailable
    }

    /** Starting audio capture failed. */
    data object CaptureStartFailed : SpeechError {
        override val messageRes: Int = R.string.speech_error_capture_start_failed
    }

    /** Reading captured audio failed with [errorCode]. */
    data class CaptureReadFailed(val errorCode: Int) : SpeechError {
        override val messageRes: Int = R.string.speech_error_capture_read_failed
        override fun format(context: Context) = context.getString(messageRes, errorCode)
    }

    /** Recording exceeded the maximum length. */
    data object RecordingTooLong : SpeechError {
        override val messageRes: Int = R.string.speech_error_recording_too_long
    }

    /**
     * Building the capture pipeline failed; fromCaptureBuildException maps to this.
     */
    data object CaptureInitFailed : SpeechError {
        override val messageRes: Int = R.string.speech_error_capture_init_failed
    }

    /** The capture configuration is unsupported; [bufferResult] is the reported buffer result. */
    data class CaptureUnsupportedConfig(val bufferResult: Int) : SpeechError {
        override val messageRes: Int = R.string.speech_error_capture_unsupported_config
        override fun format(context: Context) = context.getString(messageRes, bufferResult)
    }

    /** The playback pipeline failed to configure. */
    data object PlaybackInitFailed : SpeechError {
        override val messageRes: Int = R.string.speech_error_playback_init_failed
    }

    /** Starting playback failed. */
    data object PlaybackStartFailed : SpeechError {
        override val messageRes: Int = R.string.speech_error_playback_start_failed
    }

    /** Writing playback audio failed with [errorCode]. */
    data class PlaybackOutputFailed(val errorCode: Int) : SpeechError {
        override val messageRes: Int = R.string.speech_error_playback_output_failed
        override fun format(context: Context) = context.getString(messageRes, errorCode)
    }

    /** The playback configuration is unsupported; [bufferResult] is the reported buffer result. */
    data class PlaybackUnsupportedConfig(val bufferResult: Int) : SpeechError {
        override val messageRes: Int = R.string.speech_error_playback_unsupported_config
        override fun format(context: Context) = context.getString(messageRes, bufferResult)
    }

    /**
     * These mappers decide which capture or playback error a build or start exception becomes. The
     * result depends only on which mapper is called, never on the exception's contents.
     */
    companion object {
        /** Maps a failure to build the capture pipeline to [CaptureInitFailed]. */
        fun fromCaptureBuildException(cause: UnsupportedOperationException): SpeechError =
            CaptureInitFailed

        /** Maps a failure to start capture to [CaptureStartFailed]. */
        fun fromCaptureStartException(cause: IllegalStateException): SpeechError =
            CaptureStartFailed

        /** Maps a failure to build the playback pipeline to [PlaybackInitFailed]. */
        fun fromPlaybackBuildException(cause: UnsupportedOperationException): SpeechError =
            PlaybackInitFailed

        /** Maps a failure to start playback to [PlaybackStartFailed]. */
        fun fromPlaybackStartException(cause: IllegalStateException): SpeechError =
            PlaybackStartFailed
    }
}
