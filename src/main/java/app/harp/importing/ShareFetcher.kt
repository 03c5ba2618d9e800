/*
 * Downloads a share's conversation JSON on the IO dispatcher and returns every expected outcome as
 * an ImportResult. ShareLink builds the request from the id, and its canonical page URL is sent as
 * Referer and passed with the body bytes to DeepSeekHistoryParser. A 404 becomes NotFound, other
 * failing codes and IOExceptions become Network errors, and any ImportError thrown inside the call
 * is returned as a Failure.
 */
package app.harp.importing

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches a DeepSeek share page over a plain client with its own timeouts.
 */
class ShareFetcher(private val client: OkHttpClient = DEFAULT_CLIENT) {

    /**
     * Fetch and parse the share with [shareID]. Never throws for expected
     * failures — they come back as [ImportResult.Failure].
     */
    suspend fun fetch(shareID: String): ImportResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ShareLink.contentUrl(shareID))
            .header("Accept", "application/json")
            .header("Referer", ShareLink.canonicalUrl(shareID))
            .build()
        try {
            // use closes the response even when parsing throws.
            client.newCall(request).execute().use { response ->
                when {
                    // Checked before isSuccessful so a missing share gets its own error instead of
                    // "HTTP 404".
                    response.code == 404 -> ImportResult.Failure(ImportError.NotFound)
                    !response.isSuccessful ->
                        ImportResult.Failure(ImportError.Network("HTTP ${response.code}"))
                    else -> {
                        val body = response.body.bytes()
                        val parsed = DeepSeekHistoryParser.parseShare(
                            body, ShareLink.canonicalUrl(shareID),
                        )
                        ImportResult.Success(parsed)
                    }
                }
            }
        } catch (e: ImportError) {
            ImportResult.Failure(e)
        } catch (e: IOException) {
            // The message can be null, so the exception's class name is used instead.
            ImportResult.Failure(ImportError.Network(e.message ?: e.javaClass.simpleName))
        }
    }

    companion object {
        /**
         * Shared by every instance built without a client; callTimeout caps the whole call, body
         * read included, at 20 seconds.
         */
        private val DEFAULT_CLIENT: OkHttpClient = OkHttpClient.Builder()
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
