/*
 * Effects from MarkdownDocumentMachine. Apply pairs the previous and new segment lists, and
 * Rebuild resends the current list.
 */
package app.harp.rendering.state

import app.harp.rendering.model.RenderSegment

sealed interface MarkdownDocumentEffect {
    data class Apply(
        val previous: List<RenderSegment>,
        val next: List<RenderSegment>,
    ) : MarkdownDocumentEffect

    data class Rebuild(val segments: List<RenderSegment>) : MarkdownDocumentEffect
}
