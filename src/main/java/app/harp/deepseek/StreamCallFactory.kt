package app.harp.deepseek

import app.harp.providerkit.ChatRequest

import java.time.Duration

import okhttp3.Call
import okhttp3.OkHttpClient

class StreamCallFactory(
    private val provider: DeepSeekProvider,
    private val request: ChatRequest,
    private val apiKey: String
) {
    operator fun invoke(): Call {
        // newBuilder shares the provider client's pool and settings; only the read timeout is
        // raised, to 600 seconds.
        val client: OkHttpClient = this.provider.client.newBuilder()
            .readTimeout(Duration.ofSeconds(600L))
            .build()
        return client.newCall(
            request = this.provider.messageRequest(
                request = this.request,
                apiKey = this.apiKey
            )
        )
    }
}
