package app.harp.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One node in the message tree.
 * Linked via [selectedChildID] to the active child.
 * Provider artifacts carry their own version history; [artifact] reads only the current one.
 */
@Serializable
data class MessageNode(
    val id: String = UUID.randomUUID().toString(),
    val conversationID: String,
    val parentID: String? = null,
    val selectedChildID: String? = null,
    val role: Role,
    val status: MessageStatus = MessageStatus.FINISHED,
    val provenance: Provenance,
    val parts: List<Part>,
    /**
     * Provider-opaque artifacts (encoded by [ProviderArtifactHistory]), keyed by provider.
     * Per-provider history records prior versions; current is the latest.
     */
    @Serializable(with = ProviderArtifactsSerializer::class)
    val providerArtifacts: Map<String, ByteArray> = emptyMap(),
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Instant.now(),
    /** Record of an earlier reply this node replaced, if any. `null` for ordinary messages. */
    val replyHistory: ReplyHistory? = null,
) {
    /** All plain-text content of the parts, joined by blank lines. */
    val text: String get() = parts.mapNotNull { it.plainText }.joinToString(separator = "\n\n")

    /** Whether this message was imported, as recorded in its [provenance]. */
    val isImported: Boolean get() = provenance.isImported

    /**
     * This message's plaintext for the model's context — [text] with inline citation markers
     * (`[^1]`, `[^2]`, …) stripped. The stored `text` keeps the marks unchanged.
     */
    val contextText: String
        get() = CITATION_MARKER.replace(text, "")

    /** The currently-active opaque artifact for [provider], or null. */
    fun artifact(provider: ProviderID): ByteArray? = providerArtifacts[provider.rawValue]?.let { ProviderArtifactHistory.decode(it).current }

    // Equality compares ByteArray artifact values by content rather than by identity.
    override fun equals(other: Any?): Boolean =
        other is MessageNode &&
            id == other.id &&
            conversationID == other.conversationID &&
            parentID == other.parentID &&
            selectedChildID == other.selectedChildID &&
            role == other.role &&
            status == other.status &&
            provenance == other.provenance &&
            parts == other.parts &&
            providerArtifacts.keys == other.providerArtifacts.keys &&
            providerArtifacts.all { (k, v) -> other.providerArtifacts[k]?.contentEquals(v) == true } &&
            createdAt == other.createdAt &&
            replyHistory == other.replyHistory

    /**
     * Hand-written because the data-class default would hash the ByteArray artifacts by identity,
     * breaking the contract with equals. Nodes that are equal by content must hash alike.
     */
    override fun hashCode(): Int {
        // Folds in exactly the fields equals compares, with the usual 31 multiplier. A field added
        // to one of the two must be added to the other.
        var h = id.hashCode()
        h = 31 * h + conversationID.hashCode()
        h = 31 * h + (parentID?.hashCode() ?: 0)
        h = 31 * h + (selectedChildID?.hashCode() ?: 0)
        h = 31 * h + role.hashCode()
        h = 31 * h + status.hashCode()
        h = 31 * h + provenance.hashCode()
        h = 31 * h + parts.hashCode()
        // Order-independent sum over entries, hashing array contents.
        var artifactsHash = 0
        for ((k, v) in providerArtifacts) {
            // Int overflow wraps here, and wrapping addition still does not depend on order, so
            // two equal maps iterated differently give the same sum.
            artifactsHash += 31 * k.hashCode() + v.contentHashCode()
        }
        h = 31 * h + artifactsHash
        h = 31 * h + createdAt.hashCode()
        h = 31 * h + (replyHistory?.hashCode() ?: 0)
        return h
    }

    /**
     * Stripping leaves the surrounding whitespace, so "a [^1] b" becomes "a  b". Markers without
     * digits, such as "[^a]", are kept.
     */
    companion object {
        // Inline citation markers such as `[^1]` or `[^12]`.
        private val CITATION_MARKER = Regex("""\[\^\d+]""")
    }
}
