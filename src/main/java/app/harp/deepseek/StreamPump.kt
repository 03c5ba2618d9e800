package app.harp.deepseek

import app.harp.providerkit.StreamEvent

import kotlinx.coroutines.channels.ProducerScope

import okhttp3.Call

class StreamPump(
    private val provider: DeepSeekProvider,
    private val scope: ProducerScope<StreamEvent>,
    private val call: Call
) {
    /**
     * Binds the scope and call so `pump` can be started without arguments.
     */
    suspend operator fun invoke() {
        this.provider.pump(
            producerScope = this.scope,
            call = this.call
        )
    }

}
