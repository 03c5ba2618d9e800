package app.harp.providerkit

import kotlinx.coroutines.flow.Flow

/**
 * Generic speech-to-text + text-to-speech, independent of any LLM provider.
 */
interface SpeechProvider {

    /** The sample rate, in Hz, of the PCM `synthesize` emits — used for playback. */
    val ttsSampleRate: Double

    /**
     * Transcribe WAV audio to text.
     */
    suspend fun transcribe(wav: ByteArray, apiKey: String): String

    /**
     * Synthesize [text] to PCM at [ttsSampleRate] as the bytes arrive,
     * so playback can start before synthesis finishes.
     */
    fun synthesize(text: String, voice: TTSVoice, apiKey: String): Flow<ByteArray>
}
