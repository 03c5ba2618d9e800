/*
 * Inputs to MarkdownDocumentMachine: SetSource supplies markdown and a streaming flag, and Rebuild
 * re-requests the current segments.
 */
package app.harp.rendering.state

sealed interface MarkdownDocumentEvent {
    data class SetSource(
        val markdown: String,
        val streaming: Boolean = false,
    ) : MarkdownDocumentEvent {
        /**
         * Prints only the length, so the markdown text never appears in the string.
         */
        override fun toString(): String = "SetSource(${markdown.length} chars)"
    }

    data object Rebuild : MarkdownDocumentEvent
}
