package app.harp.importing

/** Outcome of fetching a share: the parsed conversation, or why it failed. */
sealed interface ImportResult {
    data class Success(val conversation: ImportedConversation) : ImportResult

    data class Failure(val error: ImportError) : ImportResult
}
