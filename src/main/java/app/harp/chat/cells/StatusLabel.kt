package app.harp.chat.cells

/**
 * Stage labels shown while a chat turn is in progress.
 */
sealed interface StatusLabel {
    /**
     * Sealed, so every `when` over these stages must cover all four.
     */
    data object WaitingFirstToken : StatusLabel

    data object ReadingLink : StatusLabel

    data object Searching : StatusLabel

    data object CompactingContext : StatusLabel
}
