package app.harp.engine

import app.harp.persistence.AttachmentRecord

/** A pending attachment, wrapping its record. */
data class PendingAttachment(val record: AttachmentRecord)
