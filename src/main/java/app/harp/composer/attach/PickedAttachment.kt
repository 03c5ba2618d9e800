package app.harp.composer.attach

/** An attachment chosen from the picker: its bytes plus its file name and MIME type. */
class PickedAttachment(
    val data: ByteArray,
    val name: String,
    val mime: String,
)
