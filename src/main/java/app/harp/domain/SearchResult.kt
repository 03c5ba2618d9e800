/*
 * Serializable search hit whose snippet and siteName default to null when absent.
 */
package app.harp.domain

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val url: String,
    val title: String,
    val snippet: String? = null,
    val siteName: String? = null,
)
