package app.harp.persistence

import app.harp.domain.FileKinds
import java.time.Instant
import java.util.UUID

data class AttachmentRecord(
    val id: String = UUID.randomUUID().toString(),
    /** User-facing file name retained across provider-compatible upload transformations. */
    val name: String,
    val mime: String,
    val byteCount: Int,
    val providerFileIDs: Map<String, String> = emptyMap(),
    val createdAt: Instant = Instant.ofEpochMilli(System.currentTimeMillis()),
    /** File name for the provider-compatible derivative actually uploaded. */
    val uploadName: String? = null,
    /** MIME for the provider-compatible derivative actually uploaded. */
    val uploadMime: String? = null,
) {
    /**
     * Matches any "image/" MIME, e.g. "image/png", regardless of name.
     */
    val isImage: Boolean get() = mime.startsWith("image/")
    val isVisionImage: Boolean get() = FileKinds.isVisionImage(mime, name)
    /**
     * With no uploaded derivative, these fall back to the user-facing name and MIME.
     */
    val actualUploadName: String get() = uploadName ?: name
    val actualUploadMime: String get() = uploadMime ?: mime
}
