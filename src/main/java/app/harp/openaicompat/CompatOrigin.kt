package app.harp.openaicompat

import okhttp3.HttpUrl

/**
 * Captured origin identity (scheme + host + port).
 */
internal data class CompatOrigin(val scheme: String, val host: String, val port: Int) {
    /** Whether [url] has exactly this scheme, host, and port. */
    fun matches(url: HttpUrl): Boolean =
        url.scheme == scheme && url.host == host && url.port == port

    companion object {
        fun of(url: HttpUrl): CompatOrigin = CompatOrigin(url.scheme, url.host, url.port)
    }
}
