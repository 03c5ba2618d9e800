package app.harp.chat.cells

import app.harp.domain.SearchResult

/**
 * Where a tapped sources cluster goes: straight to a link, or to a panel listing the results.
 */
public sealed interface SourcesDestination {
    /** Open the link directly. */
    public data class DirectOpen(val url: String) : SourcesDestination

    /** A sheet listing the results, with the highlighted URL if any. */
    public data class Panel(val results: List<SearchResult>, val highlightURL: String?) : SourcesDestination
}
