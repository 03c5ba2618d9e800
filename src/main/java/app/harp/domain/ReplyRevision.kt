/*
 * One stored version of a reply, serializable with createdAt written in ISO-8601 form.
 */
package app.harp.domain

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ReplyRevision(
    val id: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant,
    val parts: List<Part>,
) {
    /**
     * Parts without plain text are skipped, and the rest are joined with a blank line between
     * them.
     */
    val text: String
        get() = parts.mapNotNull { it.plainText }.joinToString("\n\n")
}
