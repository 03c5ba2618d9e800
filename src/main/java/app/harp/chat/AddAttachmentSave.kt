/*
 * Writes a picked attachment's bytes under the record id, then saves the record.
 */
package app.harp.chat

import app.harp.persistence.AttachmentRecord

internal fun ChatFragment.addAttachmentSave(picked: ChatListPicked, record: AttachmentRecord) {
    engine.env.attachments.write(picked.data, record.id)
    // Original bytes are written only when the pick carries them.
    picked.originalData?.let { engine.env.attachments.writeOriginal(it, record.id) }
    engine.env.repository.save(record)
}
