/*
 * Talks to OpenAI-compatible providers over OkHttp to list models, check that a base URL answers
 * with working credentials, and confirm that one model streams a usable reply. Discovery and
 * reachability both walk the URLs from CompatHttp.modelEndpoints with GET requests through the
 * private suspending get. When fallback is allowed, they retry with other auth header types from
 * authSequence after a 401 or 403. The availability probe instead runs a blocking streamed request
 * on the IO dispatcher and feeds its lines through an SSEParser into a protocol interpreter until
 * it stops or fails. Each entry point derives its own client with a call timeout from the shared
 * one, and no state is kept between calls.
 */
package app.harp.openaicompat

import app.harp.domain.get as jsonGet
import app.harp.domain.array
import app.harp.domain.string
import app.harp.domain.parseJson
import app.harp.providerkit.AuthHeaderType
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderClient
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.ModelAvailability
import app.harp.providerkit.ModelDiscoveryError
import app.harp.providerkit.ModelDiscoveryResult
import app.harp.providerkit.ModelProbeResult
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderProtocol
import app.harp.providerkit.ReachabilityResult
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.time.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Model discovery, reachability checks and the streaming availability probe for OpenAI-compatible providers. */
class CompatClient(
    private val client: OkHttpClient = CompatHttp.defaultClient(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : CustomProviderClient {

    /** GET the `/models` family, returning the flat model-id list. */
    override suspend fun discoverModels(connection: ProviderConnection, apiKey: String): ModelDiscoveryResult {
        // The guards run in order, so a blank URL is reported before a blank key, and every guard
        // failure carries an empty message.
        if (connection.baseUrl.isBlank()) return ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_BASE_URL, "")
        if (apiKey.isBlank()) return ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_API_KEY, "")
        // An empty endpoint list is also reported as NO_BASE_URL, so callers cannot tell it apart
        // from a blank URL.
        if (CompatHttp.modelEndpoints(connection).isEmpty()) return ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_BASE_URL, "")

        val http = limited(DISCOVERY_TIMEOUT_SECONDS)
        // Only the resolved auth type is tried here, with no fallback. Missing maps to NO_MODELS
        // when some endpoint answered 2xx but listed no ids, and to REQUEST_FAILED otherwise.
        return when (val attempt = discoverWith(http, connection, apiKey, connection.authHeader.resolve(connection.protocol))) {
            is DiscoveryAttempt.Found -> ModelDiscoveryResult.Success(attempt.modelIds)
            is DiscoveryAttempt.AuthFailed -> ModelDiscoveryResult.Failure(ModelDiscoveryError.AUTH_FAILED, attempt.message ?: "")
            is DiscoveryAttempt.Missing -> ModelDiscoveryResult.Failure(
                if (attempt.sawSuccess) ModelDiscoveryError.NO_MODELS else ModelDiscoveryError.REQUEST_FAILED,
                attempt.message ?: "",
            )
        }
    }

    /**
     * Convenience overload that always allows falling back to other auth header types.
     */
    suspend fun probeModels(connection: ProviderConnection, apiKey: String): ModelProbeResult =
        probeModels(connection, apiKey, allowAuthFallback = true)

    /**
     * Walks authSequence. Each AuthFailed moves on to the next header type. The first success
     * returns the ids, plus the header type that worked when it differs from the resolved one. A
     * Missing result stops at once, without trying further types.
     */
    override suspend fun probeModels(
        connection: ProviderConnection,
        apiKey: String?,
        allowAuthFallback: Boolean,
    ): ModelProbeResult {
        if (connection.baseUrl.isBlank()) {
            return ModelProbeResult(ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_BASE_URL, ""))
        }
        // The key is nullable here, so both null and blank give NO_API_KEY.
        if (apiKey.isNullOrBlank()) {
            return ModelProbeResult(ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_API_KEY, ""))
        }
        if (CompatHttp.modelEndpoints(connection).isEmpty()) {
            return ModelProbeResult(ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_BASE_URL, ""))
        }

        val initial = connection.authHeader.resolve(connection.protocol)
        val http = limited(DISCOVERY_TIMEOUT_SECONDS)
        var lastAuthFailure: String? = null
        // With fallback on, the resolved type is tried first, then each remaining entry except
        // AUTO in declaration order; with fallback off, only the resolved type is tried.
        for (auth in authSequence(initial, allowAuthFallback)) {
            when (val attempt = discoverWith(http, connection, apiKey, auth)) {
                is DiscoveryAttempt.Found ->
                    return ModelProbeResult(
                        ModelDiscoveryResult.Success(attempt.modelIds),
                        if (auth != initial) auth else null,
                    )
                is DiscoveryAttempt.AuthFailed -> lastAuthFailure = attempt.message
                is DiscoveryAttempt.Missing ->
                    return ModelProbeResult(
                        ModelDiscoveryResult.Failure(
                            if (attempt.sawSuccess) ModelDiscoveryError.NO_MODELS else ModelDiscoveryError.REQUEST_FAILED,
                            attempt.message ?: "",
                        ),
                    )
            }
        }

        // Reached only when every auth type in the sequence was rejected with 401 or 403. The
        // message comes from the last rejection and may be empty.
        return ModelProbeResult(
            ModelDiscoveryResult.Failure(ModelDiscoveryError.AUTH_FAILED, lastAuthFailure ?: ""),
        )
    }

    /**
     * Interface entry point; fallback across auth types is always allowed.
     */
    override suspend fun testReachability(connection: ProviderConnection, apiKey: String): ReachabilityResult =
        testReachability(connection, apiKey, allowAuthFallback = true)

    /**
     * Flattens ReachabilityCheck into the interface result. Errors other than the three fixed
     * cases below use the redacted server message, or else the status line, such as "HTTP 404 Not
     * Found".
     */
    suspend fun testReachability(
        connection: ProviderConnection,
        apiKey: String,
        allowAuthFallback: Boolean,
    ): ReachabilityResult = when (val check = checkReachability(connection, apiKey, allowAuthFallback)) {
        is ReachabilityCheck.Reachable -> ReachabilityResult.Reachable(check.statusCode, check.detectedAuthHeader)
        is ReachabilityCheck.Unreachable -> ReachabilityResult.Unreachable(
            check.statusCode,
            when (check.error) {
                ReachabilityError.NO_BASE_URL -> "NO_BASE_URL"
                ReachabilityError.NO_API_KEY -> "NO_API_KEY"
                // A network error carries no status or server message, so an empty string is
                // passed.
                ReachabilityError.NETWORK_ERROR -> ""
                else -> check.serverMessage ?: check.statusText.orEmpty()
            },
        )
    }

    /** GET the `/models` family, trying each auth type in turn; any 2xx means the provider is up and authed. */
    suspend fun checkReachability(
        connection: ProviderConnection,
        apiKey: String,
        allowAuthFallback: Boolean = true,
    ): ReachabilityCheck {
        if (connection.baseUrl.isBlank()) return ReachabilityCheck.Unreachable(ReachabilityError.NO_BASE_URL)
        if (apiKey.isBlank()) return ReachabilityCheck.Unreachable(ReachabilityError.NO_API_KEY)
        val endpoints = CompatHttp.modelEndpoints(connection)
        if (endpoints.isEmpty()) return ReachabilityCheck.Unreachable(ReachabilityError.NO_BASE_URL)

        // A Reachable result names the auth type that worked only when it differs from this
        // resolved one.
        val initial = connection.authHeader.resolve(connection.protocol)
        val auths = authSequence(initial, allowAuthFallback)
        val http = limited(REACHABILITY_TIMEOUT_SECONDS)
        var lastFailure: HttpResult? = null
        // Endpoints are tried in order. Within one endpoint, each auth type is tried until
        // something other than 401 or 403 comes back.
        for (url in endpoints) {
            var authFailure: HttpResult? = null
            // Set when a non-auth HTTP failure ends this endpoint; the next endpoint is tried instead.
            var movedOn = false
            for (auth in auths) {
                val result = try {
                    get(http, url, auth, apiKey)
                } catch (_: NetworkFailure) {
                    // A transport failure after an earlier rejection on this same URL reports that
                    // rejection as AUTH_FAILED right away. Otherwise the URL is abandoned and
                    // lastFailure is left as it was.
                    if (authFailure != null) {
                        return ReachabilityCheck.Unreachable(
                            ReachabilityError.AUTH_FAILED,
                            authFailure.code,
                            statusText(authFailure),
                            CompatHttp.serverMessage(authFailure.body, apiKey),
                        )
                    }
                    break
                }
                // Any 2xx ends the whole check as reachable, for example a 204 on the second
                // endpoint after a 404 on the first.
                if (result.code in 200..299) return ReachabilityCheck.Reachable(result.code, if (auth == initial) null else auth)
                // A rejection is remembered and the next auth type is tried on the same URL.
                if (result.code == 401 || result.code == 403) {
                    authFailure = result
                    continue
                }
                // Any other status, such as 404 or 500, becomes the latest failure, and the
                // remaining auth types are skipped for this URL.
                lastFailure = result
                movedOn = true
                break
            }
            // Every auth type on this URL was rejected, so the check stops as AUTH_FAILED without
            // trying later endpoints.
            if (!movedOn && authFailure != null) {
                return ReachabilityCheck.Unreachable(
                    ReachabilityError.AUTH_FAILED,
                    authFailure.code,
                    statusText(authFailure),
                    CompatHttp.serverMessage(authFailure.body, apiKey),
                )
            }
        }

        // With no HTTP failure recorded, every endpoint failed at the transport level, which gives
        // NETWORK_ERROR.
        val failure = lastFailure ?: return ReachabilityCheck.Unreachable(ReachabilityError.NETWORK_ERROR)
        // Only the last non-auth failure decides the error. For example, a 404 gives
        // MODELS_NOT_FOUND, a 503 gives SERVER_ERROR and a 429 gives HTTP.
        val error = when {
            failure.code == 404 -> ReachabilityError.MODELS_NOT_FOUND
            failure.code >= 500 -> ReachabilityError.SERVER_ERROR
            else -> ReachabilityError.HTTP
        }
        return ReachabilityCheck.Unreachable(
            error,
            failure.code,
            statusText(failure),
            CompatHttp.serverMessage(failure.body, apiKey),
        )
    }

    /**
     * Test one model by streaming a small probe request and reading the SSE stream until the
     * interpreter stops or reports an error.
     */
    override suspend fun testAvailability(
        connection: ProviderConnection,
        apiKey: String,
        model: CustomModelConfig,
    ): ModelAvailability {
        // Unlike discovery, there is no endpoint-list check; a blank URL or key becomes a fixed
        // failure string.
        if (connection.baseUrl.isBlank()) return ModelAvailability.Failed("NO_BASE_URL")
        if (apiKey.isBlank()) return ModelAvailability.Failed("NO_API_KEY")

        // The probe uses the blocking execute, so it runs on ioDispatcher. The use block closes
        // the response on every path, including the failed-status branch.
        return withContext(ioDispatcher) {
            val http = limited(AVAILABILITY_TIMEOUT_SECONDS)
            try {
                val call = http.newCall(CompatProtocols.probeRequest(connection, model, apiKey))
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        // peekBody copies at most MAX_ERROR_BODY bytes for the error message
                        // without consuming the response stream.
                        val body = response.peekBody(MAX_ERROR_BODY).string()
                        ModelAvailability.Failed(
                            CompatErrors.httpFailureMessage(response.code, body, apiKey),
                        )
                    } else {
                        readProbe(response, connection.protocol, apiKey)
                    }
                }
            } catch (_: IOException) {
                // Any IOException, including the 60-second call timeout, is reported as NETWORK.
                ModelAvailability.Failed("NETWORK")
            } catch (_: IllegalArgumentException) {
                // A key with a character no request header can carry fails as the stream does.
                ModelAvailability.Failed("NETWORK")
            }
        }
    }

    /**
     * The chat provider gets the base OkHttpClient, not one of the call-timeout copies made by
     * limited.
     */
    override fun chatProvider(profile: CustomProviderProfile): CompatChatProvider =
        CompatChatProvider(profile, client, ioDispatcher)

    private fun readProbe(
        response: Response,
        protocol: ProviderProtocol,
        apiKey: String,
    ): ModelAvailability {
        // The parser and the interpreter keep state across lines, so one pair serves the whole
        // response.
        val parser = SSEParser()
        val interpreter = CompatProtocols.interpreter(protocol)
        var sawText = false
        var probeError: String? = null

        // Returns true when reading should stop: either a ProviderError was recorded or the
        // interpreter reports it has stopped. Only non-empty text or thinking deltas count as
        // content.
        fun consume(event: SSEEvent): Boolean {
            try {
                for (streamed in interpreter.consume(event.event, event.data)) {
                    if (streamed is StreamEvent.TextDelta && streamed.text.isNotEmpty()) sawText = true
                    if (streamed is StreamEvent.ThinkingDelta && streamed.text.isNotEmpty()) sawText = true
                }
            } catch (failure: ProviderError) {
                // The error message is redacted against the key; when it comes back empty, the
                // error kind's raw value is stored instead.
                val message = CompatErrors.redactError(failure, apiKey).message
                probeError = if (message.isEmpty()) failure.kind.rawValue else message
                return true
            }
            return interpreter.stopped
        }

        val source = response.body.source()
        while (true) {
            // A null line means the body is exhausted.
            val line = source.readUtf8Line() ?: break
            for (event in parser.push(line)) {
                // This break only leaves the event loop; the check after it then ends the line
                // loop as well.
                if (consume(event)) break
            }
            if (probeError != null || interpreter.stopped) break
        }
        // At end of stream, events still buffered in the parser are flushed. interpreter.finish is
        // called only if neither an error nor a stop has been seen by then.
        if (probeError == null && !interpreter.stopped) {
            for (event in parser.end()) {
                if (consume(event)) break
            }
            if (probeError == null && !interpreter.stopped) interpreter.finish()
        }

        // The outcome checks run in order: a recorded error first, then no stop, then a stop
        // reason other than END_TURN or MAX_TOKENS, then no content. Each yields its own failure;
        // a null stop reason reads as "unknown".
        probeError?.let { return ModelAvailability.Failed(it) }
        if (!interpreter.stopped) return ModelAvailability.Failed("INCOMPLETE")
        when (interpreter.stopReason) {
            StopReason.END_TURN, StopReason.MAX_TOKENS -> Unit
            else -> return ModelAvailability.Failed("INCOMPLETE: ${interpreter.stopReason?.name?.lowercase() ?: "unknown"}")
        }
        if (!sawText) return ModelAvailability.Failed("NO_CONTENT")
        // Verified records the moment of success in epoch milliseconds.
        return ModelAvailability.Verified(System.currentTimeMillis())
    }

    /**
     * Tries every model endpoint with a single auth type. The first 401 or 403 returns AuthFailed
     * at once, and the first 2xx with at least one id returns Found. A 2xx body without ids only
     * sets sawSuccess, so the caller can tell an empty listing from failed requests. Transport
     * errors and other statuses move on to the next endpoint.
     */
    private suspend fun discoverWith(
        http: OkHttpClient,
        connection: ProviderConnection,
        apiKey: String,
        auth: AuthHeaderType,
    ): DiscoveryAttempt {
        var sawSuccess = false
        var lastMessage: String? = null
        for (url in CompatHttp.modelEndpoints(connection)) {
            val result = try {
                get(http, url, auth, apiKey)
            } catch (_: NetworkFailure) {
                continue
            }
            if (result.code == 401 || result.code == 403) return DiscoveryAttempt.AuthFailed(CompatHttp.serverMessage(result.body, apiKey))
            if (result.code !in 200..299) {
                // An earlier message is kept when this failure's body yields none.
                lastMessage = CompatHttp.serverMessage(result.body, apiKey) ?: lastMessage
                continue
            }
            val ids = modelIds(result.body)
            if (ids.isNotEmpty()) return DiscoveryAttempt.Found(ids)
            sawSuccess = true
        }
        return DiscoveryAttempt.Missing(sawSuccess, lastMessage)
    }

    /**
     * The resolved type always comes first and never appears twice. AUTO is only included when it
     * is the resolved type itself.
     */
    private fun authSequence(initial: AuthHeaderType, allowAuthFallback: Boolean): List<AuthHeaderType> =
        if (!allowAuthFallback) {
            listOf(initial)
        } else {
            listOf(initial) + AuthHeaderType.entries.filter { it != AuthHeaderType.AUTO && it != initial }
        }

    /**
     * Accepts three shapes: a top-level array of strings, a "data" array whose items carry "id",
     * or a "models" array whose items carry "id", "name" or "model" in that order of preference.
     * An unparseable body, or any other shape, yields an empty list.
     */
    private fun modelIds(body: String): List<String> {
        val json = try {
            parseJson(body)
        } catch (_: SerializationException) {
            return emptyList()
        }
        val data = json.jsonGet("data")?.array
        val models = json.jsonGet("models")?.array
        val rawIds = when {
            json is JsonArray -> json.mapNotNull { it.string }
            data != null -> data.mapNotNull { item -> item.jsonGet("id")?.string }
            models != null -> models.mapNotNull { model ->
                model.jsonGet("id")?.string
                    ?: model.jsonGet("name")?.string
                    ?: model.jsonGet("model")?.string
            }
            else -> emptyList()
        }
        // For example, [" m1 ", "m1", ""] becomes ["m1"]: ids are trimmed, blanks dropped and
        // duplicates removed, keeping first-seen order.
        return rawIds.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.distinct()
    }

    /**
     * Sends one GET asynchronously and suspends until the callback fires; cancelling the coroutine
     * cancels the call. Transport errors, body-read errors and keys that no header can carry all
     * surface as NetworkFailure. Any HTTP status, including errors, comes back as an HttpResult
     * with the full body read.
     */
    private suspend fun get(
        client: OkHttpClient,
        url: HttpUrl,
        auth: AuthHeaderType,
        apiKey: String,
    ): HttpResult {
        val builder = Request.Builder().url(url).header("Accept", "application/json")
        try {
            CompatHttp.authorize(builder, auth, apiKey)
        } catch (_: IllegalArgumentException) {
            // A key with a character no request header can carry is never sent.
            throw NetworkFailure()
        }
        val call = client.newCall(builder.get().build())
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(NetworkFailure())
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val code = response.code
                            val message = response.message
                            // The code and reason phrase are captured first, then the whole body
                            // is read as a string while use closes the response.
                            val body = response.use { it.body.string() }
                            continuation.resume(HttpResult(code, message, body))
                        } catch (_: IOException) {
                            continuation.resumeWithException(NetworkFailure())
                        }
                    }
                },
            )
        }
    }

    /**
     * newBuilder shares the base client's connection pool and settings, adding a total call
     * timeout, for example 9 seconds for discovery.
     */
    private fun limited(seconds: Long): OkHttpClient = client.newBuilder().callTimeout(Duration.ofSeconds(seconds)).build()

    /**
     * trim drops the trailing space when the reason phrase is empty, leaving for example "HTTP
     * 404".
     */
    private fun statusText(result: HttpResult): String = "HTTP ${result.code} ${result.message}".trim()

    /**
     * Outcome of discoverWith for one auth type, which the callers map to discovery errors.
     */
    private sealed interface DiscoveryAttempt {
        data class Found(val modelIds: List<String>) : DiscoveryAttempt
        data class Missing(val sawSuccess: Boolean, val message: String?) : DiscoveryAttempt
        data class AuthFailed(val message: String?) : DiscoveryAttempt
    }

    /**
     * Status code, reason phrase and full body text of one finished GET.
     */
    private data class HttpResult(val code: Int, val message: String, val body: String)

    /**
     * Carries no cause; it signals only that no HTTP status was obtained.
     */
    private class NetworkFailure : Exception()

    private companion object {
        const val DISCOVERY_TIMEOUT_SECONDS = 9L
        const val REACHABILITY_TIMEOUT_SECONDS = 10L
        const val AVAILABILITY_TIMEOUT_SECONDS = 60L
        /**
         * Byte cap on how much of a failed probe response is read for its message.
         */
        const val MAX_ERROR_BODY = 64_000L
    }
}
