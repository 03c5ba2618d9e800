/*
 * Closed set of block kinds. MathSyntax.Protected.restore has a branch for every variant, so a new
 * variant needs a branch there. A table holds rows, then cells, then runs.
 */
package app.harp.rendering.model

sealed interface RenderBlock {
    data class Paragraph(val kind: ParagraphKind, val runs: List<InlineRun>) : RenderBlock

    data class Code(val language: String?, val code: String) : RenderBlock

    data class Mermaid(val source: String) : RenderBlock

    data class Math(val latex: String) : RenderBlock

    data class Table(
        val header: List<List<InlineRun>>,
        val rows: List<List<List<InlineRun>>>,
    ) : RenderBlock

    data object Rule : RenderBlock
}
