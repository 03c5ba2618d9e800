/*
 * Turns kept attachment parts back into pending attachments by looking up each part's stored
 * record through the repository, keeping input order.
 */
package app.harp.engine

import app.harp.domain.Part

internal suspend fun editPendingAttachments(
    keptAttachments: List<Part.Attachment>,
    session: ChatSession,
): List<PendingAttachment> {
    val list = mutableListOf<PendingAttachment>()
    for (part in keptAttachments) {
        // Attachments without a stored record are skipped.
        session.env.repository.attachment(part.localFileID)?.let { list.add(PendingAttachment(it)) }
    }
    return list
}
