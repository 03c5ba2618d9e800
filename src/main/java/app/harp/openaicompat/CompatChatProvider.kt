/*
 * Adapts a user-configured HTTP endpoint to the ChatProvider contract, where the connection's
 * protocol picks the request format and the stream interpreter. verify checks the key through
 * model discovery and turns each discovery failure into a ProviderError kind. stream resolves the
 * model and builds an OkHttp call on the IO dispatcher, then launches pump, which reads the
 * response body line by line. Each line goes through SSEParser and the protocol interpreter, and
 * the resulting events are sent into a channelFlow. The channel closes normally, with an error, or
 * through cancellation, and cancellation aborts the HTTP call.
 */
package app.harp.openaicompat

import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextCapabilities
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.ModelDiscoveryError
import app.harp.providerkit.ModelDiscoveryResult
import app.harp.providerkit.ModelInfo
import app.harp.domain.ProviderID
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.ProviderProtocol
import app.harp.providerkit.StreamEvent
import app.harp.providerkit.UploadedFile

import java.io.IOException
import java.time.Duration

import kotlin.io.use

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * A [ChatProvider] backed by a user-configured custom OpenAI-compatible endpoint.
 *
 * Requests and stream interpretation depend on the connection's [ProviderProtocol] and are
 * provided by [CompatProtocols]; errors are mapped to redacted [ProviderError]s via [CompatErrors].
 */
