/*
 * Flattens a commonmark block tree into a list of render blocks by recursive descent, passing list
 * and quote nesting depths down as parameters. visitBlock is the entry point and chooses a block
 * by node type. It recurses through quotes, lists and any other container, and hands code, list
 * items and tables to the private helpers. All blocks are appended in document order to one
 * private list, so a walker accumulates output across every visitBlock call made on it.
 */
package app.harp.rendering.model

import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.ThematicBreak

/**
 * Walks a commonmark block tree into the shared [RenderBlock] list.
 */
internal class BlockWalker {
    private val blockList = mutableListOf<RenderBlock>()
    /**
     * Returns the backing list itself rather than a copy, so blocks added by later visits also
     * appear through it.
     */
    val blocks: List<RenderBlock> get() = blockList

    /**
     * quoteDepth only affects plain paragraphs, which become Quote(quoteDepth) when it is
     * positive; headings keep the Heading kind even inside a quote.
     */
    fun visitBlock(node: Node, listDepth: Int, quoteDepth: Int) {
        when (node) {
            is Paragraph -> blockList += RenderBlock.Paragraph(
                kind = if (quoteDepth > 0) ParagraphKind.Quote(quoteDepth) else ParagraphKind.Body,
                runs = InlineWalker.runs(node),
            )
            is Heading -> blockList += RenderBlock.Paragraph(
                kind = ParagraphKind.Heading(node.level),
                runs = InlineWalker.runs(node),
            )
            is FencedCodeBlock -> addCode(node.info, node.literal)
            is IndentedCodeBlock -> addCode(null, node.literal)
            is BlockQuote -> {
                var child = node.firstChild
                while (child != null) {
                    // Each nested quote adds one level, so a paragraph under two quote markers
                    // gets Quote(2).
                    visitBlock(child, listDepth, quoteDepth + 1)
                    child = child.next
                }
            }
            is BulletList -> {
                var child = node.firstChild
                while (child != null) {
                    if (child is ListItem) visitItem(child, bulletMarker(child), listDepth, quoteDepth)
                    child = child.next
                }
            }
            is OrderedList -> {
                // Numbering starts at the list's start number, or 1 when none is given, and counts
                // only ListItem children; a list starting at 3 yields "3." then "4.".
                var number = node.markerStartNumber ?: 1
                var child = node.firstChild
                while (child != null) {
                    if (child is ListItem) {
                        visitItem(child, "$number.", listDepth, quoteDepth)
                        number++
                    }
                    child = child.next
                }
            }
            is TableBlock -> blockList += readTable(node)
            is ThematicBreak -> blockList += RenderBlock.Rule
            is HtmlBlock -> {
                // Only line breaks are stripped from the ends; other whitespace is kept.
                val literal = node.literal.trim('\n', '\r')
                blockList += RenderBlock.Paragraph(ParagraphKind.Body, listOf(InlineRun(literal)))
            }
            else -> {
                // Any other node, such as the document root, just has its children visited at
                // unchanged depths; a node without children adds nothing.
                var child = node.firstChild
                while (child != null) {
                    visitBlock(child, listDepth, quoteDepth)
                    child = child.next
                }
            }
        }
    }

    private fun addCode(info: String?, literal: String) {
        val language = info?.trim()?.lowercase()
        // Only one trailing newline is removed, so "x\n\n" keeps "x\n".
        val body = if (literal.endsWith("\n")) literal.dropLast(1) else literal
        when {
            language == "mermaid" -> blockList += RenderBlock.Mermaid(body)
            // The language is trimmed and lowercased first, so " Math " also matches. Latex counts
            // as math only when it is under 400 characters and has no \documentclass; otherwise it
            // stays a Code block tagged "latex". An empty info string gives a null language.
            language == "math" ||
                (language == "latex" && body.length < 400 && !body.contains("\\documentclass")) ->
                blockList += RenderBlock.Math(body)
            else -> blockList += RenderBlock.Code(language?.takeIf { it.isNotEmpty() }, body)
        }
    }

    /**
     * Only the first non-marker child gets the bullet; later paragraphs get an empty marker at the
     * same depth, and other children are visited one level deeper. Skipping the task marker leaves
     * first true, so the paragraph after it gets the ☑ or ☐.
     */
    private fun visitItem(item: ListItem, bullet: String, listDepth: Int, quoteDepth: Int) {
        var first = true
        var child = item.firstChild
        while (child != null) {
            if (child is TaskListItemMarker) {
                child = child.next
                continue
            }
            if (child is Paragraph) {
                blockList += RenderBlock.Paragraph(
                    kind = ParagraphKind.ListItem(listDepth, if (first) bullet else ""),
                    runs = InlineWalker.runs(child),
                )
            } else {
                visitBlock(child, listDepth + 1, quoteDepth)
            }
            first = false
            child = child.next
        }
    }

    /**
     * Only the item's first child is checked for a task marker.
     */
    private fun bulletMarker(item: ListItem): String {
        val task = item.firstChild
        return when (task) {
            is TaskListItemMarker -> if (task.isChecked) "☑" else "☐"
            else -> "•"
        }
    }

    private fun readTable(table: TableBlock): RenderBlock.Table {
        var header = emptyList<List<InlineRun>>()
        var rows = mutableListOf<List<List<InlineRun>>>()
        var section = table.firstChild
        while (section != null) {
            when (section) {
                is TableHead -> {
                    var row = section.firstChild
                    while (row != null) {
                        // Each head row replaces the header, so the last one is kept.
                        if (row is TableRow) header = cells(row)
                        row = row.next
                    }
                }
                is TableBody -> {
                    rows = mutableListOf()
                    var row = section.firstChild
                    while (row != null) {
                        if (row is TableRow) rows.add(cells(row))
                        row = row.next
                    }
                }
            }
            section = section.next
        }
        return RenderBlock.Table(header, rows)
    }

    /**
     * Each TableCell becomes one entry holding its inline runs; other children are ignored.
     */
    private fun cells(row: TableRow): List<List<InlineRun>> {
        val result = mutableListOf<List<InlineRun>>()
        var child = row.firstChild
        while (child != null) {
            if (child is TableCell) result += InlineWalker.runs(child)
            child = child.next
        }
        return result
    }
}
