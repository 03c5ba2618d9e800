package app.harp.rendering.model

import app.harp.rendering.RenderLinks
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.HardLineBreak
import org.commonmark.node.HtmlInline
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text

/**
 * Flattens the inline children of a commonmark block into [InlineRun]s. Nested emphasis adds up
 * its styles; adjacent pieces with the same style and target merge into one run.
 *
 * Citations come in two spellings: the `[^N]` markers a reply's text carries, and links under
 * [RenderLinks.citationScheme] (`harp-cite:N`). Both become a run styled citation whose text is N.
 */
internal object InlineWalker {
    private val citationMarker = Regex("""\[\^(\d+)]""")

    fun runs(node: Node): List<InlineRun> = mutableListOf<InlineRun>().also { children(node, InlineStyle.None, null, it) }

    private fun visit(node: Node, style: InlineStyle, url: String?, out: MutableList<InlineRun>) {
        when (node) {
            is Text -> text(node.literal, style, url, out)
            is Code -> add(InlineRun(node.literal, style + InlineStyle.code, url), out)
            is SoftLineBreak -> add(InlineRun(" ", style, url), out)
            is HardLineBreak -> add(InlineRun("\n", style, url), out)
            is HtmlInline -> add(InlineRun(node.literal, style, url), out)
            is Emphasis -> children(node, style + InlineStyle.italic, url, out)
            is StrongEmphasis -> children(node, style + InlineStyle.bold, url, out)
            is Strikethrough -> children(node, style + InlineStyle.strike, url, out)
            is Link -> {
                val index = node.destination.removePrefix("${RenderLinks.citationScheme}:")
                if (index != node.destination && index.toIntOrNull() != null) {
                    out += InlineRun(index, style + InlineStyle.citation)
                } else {
                    children(node, style + InlineStyle.link, node.destination, out)
                }
            }
            // Images and any other inline node show their text content.
            else -> children(node, style, url, out)
        }
    }

    private fun children(node: Node, style: InlineStyle, url: String?, out: MutableList<InlineRun>) {
        var child = node.firstChild
        while (child != null) {
            visit(child, style, url, out)
            child = child.next
        }
    }

    // Splits plain text around `[^N]` citation markers; inside links the markers stay text.
    private fun text(literal: String, style: InlineStyle, url: String?, out: MutableList<InlineRun>) {
        if (url != null) return add(InlineRun(literal, style, url), out)
        var cursor = 0
        for (marker in citationMarker.findAll(literal)) {
            if (marker.range.first > cursor) add(InlineRun(literal.substring(cursor, marker.range.first), style), out)
            out += InlineRun(marker.groupValues[1], style + InlineStyle.citation)
            cursor = marker.range.last + 1
        }
        if (cursor < literal.length) add(InlineRun(literal.substring(cursor), style), out)
    }

    // Citation runs are appended directly, so each chip stays its own run.
    private fun add(run: InlineRun, out: MutableList<InlineRun>) {
        val last = out.lastOrNull()
        if (last != null && last.style == run.style && last.url == run.url) {
            out[out.size - 1] = last.copy(text = last.text + run.text)
        } else {
            out += run
        }
    }
}
