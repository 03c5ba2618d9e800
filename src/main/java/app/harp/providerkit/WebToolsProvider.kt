/*
 * Suspending contract to fetch one page or search the web, given an API key.
 */
package app.harp.providerkit

import app.harp.domain.SearchResult

interface WebToolsProvider {
    suspend fun fetch(url: String, apiKey: String): Grounding.Page
    suspend fun search(query: String, apiKey: String): List<SearchResult>
}
