package app.harp.rendering.model

import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.parser.Parser

/**
 * Markdown source to [RenderBlock]s: inline math is shielded from the parser by
 * [MathSyntax.protect], the text is parsed with GFM tables, strikethrough, autolinks and task-list
 * items, [BlockWalker] turns the tree into blocks, and each block gets its formulas back.
 */
internal object MarkdownParser {
    // A commonmark Parser holds no state between parse calls, so one instance serves every thread.
    private val parser: Parser = Parser.builder()
        .extensions(
            listOf(
                TablesExtension.create(),
                StrikethroughExtension.create(),
                AutolinkExtension.create(),
                TaskListItemsExtension.create(),
            ),
        )
        .build()

    fun parse(markdown: String): List<RenderBlock> {
        val protected = MathSyntax.protect(markdown)
        val walker = BlockWalker()
        walker.visitBlock(parser.parse(protected.text), 0, 0)
        return walker.blocks.map(protected::restore)
    }
}
