package app.harp.openaicompat

import app.harp.domain.get
import app.harp.domain.string
import app.harp.domain.parseJson
import app.harp.providerkit.AuthHeaderType
import app.harp.providerkit.ProviderConnection
import java.time.Duration
import kotlinx.serialization.SerializationException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shared HTTP plumbing for the compatible provider family: the client, endpoint building,
 * auth-header resolution, and secret redaction.
 */
internal object CompatHttp {
    /**
     * Build the redirect-guarded client with fixed timeouts used for compatible requests.
     */
    fun defaultClient(): OkHttpClient = CompatRedirectGuard.install(
        OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(30))
            .readTimeout(Duration.ofSeconds(60))
            .writeTimeout(Duration.ofSeconds(60)),
    ).build()

    /**
     * Build `base + path` via the HttpUrl builder and append any extra query parameters.
     * Throws [IllegalArgumentException] when the base URL is unusable.
     */
    fun chatUrl(connection: ProviderConnection, path: String): HttpUrl =
        (baseUrl(connection) ?: throw IllegalArgumentException("invalid_base_url"))
            .newBuilder()
            .addPathSegments(path)
            .withQuery(connection.queryParams)
            .build()

    /**
     * Ordered model-discovery endpoints: the base itself when it already ends at `/models`,
     * otherwise the base with `models` appended; duplicates are dropped.
     */
    fun modelEndpoints(connection: ProviderConnection): List<HttpUrl> {
        val base = baseUrl(connection) ?: return emptyList()
        val path = base.encodedPath.trimEnd(*charArrayOf())
        return when {
            path.endsWith("/models") -> listOf(base)
            path.endsWith("") -> listOf(base.newBuilder().addPathSegment("models").build())
            else -> listOf(
                base.newBuilder().addPathSegments("v1/models").build(),
                base.newBuilder().addPathSegment("models").build(),
            )
        }.map { it.newBuilder().withQuery(connection.queryParams).build() }.distinctBy(HttpUrl::toString)
    }

    /** Parse the base URL string into an HTTP(S) URL, or null when blank, malformed, or of another scheme. */
    private fun baseUrl(connection: ProviderConnection): HttpUrl? {
        val raw = connection.baseUrl.trim()
        if (raw.isEmpty()) return null
        val parsed = raw.toHttpUrlOrNull() ?: return null
        if (parsed.scheme != "http" && parsed.scheme != "https") return null
        val path = parsed.encodedPath
        return if (path.length > 1 && path.endsWith('/')) {
            parsed.newBuilder().encodedPath(path.trimEnd(*charArrayOf())).build()
        } else {
            parsed
        }
    }

    private fun HttpUrl.Builder.withQuery(params: Map<String, String>): HttpUrl.Builder = apply {
        for ((name, value) in params) {
            addQueryParameter(name, value)
        }
    }

    fun authorize(
        request: Request.Builder,
        header: AuthHeaderType,
        apiKey: String,
    ): Request.Builder = when (header) {
        AuthHeaderType.BEARER -> request.header("Authorization", "Bearer $apiKey")
        AuthHeaderType.X_API_KEY -> request.header("x-api-key", apiKey)
        AuthHeaderType.API_KEY -> request.header("api-key", apiKey)
        AuthHeaderType.AUTO -> error("AUTO must be resolved before sending")
    }

    /** Replace every occurrence of [secret] with a mask so it cannot appear in user-visible text. */
    fun redact(text: String, secret: String): String =
        if (secret.isEmpty()) text else text.replace(secret, "***")

    /**
     * Extract `error.message`, `message`, or `error` from a JSON error body, redacted; null when
     * the body is not JSON or the message is blank.
     */
    fun serverMessage(body: String, secret: String): String? {
        val message = try {
            val json = parseJson(body)
            json["error"]?.get("message")?.string ?: json["message"]?.string ?: json["error"]?.string
        } catch (e: SerializationException) {
            null
        }
        return message?.takeIf { it.isNotBlank() }?.let { redact(it, secret) }
    }
}
