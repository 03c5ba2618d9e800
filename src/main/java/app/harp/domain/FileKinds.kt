package app.harp.domain

/**
 * Classifies uploads by MIME type, trusting the file extension only when the MIME is missing or
 * generic.
 */
object FileKinds {
    private val VISION_IMAGE_MIME = setOf("image/jpeg", "image/jpg", "image/png", "image/gif", "image/webp")
    private val OCR_IMAGE_MIME = setOf("image/bmp", "image/tiff")
    private val VISION_IMAGE_EXT = setOf("jpg", "jpeg", "png", "gif", "webp")
    private val OCR_IMAGE_EXT = setOf("bmp", "tif", "tiff")

    fun isVisionImage(mime: String, fileName: String): Boolean =
        normalizedMime(mime) in VISION_IMAGE_MIME || (unreliableMime(mime) && extension(fileName) in VISION_IMAGE_EXT)

    fun isOcrImage(mime: String, fileName: String): Boolean =
        normalizedMime(mime) in OCR_IMAGE_MIME || (unreliableMime(mime) && extension(fileName) in OCR_IMAGE_EXT)

    /**
     * "Scan.TIFF" gives "tiff", "a.tar.gz" gives "gz", and a name without a dot gives "".
     */
    fun extension(fileName: String): String = fileName.substringAfterLast('.', "").lowercase()

    // A MIME type may carry parameters (e.g. "image/png; charset=binary"); compare only the type.
    private fun normalizedMime(mime: String): String = mime.substringBefore(';').trim().lowercase()

    // Only a missing MIME (or the generic binary fallback) permits the extension fallback;
    // a real but non-image type (e.g. a PNG-extension file sending application/pdf) is not
    // treated as an image.
    private fun unreliableMime(mime: String): Boolean = normalizedMime(mime).let { it.isEmpty() || it == "application/octet-stream" }
}
