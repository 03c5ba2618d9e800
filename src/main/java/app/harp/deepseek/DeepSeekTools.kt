/*
 * Sends web search and page fetch requests to an HTTP tools API and turns the JSON replies into
 * SearchResult lists and Grounding.Page values. Both public methods switch to the injected
 * dispatcher, build a one-field JSON body and pass it to execute. execute posts that body with a
 * bearer key, bridges OkHttp's asynchronous callback into a cancellable coroutine and maps
 * transport failures to ProviderError. Replies outside 2xx go through httpError, and 2xx replies
 * go through parse. Any server message is passed through redact before it is placed in an error.
 */
package app.harp.deepseek

import app.harp.domain.SearchResult
import app.harp.domain.compactJson
import app.harp.domain.get
import app.harp.domain.array
import app.harp.domain.string
import app.harp.domain.parseJson
import app.harp.providerkit.Grounding
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.WebToolsProvider
import java.io.IOException
import java.time.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * DeepSeek [WebToolsProvider]: POSTs to `/v1/tools/search` and `/v1/tools/fetch`.
 */
class DeepSeekTools(
    baseURL: String = DeepSeekProvider.configuredBaseUrl(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : WebToolsProvider {
    /**
     * toHttpUrl throws on a malformed URL, so a bad base address fails when the object is built
     * rather than on each call.
     */
    private val baseURL: HttpUrl = baseURL.trimEnd('/').toHttpUrl()
    /**
     * Each instance owns its own client, with 60-second connect, read and write timeouts.
     */
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(60))
            .readTimeout(Duration.ofSeconds(60))
            .writeTimeout(Duration.ofSeconds(60))
            .build()

    override suspend fun search(
        query: String,
        apiKey: String,
    ): List<SearchResult> =
        withContext(ioDispatcher) {
            val body =
                buildJsonObject {
                    put("query", query)
                }
            val parsed = execute("v1/tools/search", body, apiKey)
            // Items without a string url are dropped, and title falls back to the url. A missing
            // or non-array results field is a protocol error, while an empty array yields an empty
            // list.
            parsed.get("results")?.array
                ?.mapNotNull { item ->
                    val url = item.get("url")?.string ?: return@mapNotNull null
                    SearchResult(
                        url = url,
                        title = item.get("title")?.string ?: url,
                        snippet = item.get("summary")?.string,
                        siteName = item.get("site_name")?.string,
                    )
                }
                ?: throw ProviderError(ProviderErrorKind.PROTOCOL, "invalid_response")
        }

    override suspend fun fetch(
        url: String,
        apiKey: String,
    ): Grounding.Page =
        withContext(ioDispatcher) {
            val body =
                buildJsonObject {
                    put("url", url)
                }
            val parsed = execute("v1/tools/fetch", body, apiKey)
            // The page url is the one requested, not one read from the reply. A missing content
            // string is a protocol error, but title may be null.
            Grounding.Page(
                url = url,
                title = parsed.get("title")?.string,
                content = parsed.get("content")?.string
                    ?: throw ProviderError(ProviderErrorKind.PROTOCOL, "invalid_response"),
            )
        }

    private suspend fun execute(
        path: String,
        body: JsonElement,
        apiKey: String,
    ): JsonElement {
        val request =
            Request.Builder()
                .url(baseURL.newBuilder().addPathSegments(path).build())
                .header("Authorization", "Bearer $apiKey")
                .header("Accept", "application/json")
                .post(body.compactJson().toRequestBody(JSON_MEDIA_TYPE))
                .build()
        val call = client.newCall(request)
        val status: Int
        val text: String
        try {
            val body =
                suspendCancellableCoroutine<Pair<Int, String>> { continuation ->
                    continuation.invokeOnCancellation { call.cancel() }
                    call.enqueue(
                        object : Callback {
                            override fun onFailure(
                                call: Call,
                                e: IOException,
                            ) {
                                if (continuation.isActive) {
                                    // The IOException detail is dropped: NetworkFailure carries
                                    // nothing, and it becomes a NETWORK error with an empty
                                    // message.
                                    continuation.resumeWithException(NetworkFailure())
                                }
                            }

                            override fun onResponse(
                                call: Call,
                                response: Response,
                            ) {
                                val snapshot =
                                    try {
                                        // use closes the response after the status code and the
                                        // whole body are read. An IOException while reading the
                                        // body is treated like a transport failure.
                                        response.use { it.code to it.body.string() }
                                    } catch (error: IOException) {
                                        null
                                    }
                                if (snapshot == null) {
                                    if (continuation.isActive) {
                                        continuation.resumeWithException(NetworkFailure())
                                    }
                                } else if (continuation.isActive) {
                                    continuation.resume(snapshot)
                                }
                            }
                        },
                    )
                }
            status = body.first
            text = body.second
        } catch (error: NetworkFailure) {
            throw ProviderError(ProviderErrorKind.NETWORK, "")
        }
        // For example, a 503 reply never reaches parse. httpError builds its error, and execute
        // throws it.
        if (status !in 200..299) throw httpError(status, text, apiKey)
        return parse(text, apiKey)
    }

    private fun parse(
        responseBody: String,
        apiKey: String,
    ): JsonElement {
        val parsed =
            try {
                parseJson(responseBody)
            } catch (error: SerializationException) {
                throw ProviderError(ProviderErrorKind.PROTOCOL, "invalid_response")
            }
        // A non-blank message, taken from error.message or from error itself, fails the call even
        // on a 2xx status. A blank or absent message lets the reply through unchanged.
        parsed.get("error")?.let { error ->
            val message = error.get("message")?.string ?: error.string
            if (!message.isNullOrBlank()) {
                throw ProviderError(ProviderErrorKind.PROTOCOL, redact(message, apiKey))
            }
        }
        return parsed
    }

    private fun httpError(
        status: Int,
        body: String,
        apiKey: String,
    ): ProviderError {
        val message =
            try {
                // If the body is not JSON, for example an HTML gateway page on a 502, message is
                // null and the text becomes "HTTP 502".
                parseJson(body).get("error")?.get("message")?.string
            } catch (error: SerializationException) {
                null
            }
        val safe = redact(message ?: "HTTP $status", apiKey)
        // Only 401, 402, 403 and 429 get dedicated kinds. Every other status becomes HTTP, and the
        // code is kept on the error in all cases.
        return when (status) {
            401, 403 -> ProviderError(ProviderErrorKind.UNAUTHORIZED, safe, status)
            402 -> ProviderError(ProviderErrorKind.INSUFFICIENT_BALANCE, safe, status)
            429 -> ProviderError(ProviderErrorKind.RATE_LIMITED, safe, status)
            else -> ProviderError(ProviderErrorKind.HTTP, safe, status)
        }
    }

    /**
     * An empty key is skipped because replacing an empty string in Kotlin inserts "***" between
     * every character. Otherwise each occurrence of the key becomes "***".
     */
    private fun redact(
        text: String,
        apiKey: String,
    ): String = if (apiKey.isEmpty()) text else text.replace(apiKey, "***")

    // Transport failure raised from the OkHttp callback.
    private class NetworkFailure : Exception()

    companion object {
        // Content type sent with every request body.
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
