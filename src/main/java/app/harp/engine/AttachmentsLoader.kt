package app.harp.engine

import app.harp.domain.MessageNode
import app.harp.domain.Part

/** Resolves the node's attachment parts into pending attachments; parts without a stored record are skipped. */
internal class AttachmentsLoader(
    private val node: MessageNode,
    private val session: ChatSession,
) {
    /**
     * Empty file IDs are dropped before lookup, and parts the repository cannot resolve are
     * dropped too.
     */
    suspend operator fun invoke(): List<PendingAttachment> =
        node.parts.filterIsInstance<Part.Attachment>()
            .filter { it.localFileID.isNotEmpty() }
            .mapNotNull { session.env.repository.attachment(it.localFileID) }
            .map { PendingAttachment(it) }
}
