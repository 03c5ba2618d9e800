/*
 * Hides inline TeX before other processing and puts it back afterwards. protect scans the source
 * with one regex and swaps each \(...\) or $...$ formula for a token made of a unique prefix, an
 * index and an end character, keeping the formulas in order. Callers work on Protected.text and
 * pass each resulting block to restore, which finds the tokens again and puts back either math
 * runs or the original source. For "a $x^2$ b", the text holds token 0, and formulas[0] is
 * ("$x^2$", "x^2").
 */
package app.harp.rendering.model

internal object MathSyntax {
    private const val DEFAULT_PREFIX = "\uE000harpmath"
    /**
     * Group 1 captures the decimal index that token writes.
     */
    private val DEFAULT_MARKERS = Regex("${Regex.escape(DEFAULT_PREFIX)}(\\d+)\uE001")

    // Code spans, escapes, tags and link targets are matched too so that they are skipped;
    // only group 3 (\(...\)) and group 4 ($...$) hold inline math.
    private val pattern = Regex(
        """(?s)(`+).*?\1|(?<!\\)(\\{1,2})\(([^\n]+?)\2\)|\\[\\${'$'}]|<[^>\n]*>|\]\([^\n]*?\)|(?<!\${'$'})\${'$'}(?!\${'$'})((?:\\.|[^${'$'}\\\n])+?)\${'$'}(?!\${'$'})""",
    )

    data class Formula(val source: String, val latex: String)

    class Protected(
        val text: String,
        private val formulas: List<Formula>,
        private val markers: Regex,
    ) {
        fun restore(block: RenderBlock): RenderBlock {
            // Without formulas there are no tokens to replace.
            if (formulas.isEmpty()) return block
            return when (block) {
                is RenderBlock.Paragraph -> block.copy(runs = restoreRuns(block.runs))
                is RenderBlock.Code -> block.copy(language = block.language?.let(::restoreText), code = restoreText(block.code))
                is RenderBlock.Math -> block.copy(latex = restoreText(block.latex))
                is RenderBlock.Mermaid -> block.copy(source = restoreText(block.source))
                is RenderBlock.Table -> block.copy(
                    header = block.header.map(::restoreRuns),
                    rows = block.rows.map { row -> row.map(::restoreRuns) },
                )
                RenderBlock.Rule -> block
            }
        }

        // Plain text fields get back the formula's source with its delimiters, not its LaTeX.
        private fun restoreText(text: String): String =
            markers.replace(text) { match -> formulas[match.groupValues[1].toInt()].source }

        private fun restoreRuns(runs: List<InlineRun>): List<InlineRun> {
            val restored = mutableListOf<InlineRun>()
            for (run in runs) {
                // A token inside a link target turns back into source text.
                val link = run.url?.let(::restoreText)
                var cursor = 0

                fun plain(text: String) {
                    // Empty pieces, such as when a token starts or ends the run, are dropped.
                    if (text.isNotEmpty()) restored += InlineRun(text, run.style, link)
                }

                for (marker in markers.findAll(run.text)) {
                    plain(run.text.substring(cursor, marker.range.first))
                    val formula = formulas[marker.groupValues[1].toInt()]
                    // Inside code or links the formula goes back to its original source text.
                    restored += if (run.style.isDisjoint(InlineStyle.code + InlineStyle.link)) {
                        // Outside code and links the formula becomes its own run, with the math
                        // style added to the run's styles.
                        InlineRun(formula.latex, run.style + InlineStyle.math, link)
                    } else {
                        InlineRun(formula.source, run.style, link)
                    }
                    cursor = marker.range.last + 1
                }
                // Text after the last token keeps the run's style.
                plain(run.text.substring(cursor))
            }
            return restored
        }
    }

    fun protect(source: String): Protected {
        // Without either character nothing can be math, so the source is kept as is and restore
        // returns blocks unchanged.
        if ('$' !in source && "\\(" !in source) return Protected(source, emptyList(), DEFAULT_MARKERS)
        // The marker prefix must not already occur in the source.
        var prefix = DEFAULT_PREFIX
        // Appending "m" until the prefix is absent means every marker found later came from token.
        while (source.contains(prefix)) prefix += "m"
        val markers = if (prefix == DEFAULT_PREFIX) DEFAULT_MARKERS else Regex("${Regex.escape(prefix)}(\\d+)\uE001")
        val formulas = mutableListOf<Formula>()
        val rewritten = buildString(source.length) {
            var cursor = 0

            fun token(raw: String, latex: String): String =
                "$prefix${formulas.size}\uE001".also {
                    formulas += Formula(raw, latex)
                }

            for (match in pattern.findAll(source)) {
                // Code spans, escapes, tags and link targets leave the cursor alone, so a later
                // append copies them unchanged.
                val latex = match.groups[3]?.value ?: match.groups[4]?.value ?: continue
                // Blank formulas such as "$  $" stay as text.
                latex.trim().takeIf(String::isNotEmpty) ?: continue
                // A $...$ span starting with a digit and without TeX syntax is taken as currency.
                if (match.groups[4] != null && latex.trim().first().isDigit() &&
                    !latex.contains("\\") && !latex.contains("^") && !latex.contains("_")
                ) continue
                append(source, cursor, match.range.first)
                // The raw match keeps its delimiters for use inside code; the LaTeX is stored
                // trimmed.
                append(token(match.value, latex.trim()))
                cursor = match.range.last + 1
            }
            append(source, cursor, source.length)
        }
        return Protected(rewritten, formulas, markers)
    }
}
