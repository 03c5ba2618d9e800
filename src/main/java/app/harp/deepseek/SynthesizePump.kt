package app.harp.deepseek

import kotlinx.coroutines.channels.ProducerScope

import okhttp3.Call

private class SynthesizePump(
    private val provider: DeepSeekProvider,
    private val scope: ProducerScope<ByteArray>,
    private val call: Call
) {
    /**
     * Forwards to pumpAudio with the bound scope and call and adds no other logic.
     */
    suspend operator fun invoke() {
        this.provider.pumpAudio(
            producerScope = this.scope,
            call = this.call
        )
    }

}
