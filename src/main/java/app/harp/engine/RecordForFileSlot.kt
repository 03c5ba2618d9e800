/*
 * Records the uploaded file's ID under a provider slot on the attachment's record, saves it and
 * returns it.
 */
package app.harp.engine

import app.harp.persistence.AttachmentRecord
import app.harp.providerkit.UploadedFile

suspend fun recordForFileSlot(
    session: ChatSession,
    attachment: PendingAttachment,
    fileSlot: String,
    uploaded: UploadedFile,
): AttachmentRecord {
    // Starting from the stored record keeps slot IDs saved earlier; the pending copy is used only
    // if none is stored.
    val record = session.env.repository.attachment(attachment.record.id) ?: attachment.record
    // Adding the pair replaces an existing ID for that slot, so {a→1} becomes {a→2}.
    val updated = record.copy(providerFileIDs = record.providerFileIDs + (fileSlot to uploaded.id))
    session.env.repository.save(updated)
    return updated
}
