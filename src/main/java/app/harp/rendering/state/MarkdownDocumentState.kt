/*
 * Document state for MarkdownDocumentMachine: Empty, or Content holding the source, its parsed
 * segments and whether it came from streaming.
 */
package app.harp.rendering.state

import app.harp.rendering.model.RenderSegment

sealed interface MarkdownDocumentState {
    data object Empty : MarkdownDocumentState
    data class Content(
        val source: String,
        val segments: List<RenderSegment>,
        val streaming: Boolean = false,
    ) : MarkdownDocumentState {
        /**
         * Reports only sizes, not the source text.
         */
        override fun toString(): String = "Content(source=${source.length} chars, segments=${segments.size})"
    }
}
