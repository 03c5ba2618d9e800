package app.harp.rendering

import app.harp.rendering.model.InlineRun
import app.harp.rendering.model.InlineStyle
import app.harp.rendering.model.MarkdownParser
import app.harp.rendering.model.ParagraphKind
import app.harp.rendering.model.RenderBlock
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    private fun paragraph(kind: ParagraphKind, vararg runs: InlineRun) = RenderBlock.Paragraph(kind, runs.toList())

    @Test
    fun blocksComeOutInOrder() {
        val blocks = MarkdownParser.parse(
            """
            # Title
            ## Part

            - one
            - two

            3. three
            4. four

            - [x] done
            - [ ] open

            | Name | Value |
            |------|-------|
            | a | **1** |
            | b | 2 |

            ```Kotlin
            val x = 1
            ```

            ```math
            \int_0^1 x\,dx
            ```
            """.trimIndent(),
        )
        assertEquals(
            listOf(
                paragraph(ParagraphKind.Heading(1), InlineRun("Title")),
                paragraph(ParagraphKind.Heading(2), InlineRun("Part")),
                paragraph(ParagraphKind.ListItem(0, "•"), InlineRun("one")),
                paragraph(ParagraphKind.ListItem(0, "•"), InlineRun("two")),
                paragraph(ParagraphKind.ListItem(0, "3."), InlineRun("three")),
                paragraph(ParagraphKind.ListItem(0, "4."), InlineRun("four")),
                paragraph(ParagraphKind.ListItem(0, "☑"), InlineRun("done")),
                paragraph(ParagraphKind.ListItem(0, "☐"), InlineRun("open")),
                RenderBlock.Table(
                    header = listOf(listOf(InlineRun("Name")), listOf(InlineRun("Value"))),
                    rows = listOf(
                        listOf(listOf(InlineRun("a")), listOf(InlineRun("1", InlineStyle.bold))),
                        listOf(listOf(InlineRun("b")), listOf(InlineRun("2"))),
                    ),
                ),
                RenderBlock.Code("kotlin", "val x = 1"),
                RenderBlock.Math("\\int_0^1 x\\,dx"),
            ),
            blocks,
        )
    }

    @Test
    fun inlineRunsKeepStylesMathAndCitations() {
        val blocks = MarkdownParser.parse(
            "A **bold _both_** `co\$de\$` ~~gone~~ [site](https://example.org) with \$a_1^2\$ and \\(b\\)[^2].",
        )
        val runs = (blocks.single() as RenderBlock.Paragraph).runs
        assertEquals(
            listOf(
                InlineRun("A "),
                InlineRun("bold ", InlineStyle.bold),
                InlineRun("both", InlineStyle.bold + InlineStyle.italic),
                InlineRun(" "),
                InlineRun("co\$de\$", InlineStyle.code),
                InlineRun(" "),
                InlineRun("gone", InlineStyle.strike),
                InlineRun(" "),
                InlineRun("site", InlineStyle.link, "https://example.org"),
                InlineRun(" with "),
                InlineRun("a_1^2", InlineStyle.math),
                InlineRun(" and "),
                InlineRun("b", InlineStyle.math),
                InlineRun("2", InlineStyle.citation),
                InlineRun("."),
            ),
            runs,
        )
    }

    @Test
    fun citationLinksAndPricesAreNotMath() {
        val runs = (MarkdownParser.parse("It costs \$5 or \$10, see [3](harp-cite:3).").single() as RenderBlock.Paragraph).runs
        assertEquals(
            listOf(InlineRun("It costs \$5 or \$10, see "), InlineRun("3", InlineStyle.citation), InlineRun(".")),
            runs,
        )
    }
}
