/*
 * Holds a reply's reasoning text and display state; durationSeconds may be null.
 */
package app.harp.chat

data class ThinkingBlock(
    val text: String,
    val durationSeconds: Double?,
    val expanded: Boolean,
    val isThinkingNow: Boolean,
)
