/*
 * Serializable value pairing a numbered source index with its URL and title.
 */
package app.harp.domain

import kotlinx.serialization.Serializable

@Serializable
data class Citation(val index: Int, val url: String, val title: String)
