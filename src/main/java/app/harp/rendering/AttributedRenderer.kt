/*
 * Turns parsed markdown blocks into Android styled text. textRun walks the blocks, works out the
 * gap after each paragraph, and either reuses a cached piece or calls paragraph. paragraph picks
 * the block's font and color, lets appendRun add each inline run with its own spans, then lays
 * block-level spans over the whole range. The pieces are concatenated into one TextRun, and its
 * piece list can be passed back as the cache on the next call. highlightedCode is a separate path
 * for code blocks, coloring tokens from SyntaxHighlighter through CodePalette.
 */
package app.harp.rendering

import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.StrikethroughSpan
import android.text.style.TabStopSpan
import app.harp.designsystem.Tokens
import app.harp.rendering.model.InlineRun
import app.harp.rendering.model.InlineStyle
import app.harp.rendering.model.ParagraphGap
import app.harp.rendering.model.ParagraphKind
import app.harp.rendering.model.RenderBlock
import app.harp.rendering.model.RenderGrouping
import app.harp.rendering.model.SyntaxHighlighter
import kotlin.math.roundToInt

object AttributedRenderer {

    /**
     * Each span is set after its text is appended, so exclusive-exclusive keeps it to exactly that
     * range and text appended later at its edge stays outside.
     */
    private const val SPAN = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE

    /** Line height in pixels for a font size and ratio, never negative. */
    fun lineHeight(fontSizePx: Float, ratio: Float): Int =
        (fontSizePx * ratio).coerceAtLeast(0f).roundToInt()

    /** A block's text color: quotes use the secondary text color, everything else the primary one. */
    private fun blockColor(kind: ParagraphKind, style: RenderStyle): Int =
        if (kind is ParagraphKind.Quote) style.color(Tokens.Color.textSecondary)
        else style.color(Tokens.Color.textPrimary)

    /** One paragraph: font + color tokens, per-token inline spans, list indent / quote stripe, and (when [terminated]) a paragraph gap. */
    fun paragraph(
        kind: ParagraphKind,
        runs: List<InlineRun>,
        style: RenderStyle,
        spacingAfterPx: Int = 0,
        terminated: Boolean = false,
        alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
        onLink: ((String) -> Unit)? = null,
        onCitation: ((Int) -> Unit)? = null,
        onMathUpdate: () -> Unit = {},
    ): Spannable {
        // Only headings get their own font, by level; list items and quotes share the body font
        // with plain paragraphs.
        val font = when (kind) {
            is ParagraphKind.Body -> style.font(Tokens.Font.body)
            is ParagraphKind.Heading -> style.headingFont(kind.level)
            is ParagraphKind.ListItem -> style.font(Tokens.Font.body)
            is ParagraphKind.Quote -> style.font(Tokens.Font.body)
        }
        val color = blockColor(kind, style)
        val markerColor = style.color(Tokens.Color.textSecondary)
        val out = SpannableStringBuilder()
        // The builder is empty here, so bodyStart is 0 and the paragraph-level spans below also
        // cover the list marker.
        val bodyStart = out.length

        if (kind is ParagraphKind.ListItem) {
            val m0 = out.length
            // A marker such as 1. becomes 1. plus a tab; an empty marker still gets the tab, so
            // the body starts at the same tab stop either way.
            out.append(if (kind.marker.isNotEmpty()) "${kind.marker}\t" else "\t")
            out.setSpan(FontSpan(font.typeface, font.sizePx), m0, out.length, SPAN)
            // Markers always take the secondary color, even when the body text uses the primary
            // one.
            out.setSpan(ForegroundColorSpan(markerColor), m0, out.length, SPAN)
        }
        for (run in runs) {
            appendRun(out, run, font, color, style, onLink, onCitation, onMathUpdate)
        }
        // The newline falls inside the paragraph-level spans set below, so the paragraph's line
        // height and margins cover it too.
        if (terminated) out.append("\n")
        val bodyEnd = out.length

        // With no marker, no runs and no newline the text is empty, and no zero-length spans are
        // attached.
        if (bodyEnd > bodyStart) {
            // For a 16px font the line height is 16 × 1.65 = 26.4, rounded to 26px.
            out.setSpan(MarkdownLineHeightSpan(lineHeight(font.sizePx, 1.65f)), bodyStart, bodyEnd, SPAN)
            out.setSpan(AlignmentSpan.Standard(alignment), bodyStart, bodyEnd, SPAN)
            when (kind) {
                is ParagraphKind.ListItem -> {
                    val indent = kind.depth * 20f
                    val gap = kind.depth * 20f + 22f
                    out.setSpan(LeadingMarginSpan.Standard(style.dpInt(indent), style.dpInt(gap)), bodyStart, bodyEnd, SPAN)
                    out.setSpan(TabStopSpan.Standard(style.dpInt(22f)), bodyStart, bodyEnd, SPAN)
                }
                is ParagraphKind.Quote -> {
                    // Both first and wrapped lines get the same margin, for example 30dp at depth
                    // 2.
                    val m = kind.depth * 15f
                    out.setSpan(LeadingMarginSpan.Standard(style.dpInt(m), style.dpInt(m)), bodyStart, bodyEnd, SPAN)
                    out.setSpan(QuoteDepthSpan(kind.depth), bodyStart, bodyEnd, SPAN)
                }
                else -> {}
            }
        }

        // Inter-paragraph gap, only for terminated, non-empty paragraphs.
        if (terminated && spacingAfterPx > 0 && bodyEnd > bodyStart) {
            // spacingAfterPx arrives from textRun as 8dp for a list gap, 20dp for a paragraph gap,
            // or 0 for anything else.
            out.setSpan(ParagraphSpacingSpan(spacingAfterPx), bodyStart, bodyEnd, SPAN)
        }
        return out
    }

