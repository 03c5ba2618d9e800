package app.harp.importing

/**
 * A read-only view over a parsed share: title, rounds and first question.
 */
data class SharePreview(val imported: ImportedConversation) {

    /**
     * Each read goes to the wrapped import; nothing is copied or cached here.
     */
    val rounds: Int get() = imported.rounds

    val title: String get() = imported.conversation.title

    val firstQuestion: String get() = imported.firstQuestion
}
