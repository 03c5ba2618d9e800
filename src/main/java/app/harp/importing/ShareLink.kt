package app.harp.importing

import app.harp.domain.splitSwiftWhitespace
import app.harp.domain.trimSwift

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Extracts and whitelists DeepSeek share-page ids from user-provided text.
 *
 * Only `https://chat.deepseek.com/share/<id>` is accepted. The host is matched
 * exactly on the *parsed* URL (a `contains` check would let a look-alike host
 * through) and the id alphabet is closed so nothing else can be smuggled into
 * the constructed request URL.
 */
object ShareLink {

    /**
     * Return the validated share id inside [text], or null when the input is
     * not a genuine DeepSeek share link.
     */
    fun shareId(text: String): String? {
        val trimmed = text.trimSwift()
        // If the paste bundles a link with surrounding words, pull the token
        // that actually carries the DeepSeek URL out of it first.
        val candidate = trimmed.splitSwiftWhitespace().firstOrNull { "chat.deepseek.com/share/" in it }
            ?: trimmed

        // Parse the raw string, so input that is not valid URI syntax
        // (e.g. an id containing `^`) is rejected rather than encoded.
        var url = parseUri(candidate)
        if (url == null) return null

        // A scheme-less paste such as "chat.deepseek.com/share/abc" parses with no scheme or host.
        // Retry with https; if that fails too, the original fails the scheme check below.
        if (url.scheme == null) {
            val withScheme = parseUri("https://$candidate")
            if (withScheme != null) url = withScheme
        }
        if (url.scheme != "https") return null
        // Locale.ROOT keeps lowercasing independent of the device locale.
        if (url.host?.lowercase(Locale.ROOT) != "chat.deepseek.com") return null

        // Empty segments are dropped, so "/share/abc/" and "//share/abc" both give ["share",
        // "abc"]; any extra segment is rejected.
        val parts = url.path.orEmpty().split('/').filter { it.isNotEmpty() }
        if (parts.size != 2 || parts[0] != "share") return null
        val id = parts[1]
        // Caps the id at 64 characters before it goes into the request URL.
        if (id.isEmpty() || id.length > 64) return null
        // A share id is plausible-identifier shaped, nothing more.
        if (!id.all { it.isLetterOrDigit() || it == '-' || it == '_' }) return null
        return id
    }

    /** Human-facing url of the share page. */
    fun canonicalUrl(id: String): String = "https://chat.deepseek.com/share/$id"

    /** System property that points the share content address at another host. */
    const val CONTENT_URL_PROPERTY = "harp.share.contentUrl"

    /** Endpoint whose response body is the share's conversation JSON. */
    fun contentUrl(id: String): HttpUrl =
        (System.getProperty(CONTENT_URL_PROPERTY) ?: "https://chat.deepseek.com/api/v0/share/content").toHttpUrl().newBuilder()
            .addQueryParameter("share_id", id)
            .build()

    /**
     * Parse that never throws: `null` means "not a URL here" (e.g. a paste
     * with a raw space), so the caller treats it as not-a-link.
     */
    private fun parseUri(text: String): URI? = try {
        URI(text)
    } catch (e: URISyntaxException) {
        null
    }
}
