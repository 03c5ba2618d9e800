/*
 * Turns markdown source into render segments and tracks them as document state. SetSource parses
 * the text through a shared least-recently-used cache unless streaming, and while streaming it
 * swaps a trailing Mermaid block for a code block. It then emits Apply with the old and new
 * segment lists, and an empty source clears the state to Empty. Rebuild leaves the state untouched
 * and re-emits the current segments. The cache lives in this singleton object and is shared by
 * every caller, so each read and write locks on it.
 */
package app.harp.rendering.state

import app.harp.rendering.model.MarkdownParser
import app.harp.rendering.model.RenderBlock
import app.harp.rendering.model.RenderGrouping
import app.harp.rendering.model.RenderSegment
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object MarkdownDocumentMachine : StateMachine<MarkdownDocumentState, MarkdownDocumentEvent, MarkdownDocumentEffect> {
    /**
     * Sources longer than this are still parsed but never stored in the cache.
     */
    private const val MAX_CACHED_SOURCE_LENGTH = 65_536
    private const val MAX_CACHE_ENTRIES = 96

    // Access-ordered map that evicts the least recently used entry once full.
    private val parseCache = object : LinkedHashMap<String, List<RenderSegment>>(
        MAX_CACHE_ENTRIES,
        0.75f,
        true,
    ) {
        // Checked after each insert; returning true drops the eldest entry, keeping at most 96.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<RenderSegment>>): Boolean =
            size > MAX_CACHE_ENTRIES
    }

    override fun transition(
        state: MarkdownDocumentState,
        event: MarkdownDocumentEvent,
    ): Transition<MarkdownDocumentState, MarkdownDocumentEffect> =
        when (event) {
            is MarkdownDocumentEvent.SetSource -> {
                val current = state as? MarkdownDocumentState.Content
                // Empty markdown is ignored when already Empty; from Content it moves to Empty and
                // emits Apply toward an empty list.
                if (event.markdown.isEmpty()) {
                    if (current == null) {
                        Transition.Ignore
                    } else {
                        Transition.Move(
                            MarkdownDocumentState.Empty,
                            listOf(MarkdownDocumentEffect.Apply(current.segments, emptyList())),
                        )
                    }
                } else if (current?.source == event.markdown && current.streaming == event.streaming) {
                    // Same text and same streaming flag means nothing changes, so no reparse and
                    // no effect.
                    Transition.Ignore
                } else {
                    // From Empty the previous list is empty, so Apply describes adding every
                    // segment.
                    val previous = current?.segments ?: emptyList()
                    // Streaming snapshots skip the cache for both lookup and storage.
                    val segments = stabilizeStreamingTail(
                        parseSegments(event.markdown, cacheable = !event.streaming),
                        streaming = event.streaming,
                    )
                    Transition.Move(
                        MarkdownDocumentState.Content(event.markdown, segments, event.streaming),
                        listOf(MarkdownDocumentEffect.Apply(previous, segments)),
                    )
                }
            }
            MarkdownDocumentEvent.Rebuild -> when (state) {
                // Rebuild never changes state; from Empty it re-emits an empty list.
                MarkdownDocumentState.Empty -> Transition.stay(state, listOf(MarkdownDocumentEffect.Rebuild(emptyList())))
                is MarkdownDocumentState.Content ->
                    Transition.stay(state, listOf(MarkdownDocumentEffect.Rebuild(state.segments)))
            }
        }

    private fun parseSegments(
        markdown: String,
        cacheable: Boolean,
    ): List<RenderSegment> {
        if (cacheable) {
            // The lock covers only the lookup, and parsing runs outside it, so two threads may
            // parse the same text; the later store wins.
            synchronized(parseCache) { parseCache[markdown] }?.let { return it }
        }
        val parsed = RenderGrouping.segments(MarkdownParser.parse(markdown))
        // Non-cacheable or over-long sources, such as 70,000 chars against the 65,536 limit, are
        // returned without being stored.
        if (!cacheable || markdown.length > MAX_CACHED_SOURCE_LENGTH) return parsed
        synchronized(parseCache) { parseCache[markdown] = parsed }
        return parsed
    }

    // While streaming, a trailing Mermaid diagram is shown as a plain code block.
    private fun stabilizeStreamingTail(
        segments: List<RenderSegment>,
        streaming: Boolean,
    ): List<RenderSegment> {
        if (!streaming || segments.isEmpty()) return segments
        // Only a final Block segment holding a Mermaid block is rewritten; any other tail is
        // returned unchanged.
        val tail = segments.last() as? RenderSegment.Block ?: return segments
        val mermaid = tail.block as? RenderBlock.Mermaid ?: return segments
        // Replaces it with a Code block tagged "mermaid" carrying the same source, keeping the
        // earlier segments in order.
        return segments.dropLast(1) + RenderSegment.Block(RenderBlock.Code("mermaid", mermaid.source))
    }
}
