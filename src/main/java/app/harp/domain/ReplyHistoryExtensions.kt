/*
 * Gives a MessageNode a list of reply revisions and per-provider artifacts for each revision. The
 * revision list comes from replyHistory, or is a single revision made from the node's own id,
 * createdAt and parts. providerArtifacts is keyed by provider.rawValue. It holds raw bytes until a
 * reply history exists, and an encoded ProviderArtifactHistory after that.
 */
package app.harp.domain

val MessageNode.replyVersions: List<ReplyRevision>
    get() = replyHistory?.versions
        ?: listOf(ReplyRevision(originalReplyRevisionID, createdAt, parts))

val MessageNode.originalReplyRevisionID: String
    get() = "$id:original"

val MessageNode.selectedReplyRevisionID: String
    get() = replyHistory?.selectedID ?: originalReplyRevisionID

fun MessageNode.withCurrentArtifact(provider: DeliveryProvider, data: ByteArray): MessageNode {
    // With a history, only current is replaced and any per-revision versions already stored are
    // kept. A provider with no entry starts from an empty history.
    val stored = if (replyHistory == null) data else {
        (providerArtifacts[provider.rawValue]
            ?.let { ProviderArtifactHistory.decode(it) }
            ?: ProviderArtifactHistory(current = null))
            .copy(current = data)
            .encoded()
    }
    return copy(providerArtifacts = providerArtifacts + (provider.rawValue to stored))
}

// Stores each provider's current artifact under the selected reply revision, unless one is already recorded.
fun MessageNode.recordingSelectedReplyArtifacts(): MessageNode {
    // Without a history the map values are raw bytes, so they are not decoded here.
    if (replyHistory == null) return this
    val updated = providerArtifacts.mapValues { (_, encoded) ->
        val history = ProviderArtifactHistory.decode(encoded)
        val current = history.current
        // A snapshot already stored for the selected revision is never overwritten, and a null
        // current adds nothing.
        val versions = if (current == null || selectedReplyRevisionID in history.versions) {
            history.versions
        } else {
            history.versions + (selectedReplyRevisionID to current)
        }
        history.copy(versions = versions).encoded()
    }
    return copy(providerArtifacts = updated)
}