    /** Joins the paragraph blocks into one text, reusing cached pieces whose block and following gap are unchanged. */
    internal fun textRun(
        blocks: List<RenderBlock>,
        style: RenderStyle,
        cache: List<RunPiece> = emptyList(),
        onLink: ((String) -> Unit)? = null,
        onCitation: ((Int) -> Unit)? = null,
        onMathUpdate: () -> Unit = {},
    ): TextRun {
        val pieces = mutableListOf<RunPiece>()
        val text = SpannableStringBuilder()
        // Non-paragraph blocks are skipped here but still count in the index, which is used both
        // for the cache lookup and for the next block.
        for ((ibi, b) in blocks.withIndex()) {
            if (b !is RenderBlock.Paragraph) continue
            val next = blocks.getOrNull(ibi + 1)
            // The gap depends on the next block of any type; the last block has none, so its gap
            // is null.
            val gap = next?.let { RenderGrouping.gap(b, next) }
            val reused = cache.getOrNull(ibi)
            // A cached piece is reused only when both its block and its gap are equal to the
            // current ones; otherwise the paragraph is rendered again.
            val piece = if (reused != null && reused.block == b && reused.gap == gap) reused else {
                val gapPx = when (gap) {
                    ParagraphGap.List -> style.dpInt(8f)
                    ParagraphGap.Paragraph -> style.dpInt(20f)
                    else -> 0
                }
                // terminated is next != null, so the final block gets no trailing newline and
                // therefore no spacing span.
                RunPiece(b, gap, paragraph(b.kind, b.runs, style, gapPx, next != null, onLink = onLink, onCitation = onCitation, onMathUpdate = onMathUpdate))
            }
            pieces += piece
            text.append(piece.text)
        }
        return TextRun(text, pieces)
    }

