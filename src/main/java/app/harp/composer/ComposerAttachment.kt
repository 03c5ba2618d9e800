/*
 * Describes one pending attachment; `isImage` holds for any MIME type starting with `image/`, such
 * as `image/png`.
 */
package app.harp.composer

import android.net.Uri

/** One pending composer attachment. */
data class ComposerAttachment(
    val localFileID: String,
    val name: String,
    val mime: String,
    val previewUri: Uri? = null,
) {
    val isImage: Boolean get() = mime.startsWith("image/")
}
