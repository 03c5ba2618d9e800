package app.harp.chat.cells

import app.harp.domain.SearchResult

/**
 * Small in-memory registry that hands sheet payloads (text, sources) to a [HarpSheetFragment]
 * across the `FragmentManager` boundary: this mints a key, the sheet resolves the key and tears
 * the entry down when it is removed.
 *
 * No on-disk persistence — if the entry is gone, the sheet sees a `null` payload and dismisses
 * itself.
 */
public object SheetPayloads {

    private val texts: MutableMap<String, String> = HashMap()
    private val sourcesById: MutableMap<String, SourcesPayload> = HashMap()
    /**
     * Shared by both maps and only ever incremented, so within a process a key names one entry in
     * one map.
     */
    private var nextId: Long = 0L

    public fun putText(text: String): String {
        val key = nextKey()
        texts[key] = text
        return key
    }

    public fun text(id: String): String? = texts[id]

    public fun putSources(results: List<SearchResult>, highlightURL: String?): String {
        val key = nextKey()
        sourcesById[key] = SourcesPayload(results, highlightURL)
        return key
    }

    internal fun sources(id: String): SourcesPayload? = sourcesById[id]

    /**
     * A key lives in only one map; removing it from both means the caller need not know which.
     */
    public fun remove(id: String) {
        texts.remove(id)
        sourcesById.remove(id)
    }

    private fun nextKey(): String = "sheet_${nextId++}"
}
