package app.harp.openaicompat

import java.io.InterruptedIOException

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Application interceptors run once per call and network interceptors once per hop, so the origin
 * is recorded before any redirect and checked on every hop.
 */
internal object CompatRedirectGuard {
    /**
     * Adds origin tagging plus in-flight redirect rejection to a freshly built
     * compat client. Call before `build()`.
     */
    fun install(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
        .addInterceptor(TagOrigin)
        .addNetworkInterceptor(RejectUnsafeRedirect)

    /**
     * Tags the *original* request with the origin it targets, once; a request
     * that already carries a tag passes through unchanged.
     */
    private object TagOrigin : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // An existing tag is kept, so a caller-supplied origin wins over the request URL.
            if (request.tag(CompatOrigin::class.java) != null) return chain.proceed(request)
            return chain.proceed(request.newBuilder().tag(CompatOrigin::class.java, CompatOrigin.of(request.url)).build())
        }
    }

    /**
     * Network-side guard. A tagged request whose URL no longer matches the
     * tagged origin (e.g. a redirect to another host) is aborted; untagged
     * requests pass through.
     */
    private object RejectUnsafeRedirect : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val origin = request.tag(CompatOrigin::class.java) ?: return chain.proceed(request)
            // InterruptedIOException is an IOException, so the call fails as an I/O error before
            // this hop is sent.
            if (!origin.matches(request.url)) throw InterruptedIOException("unsafe_redirect")
            return chain.proceed(request)
        }
    }
}
