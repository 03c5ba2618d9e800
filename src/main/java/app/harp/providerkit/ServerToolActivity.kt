package app.harp.providerkit

import app.harp.domain.SearchResult

/** Activity from a provider's *server-side* tools. */
sealed interface ServerToolActivity {
    /** A web search is running with these (possibly partial) queries. */
    data class Searching(val queries: List<String>) : ServerToolActivity

    /** A search finished with these results. */
    data class SearchResults(val results: List<SearchResult>) : ServerToolActivity

    /** A page retrieval is starting. */
    data class OpeningPage(val url: String) : ServerToolActivity

    /** A page is being read. */
    data class ReadingLink(val url: String) : ServerToolActivity

    /** A page finished an open or read. */
    data class ReadLinkDone(val url: String, val title: String?) : ServerToolActivity

    /** A server-side tool failed with this message. */
    data class Failed(val message: String) : ServerToolActivity
}