    /** Code in the code font, colored per syntax token. */
    fun highlightedCode(
        code: String,
        language: String?,
        style: RenderStyle,
    ): Spannable {
        val paint = style.font(Tokens.Font.code)
        val out = SpannableStringBuilder(code)
        // Empty code returns with no spans at all.
        if (code.isEmpty()) return out
        out.setSpan(FontSpan(paint.typeface, paint.sizePx), 0, code.length, SPAN)
        out.setSpan(ForegroundColorSpan(style.color(Tokens.Color.textPrimary)), 0, code.length, SPAN)
        // Token spans are set after the base color, so a token's color takes precedence over the
        // primary color across its range.
        for (token in SyntaxHighlighter.tokens(code, language)) {
            out.setSpan(ForegroundColorSpan(CodePalette.color(token.kind, style)), token.start, token.end, SPAN)
        }
        return out
    }

    /** Appends one inline run to the paragraph text together with its spans. */
    private fun appendRun(
        out: SpannableStringBuilder,
        run: InlineRun,
        baseFont: MarkdownFont,
        baseColor: Int,
        style: RenderStyle,
        onLink: ((String) -> Unit)?,
        onCitation: ((Int) -> Unit)?,
        onMathUpdate: () -> Unit,
    ) {
        val start = out.length
        // Math runs take only the base font size and the primary color; bold, italic, code and
        // link styles are not applied to them.
        if (run.style.has(InlineStyle.math)) {
            // The TeX source stays in the text; MathSpan draws it in its place.
            out.append(run.text)
            out.setSpan(MathSpan(run.text, baseFont.sizePx, style.color(Tokens.Color.textPrimary), style.mathImages, onMathUpdate), start, out.length, SPAN)
            return
        }
        // The chip and tap spans cover the two padding spaces as well. Citation text must be
        // decimal digits, since the tap handler parses it with toInt.
        if (run.style.has(InlineStyle.citation)) {
            // Citation chip with one space on each side, drawn slightly shifted by CitationChipSpan.
            out.append(" ").append(run.text).append(" ")
            out.setSpan(
                CitationChipSpan(
                    style.font(Tokens.Font.caption).sizePx,
                    style.color(Tokens.Color.textSecondary),
                    style.color(Tokens.Color.bgMuted),
                    style.dp(2f),
                ),
                start,
                out.length,
                SPAN,
            )
            if (onCitation != null) {
                out.setSpan(TapSpan { onCitation(run.text.toInt()) }, start, out.length, SPAN)
            }
            return
        }
        out.append(run.text)
        val end = out.length

        val isCode = run.style.has(InlineStyle.code)
        var tf = if (isCode) Typeface.MONOSPACE else baseFont.typeface
        // Inline code switches to monospace at 90% of the base size, for example 16px becomes
        // 14.4px.
        val size = if (isCode) baseFont.sizePx * 0.9f else baseFont.sizePx
        val bold = run.style.has(InlineStyle.bold)
        val italic = run.style.has(InlineStyle.italic)
        val url = run.url
        val isLink = run.style.has(InlineStyle.link) && url != null
        // Bold and italic are applied to whichever typeface was chosen above, so they also work on
        // inline code.
        tf = when {
            bold && italic -> Typeface.create(tf, Typeface.BOLD_ITALIC)
            bold -> Typeface.create(tf, Typeface.BOLD)
            italic -> Typeface.create(tf, Typeface.ITALIC)
            else -> tf
        }
        if (isCode) {
            // A run that is both code and link keeps the link color inside the code background.
            val inlineCodeColor = if (isLink) style.color(Tokens.Color.textLink) else baseColor
            out.setSpan(InlineCodeSpan(tf, size, inlineCodeColor, style.color(Tokens.Color.bgMuted)), start, end, SPAN)
        }
        out.setSpan(FontSpan(tf, size), start, end, SPAN)
        out.setSpan(ForegroundColorSpan(if (isLink) style.color(Tokens.Color.textLink) else baseColor), start, end, SPAN)
        if (run.style.has(InlineStyle.strike)) out.setSpan(StrikethroughSpan(), start, end, SPAN)
        // The tap span is attached only when the run has both the link style and a URL and a
        // handler is given.
        if (url != null && isLink && onLink != null) {
            out.setSpan(TapSpan { onLink(url) }, start, end, SPAN)
        }
    }
}
