/*
 * Adapts a PCMStreamPlayer to ReadAloudPlayer by forwarding every call to it. The callback
 * properties read and write the wrapped player's own fields, so setting one here replaces the
 * player's callback directly.
 */
package app.harp.speech

internal class PcmReadAloudPlayer(
    private val player: PCMStreamPlayer,
) : ReadAloudPlayer {
    override var onFirstAudio: (() -> Unit)?
        get() = player.onFirstAudio
        set(value) {
            player.onFirstAudio = value
        }

    override var onFinished: (() -> Unit)?
        get() = player.onFinished
        set(value) {
            player.onFinished = value
        }

    override var onError: ((SpeechError) -> Unit)?
        get() = player.onError
        set(value) {
            player.onError = value
        }

    /**
     * AlreadyActive counts as success, so a second start returns null just like the first; only
     * Failed yields an error.
     */
    override fun start(): SpeechError? =
        when (val result = player.start()) {
            PCMStreamPlayer.StartResult.Started -> null
            PCMStreamPlayer.StartResult.AlreadyActive -> null
            is PCMStreamPlayer.StartResult.Failed -> result.error
        }

    override fun append(chunk: ByteArray) {
        player.append(chunk)
    }

    override fun finishInput() {
        player.finishInput()
    }

    override fun pause() {
        player.pause()
    }

    override fun resume() {
        player.resume()
    }

    override fun stop() {
        player.stop()
    }
}
