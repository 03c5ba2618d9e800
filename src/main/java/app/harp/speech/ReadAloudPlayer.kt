package app.harp.speech

/** The seam the controller plays through — [PcmReadAloudPlayer] in production,
 *  a fake in tests. */
interface ReadAloudPlayer {
    /**
     * The controller sets these before start() and clears onFinished and onError before stop().
     */
    var onFinished: (() -> Unit)?
    var onFirstAudio: (() -> Unit)?
    var onError: ((SpeechError) -> Unit)?
    fun start(): SpeechError?
    fun append(chunk: ByteArray)
    fun finishInput()
    fun pause()
    fun resume()
    fun stop()
}
