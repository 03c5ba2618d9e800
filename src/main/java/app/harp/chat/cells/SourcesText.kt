package app.harp.chat.cells

import app.harp.domain.SearchResult
import java.net.URI
import java.net.URISyntaxException

/**
 * The display-string rules for a [SearchResult] source row.
 */
internal object SourcesText {
    /** The host of a source URL, used as the row's secondary label when the site name is absent. */
    fun host(url: String): String =
        try {
            // host is null for URIs without an authority, such as "mailto:" links, and then the
            // whole string is shown.
            URI(url).host ?: url
        } catch (_: URISyntaxException) {
            url
        }

    /** The secondary line a source row renders: `siteName · snippet`, falling back to the host. */
    fun secondaryLine(result: SearchResult): String =
        listOfNotNull(result.siteName ?: host(result.url), result.snippet)
            .joinToString(" · ")
}
