package app.harp.chat

// One file attached to (or referenced by) a message.
data class MessageAttachment(
    val localFileID: String,
    val name: String,
    val mime: String,
) {
    /**
     * Prefix match covers every image subtype. It is case-sensitive.
     */
    val isImage: Boolean get() = mime.startsWith("image/")
}
