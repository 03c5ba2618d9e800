/*
 * Maps each provider protocol to its request body, probe body, stream interpreter and URL path,
 * then builds the outgoing POST. streamRequest and probeRequest both go through post and differ
 * only in the body they send; both take the protocol from connection.protocol. Each dispatch is an
 * exhaustive when expression over the protocol, so a new protocol value will not compile until
 * every table here handles it.
 */
package app.harp.openaicompat

import app.harp.domain.compactJson
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.ProviderProtocol
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Dispatches per-protocol body building, probing, request paths, and stream interpretation.
 */
internal object CompatProtocols {
    /**
     * Parsed once and reused as the media type of every request body.
     */
    private val JSON_MEDIA_TYPE = "application/json".toMediaType()

    fun body(
        protocol: ProviderProtocol,
        model: CustomModelConfig,
        request: ChatRequest,
    ): JsonObject = when (protocol) {
        ProviderProtocol.OPENAI_CHAT -> OpenAIChatProtocol.body(model, request)
        ProviderProtocol.OPENAI_RESPONSES -> OpenAIResponsesProtocol.body(model, request)
        ProviderProtocol.ANTHROPIC_MESSAGES -> AnthropicProtocol.body(model, request)
    }

    /**
     * The probe body depends on the model alone and carries no conversation content.
     */
    fun probeBody(protocol: ProviderProtocol, model: CustomModelConfig): JsonObject =
        when (protocol) {
            ProviderProtocol.OPENAI_CHAT -> OpenAIChatProtocol.probeBody(model)
            ProviderProtocol.OPENAI_RESPONSES -> OpenAIResponsesProtocol.probeBody(model)
            ProviderProtocol.ANTHROPIC_MESSAGES -> AnthropicProtocol.probeBody(model)
        }

    fun interpreter(protocol: ProviderProtocol): CompatStreamInterpreter = when (protocol) {
        ProviderProtocol.OPENAI_CHAT -> OpenAIChatProtocol.interpreter()
        ProviderProtocol.OPENAI_RESPONSES -> OpenAIResponsesProtocol.interpreter()
        ProviderProtocol.ANTHROPIC_MESSAGES -> AnthropicProtocol.interpreter()
    }

    private fun path(protocol: ProviderProtocol): String = when (protocol) {
        ProviderProtocol.OPENAI_CHAT -> "chat/completions"
        ProviderProtocol.OPENAI_RESPONSES -> "responses"
        ProviderProtocol.ANTHROPIC_MESSAGES -> "messages"
    }

    fun streamRequest(
        connection: ProviderConnection,
        model: CustomModelConfig,
        request: ChatRequest,
        apiKey: String,
    ): Request = post(connection, path(connection.protocol), body(connection.protocol, model, request), apiKey)

    /**
     * A probe targets the same endpoint as a real chat request, so it checks the exact URL and
     * headers that streaming will use.
     */
    fun probeRequest(
        connection: ProviderConnection,
        model: CustomModelConfig,
        apiKey: String,
    ): Request = post(connection, path(connection.protocol), probeBody(connection.protocol, model), apiKey)

    /**
     * POST [body] as JSON to the connection's base URL plus [path], with the event-stream accept
     * header, protocol-specific headers, and authorization.
     */
    private fun post(
        connection: ProviderConnection,
        path: String,
        body: JsonObject,
        apiKey: String,
    ): Request {
        // chatUrl throws IllegalArgumentException for a blank, malformed or non-HTTP base URL.
        // That exception is rethrown as a PROTOCOL ProviderError so callers see the provider error
        // type.
        val url: HttpUrl = try {
            CompatHttp.chatUrl(connection, path)
        } catch (e: IllegalArgumentException) {
            throw ProviderError(ProviderErrorKind.PROTOCOL, "invalid_base_url")
        }
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Content-Type", "application/json")
        // This extra version header is sent only for the Anthropic protocol.
        if (connection.protocol == ProviderProtocol.ANTHROPIC_MESSAGES) {
            builder.header("anthropic-version", "")
        }
        // authorize raises an error on AUTO, so the header type is resolved against the protocol
        // before it is called.
        CompatHttp.authorize(builder, connection.authHeader.resolve(connection.protocol), apiKey)
        // The JSON is serialized compactly and sent with the JSON media type.
        return builder.post(body.compactJson().toRequestBody(JSON_MEDIA_TYPE)).build()
    }
}
