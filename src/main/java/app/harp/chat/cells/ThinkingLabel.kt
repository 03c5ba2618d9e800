package app.harp.chat.cells

/**
 * Labelled thinking row. [Thought] carries a past seconds count.
 */
sealed interface ThinkingLabel {
    /**
     * Data class, so Thought values with equal seconds compare equal.
     */
    data class Thought(val seconds: Int) : ThinkingLabel
    data object Now : ThinkingLabel
    data object NoTime : ThinkingLabel
}
