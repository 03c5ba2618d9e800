package app.harp.providerkit

import app.harp.domain.SearchResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Web content used as grounding: either a fetched page or the results of a search.
 */
@Serializable
sealed interface Grounding {
    /**
     * Each SerialName is the serialized type tag, so renaming it stops previously encoded values
     * from decoding.
     */
    @Serializable
    @SerialName("page")
    data class Page(val url: String, val title: String?, val content: String) : Grounding

    @Serializable
    @SerialName("searchResults")
    data class SearchResults(val query: String, val results: List<SearchResult>) : Grounding
}
