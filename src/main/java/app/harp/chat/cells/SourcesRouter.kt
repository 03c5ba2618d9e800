package app.harp.chat.cells

import app.harp.chat.MessageRow
import app.harp.domain.Citation
import app.harp.domain.SearchResult
import java.net.URI
import java.net.URISyntaxException

/**
 * Decides where tapping a source goes: straight to its URL, or to the sources sheet.
 */
internal object SourcesRouter {
    /**
     * **Direct open** (`DirectOpen`) when the highlighted citation has a URL that parses and there
     * is at most one result. **Sources sheet** (`Panel`) otherwise.
     */
    fun destination(
        searchResults: List<SearchResult>,
        citations: List<Citation>,
        highlightIndex: Int?,
    ): SourcesDestination {
        // With no search results, synthesize the sheet rows from the citations.
        val results =
            searchResults.ifEmpty {
                // Synthesized rows carry only the citation's url and title.
                citations.map { SearchResult(url = it.url, title = it.title) }
            }
        // highlightIndex is compared with Citation.index, not list position. No match, or a null
        // index, gives a null highlight and therefore the sheet.
        val highlightURL = highlightIndex?.let { index -> citations.firstOrNull { it.index == index }?.url }
        // Only reached with a matched citation URL. Both sources of rows count here, so one
        // synthesized citation row still allows a direct open, while two rows go to the sheet.
        if (highlightURL != null && results.size <= 1 && urlParses(highlightURL)) {
            return SourcesDestination.DirectOpen(highlightURL)
        }
        return SourcesDestination.Panel(results = results, highlightURL = highlightURL)
    }

    /** True when [url] is non-empty and parses as a URI — only then is it a direct-open target. */
    private fun urlParses(url: String): Boolean =
        if (url.isEmpty()) {
            // URI accepts an empty string without throwing, so empty input is rejected before
            // parsing.
            false
        } else {
            try {
                // URI's constructor rejects spaces and other invalid characters.
                URI(url)
                true
            } catch (_: URISyntaxException) {
                false
            }
        }

    /** Decide the destination directly from an assistant row. */
    fun destination(row: MessageRow.Assistant, highlightIndex: Int?): SourcesDestination =
        destination(
            searchResults = row.searchResults,
            citations = row.citations,
            highlightIndex = highlightIndex,
        )
}
