package app.harp.chat.cells

import app.harp.domain.SearchResult

/**
 * Payload handed to [SourcesSheet] via the id-keyed registry.
 */
internal data class SourcesPayload(
    /** The ordered search results shown in the sheet. */
    val results: List<SearchResult>,
    /** The URL the sheet should scroll to and highlight (the tapped source), or null. */
    val highlightURL: String?,
)
