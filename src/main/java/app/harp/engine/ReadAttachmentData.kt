/*
 * Loads an attachment's bytes from the session's attachment store by record id, throwing a
 * PROTOCOL ProviderError tagged attachment_missing when nothing comes back.
 */
package app.harp.engine

import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind

suspend fun readAttachmentData(
    session: ChatSession,
    attachment: PendingAttachment,
): ByteArray = session.env.attachments.read(
    attachment.record.id,
) ?: throw ProviderError(ProviderErrorKind.PROTOCOL, "attachment_missing")
