/*
 * Writes photo bytes under the record id, then persists the record itself.
 */
package app.harp.chat

import app.harp.persistence.AttachmentRecord

internal fun ChatFragment.saveRecentPhoto(data: ByteArray, record: AttachmentRecord) {
    engine.env.attachments.write(data, record.id)
    engine.env.repository.save(record)
}
