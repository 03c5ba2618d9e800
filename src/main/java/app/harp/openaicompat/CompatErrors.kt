package app.harp.openaicompat

import app.harp.domain.bool
import app.harp.domain.get
import app.harp.domain.parseJson
import app.harp.domain.string
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind

import kotlinx.serialization.SerializationException

/**
 * Maps HTTP failures onto [ProviderError], with the detail a user can act on and the credential
 * removed from the message.
 *
 * The server's own message is the most useful signal (it tells you *why*: bad model, missing arg,
 * auth, context length, …), so it is surfaced after removing the secret. The few statuses that map to a
 * dedicated [ProviderErrorKind] keep a typed kind; the rest are [ProviderErrorKind.HTTP] carrying the
 * real reason.
 */
internal object CompatErrors {
    /**
     * Service codes must be 1-64 uppercase letters or underscores; anything else is dropped.
     */
    private val SERVICE_CODE = Regex("[A-Z_]{1,64}")

    /**
     * A failed HTTP call. [traceId] is the response's trace id when it is present, so a user can quote
     * it to support to find the exact request server-side. When the body is a DashScope envelope AND its
     * `traceId` matches [traceId], [ProviderError.serviceCode] keeps its code.
     */
    fun http(status: Int, body: String, secret: String, traceId: String? = null): ProviderError {
        val serverMessage = CompatHttp.serverMessage(body, secret)
        // With no usable server message, the text is just the status, e.g. "HTTP 503".
        val message = serverMessage ?: "HTTP $status"
        val kind =
            when (status) {
                401, 403 -> ProviderErrorKind.UNAUTHORIZED
                402 -> ProviderErrorKind.INSUFFICIENT_BALANCE
                429 -> ProviderErrorKind.RATE_LIMITED
                else -> ProviderErrorKind.HTTP
            }
        val serviceCode =
            if (traceId != null) {
                try {
                    val envelope = parseJson(body)
                    val ok = envelope["ok"]
                    val bodyTraceId = envelope["traceId"]?.string
                    // The code is kept only when ok is present and false and the body's traceId
                    // equals the response's, which ties the code to this exact request.
                    if (ok != null && ok.bool == false && bodyTraceId == traceId) {
                        envelope["error"]?.get("code")?.string?.takeIf { it.matches(SERVICE_CODE) }
                    } else {
                        null
                    }
                } catch (e: SerializationException) {
                    null
                }
            } else {
                null
            }
        return ProviderError(kind, message, status, serviceCode, traceId)
    }

    /**
     * Strips the credential from a runtime-produced error, leaving its kind, status, service code and
     * trace id intact.
     */
    fun redactError(
        error: ProviderError,
        secret: String,
    ): ProviderError {
        val redacted = CompatHttp.redact(error.message, secret)
        // When there is nothing to redact, the same instance is returned.
        if (redacted == error.message) return error
        return ProviderError(error.kind, redacted, error.status, error.serviceCode, error.traceId)
    }

    /**
     * A provider stream error (an `error` SSE event). Surfaced rather than swallowed: a stream that
     * cannot produce an answer must say why, not return an empty completion that is indistinguishable
     * from the model choosing to stay silent.
     */
    fun stream(message: String?): ProviderError = ProviderError(
        ProviderErrorKind.STREAM,
        message?.takeIf { it.isNotBlank() } ?: "stream_error",
    )

    /** A connectivity-check failure message: the server detail when present, else the body. */
    fun httpFailureMessage(
        status: Int,
        body: String,
        secret: String,
    ): String {
        val detail = CompatHttp.serverMessage(body, secret) ?: body
        // Redaction runs again because the fallback is the raw body. It runs before truncation, so
        // a cut cannot leave part of the secret unmatched. A blank result becomes "request
        // failed".
        val safe = CompatHttp.redact(detail, secret).take(200).trim()
        return "HTTP $status: ${safe.ifEmpty { "request failed" }}"
    }
}
