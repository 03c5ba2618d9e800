/*
 * Holds summary text for a conversation and boundary; createdAt defaults to construction time.
 */
package app.harp.domain

import java.time.Instant

data class ContextSummary(
    val boundaryID: String,
    val conversationID: String,
    val text: String,
    val createdAt: Instant = Instant.now()
)