class CompatChatProvider internal constructor(
    override val id: ProviderID,
    private val connection: ProviderConnection,
    configuredModels: List<CustomModelConfig>,
    client: OkHttpClient = CompatHttp.defaultClient(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ChatProvider {

    /** Public constructor from a stored [CustomProviderProfile]. */
    constructor(
        profile: CustomProviderProfile,
        client: OkHttpClient,
        ioDispatcher: CoroutineDispatcher,
    ) : this(profile.providerID, profile.connection, profile.models, client, ioDispatcher)

    /**
     * Uses a fresh default client and Dispatchers.IO.
     */
    constructor(profile: CustomProviderProfile) :
        this(profile, CompatHttp.defaultClient(), Dispatchers.IO)

    /**
     * Disabled models are dropped here, so models, the context limit and the lookup in stream only
     * see enabled ones; a request naming a disabled model fails as unknown_model.
     */
    private val configuredModels: List<CustomModelConfig> = configuredModels.filter { it.enabled }

    // Longer read timeout for streamed responses.
    private val client: OkHttpClient = client.newBuilder()
        .readTimeout(Duration.ofSeconds(600))
        .build()

    override val models: List<ModelInfo> = this.configuredModels.map { it.toModelInfo() }

    /**
     * maxContextTokens is the smallest declared contextLength among enabled models, so 128000 and
     * 32000 give 32000. If no enabled model declares one, it falls back to 1_000_000.
     */
    override val capabilities: ContextCapabilities = ContextCapabilities(
        acceptsAssistantWithoutReasoning = true,
        reasoningRequiredForToolTurns = false,
        supportsPrefixContinuation = connection.protocol == ProviderProtocol.ANTHROPIC_MESSAGES,
        maxContextTokens = this.configuredModels.mapNotNull { it.contextLength }.minOrNull() ?: 1_000_000,
    )

    /**
     * Builds a new CompatClient on each call, reusing this provider's client with its 600-second
     * read timeout. Any result other than Failure returns without error.
     */
    override suspend fun verify(apiKey: String) {
        val discovery = CompatClient(client, ioDispatcher).discoverModels(connection, apiKey)
        if (discovery is ModelDiscoveryResult.Failure) {
            throw when (discovery.code) {
                ModelDiscoveryError.AUTH_FAILED ->
                    ProviderError(ProviderErrorKind.UNAUTHORIZED, discovery.message)
                ModelDiscoveryError.REQUEST_FAILED ->
                    ProviderError(ProviderErrorKind.HTTP, discovery.message)
                // These setup failures map to PROTOCOL, with the enum name in lower case as the
                // message, so NO_MODELS becomes "no_models".
                ModelDiscoveryError.NO_BASE_URL,
                ModelDiscoveryError.NO_API_KEY,
                ModelDiscoveryError.NO_MODELS ->
                    ProviderError(ProviderErrorKind.PROTOCOL, discovery.code.name.lowercase())
            }
        }
    }

    override fun stream(request: ChatRequest, apiKey: String): Flow<StreamEvent> = channelFlow {
        // If the model is not found, the throw here ends the flow with a ProviderError before any
        // HTTP call exists.
        val call = withContext(ioDispatcher) {
            val model = configuredModels.firstOrNull { it.id == request.model }
                ?: throw ProviderError(ProviderErrorKind.PROTOCOL, "unknown_model")
            client.newCall(CompatProtocols.streamRequest(connection, model, request, apiKey))
        }

        // pump runs in a child coroutine so this body can reach awaitClose; pump closes the
        // channel itself.
        launch(ioDispatcher) {
            this@channelFlow.pump(call, apiKey)
        }

        // Suspends until pump closes the channel or the collector cancels. Cancelling the call
        // then interrupts a blocking read, and pump reports that as CANCELLED.
        awaitClose { call.cancel() }
    }

    override suspend fun upload(
        data: ByteArray,
        fileName: String,
        mimeType: String,
        apiKey: String,
    ): UploadedFile = throw ProviderError(ProviderErrorKind.PROTOCOL, "uploads_not_supported")

    /** Executes [call], forwards the interpreted server-sent events and closes the channel. */
    private suspend fun ProducerScope<StreamEvent>.pump(call: Call, apiKey: String) {
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    // peekBody copies at most MAX_ERROR_BODY bytes without consuming the body. The
                    // thrown error is caught below and passed through redactError along with the
                    // key.
                    throw CompatErrors.http(
                        status = response.code,
                        body = response.peekBody(MAX_ERROR_BODY).string(),
                        secret = apiKey,
                        traceId = response.header("X-Harp-Trace-Id"),
                    )
                }

                val parser = SSEParser()
                val interpreter = CompatProtocols.interpreter(connection.protocol)
                val source = response.body.source()

                // Stop reading once the interpreter reports the stream as finished.
                var sawTerminal = false
                loop@ while (true) {
                    // A null line means the body has ended. Each line may complete zero or more
                    // events in the parser.
                    val line = source.readUtf8Line() ?: break
                    for (event in parser.push(line)) {
                        for (se in interpreter.consume(event.event, event.data)) send(se)
                        // Leaving as soon as the interpreter stops means nothing after the
                        // terminal event is read.
                        if (interpreter.stopped) { sawTerminal = true; break@loop }
                    }
                }
                // When the body ends without a terminal event, end() flushes any event still held
                // by the parser. If that does not stop the interpreter, finish() lets it emit
                // whatever it has buffered.
                if (!sawTerminal) {
                    for (event in parser.end()) {
                        for (se in interpreter.consume(event.event, event.data)) send(se)
                        if (interpreter.stopped) { sawTerminal = true; break }
                    }
                    if (!sawTerminal) {
                        for (se in interpreter.finish()) send(se)
                    }
                }

                // The flow ends normally only when the interpreter reports stopped. Otherwise it
                // ends with INTERRUPTED, even after finish().
                if (interpreter.stopped) close(null)
                else close(ProviderError(ProviderErrorKind.INTERRUPTED, ""))
            }
        } catch (e: IOException) {
            // An IOException after the call was cancelled means the consumer went away; any other
            // IOException counts as a network failure. Both errors carry empty messages.
            close(
                if (call.isCanceled()) ProviderError(ProviderErrorKind.CANCELLED, "")
                else ProviderError(ProviderErrorKind.NETWORK, ""),
            )
        } catch (e: ProviderError) {
            close(CompatErrors.redactError(e, apiKey))
        }
    }

    private companion object {
        /**
         * Byte cap on how much of an error body is read into the message.
         */
        const val MAX_ERROR_BODY: Long = 64_000
    }
}
