package app.harp.chat

/**
 * One picked file ready to attach. The upload name and MIME type default to
 * `name` and `mime`; `originalData` is null unless set.
 */
class ChatListPicked(
    val data: ByteArray,
    val name: String,
    val mime: String,
    val uploadName: String = name,
    val uploadMime: String = mime,
    val originalData: ByteArray? = null,
)
