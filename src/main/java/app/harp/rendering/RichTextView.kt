package app.harp.rendering

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import app.harp.designsystem.Tokens
import app.harp.rendering.model.RenderBlock

/**
 * Selectable text view for a run of rendered blocks. It draws the nested
 * blockquote bars itself from the [QuoteDepthSpan]s in its text.
 */
internal class RichTextView(
	context: Context,
	private val appearance: RenderStyle,
) : AppCompatTextView(context) {

	/** Called when a link is tapped. */
	var onLink: ((String) -> Unit)? = null

	/** Called when a citation is tapped, with its index. */
	var onCitation: ((Int) -> Unit)? = null

	/**
	 * The previous pieces, handed back to textRun on the next setBlocks.
	 */
	private var pieces: List<RunPiece> = emptyList()

	init {
		setBackgroundColor(0)
		includeFontPadding = false
		setPadding(0, 0, 0, 0)
		setLineSpacing(0f, 1f)
		setTextIsSelectable(true)
		// Set after setTextIsSelectable, which installs its own movement method; reversing the
		// order would stop link taps.
		movementMethod = LinkMovementMethod.getInstance()
		highlightColor = this.appearance.color(Tokens.Color.fillSelected)
		setTextColor(this.appearance.color(Tokens.Color.textPrimary))
	}

	/**
	 * Replaces the displayed content with [blocks].
	 */
	fun setBlocks(blocks: List<RenderBlock>) {
		val result = AttributedRenderer.textRun(
			blocks,
			appearance,
			pieces,
			{ onLink?.invoke(it) },
			{ onCitation?.invoke(it) },
			// Re-lay out and redraw when a span's content changes.
			{
				requestLayout()
				invalidate()
			},
		)
		pieces = result.pieces
		// Taken from the new text before setText, so onDraw never pairs old ranges with new text.
		quoteRanges = collectQuoteRanges(result.text)
		setText(result.text, TextView.BufferType.SPANNABLE)
		requestLayout()
		invalidate()
	}

	/** Character range of a quote run and its nesting depth. */
	private data class QuoteRange(val start: Int, val end: Int, val depth: Int)

	/** Quote runs of the current text, sorted by start; drawn in [onDraw]. */
	private var quoteRanges: List<QuoteRange> = emptyList()
	private val quotePaint = Paint(Paint.ANTI_ALIAS_FLAG)

	/**
	 * Draws one bar per nesting level beside each quoted run.
	 */
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		if (quoteRanges.isEmpty()) return
		val layout = this.layout ?: return
		val spanned = text ?: return
		val length = spanned.length
		quotePaint.color = appearance.color(Tokens.Color.borderDefault)
		val stroke = appearance.dp(3F)
		quoteRanges.forEach { range ->
			val lo = range.start.coerceIn(0, length - 1)
			val hi = (range.end - 1).coerceAtLeast(lo)
			val first = layout.getLineForOffset(lo)
			val last = layout.getLineForOffset(hi)
			val top = totalPaddingTop + layout.getLineTop(first).toFloat()
			val bottom = totalPaddingTop + layout.getLineBottom(last).toFloat()
			// Bars sit 15dp apart and are 3dp wide: depth 3 draws at 0, 15 and 30dp from the left
			// padding.
			for (depth in 1..range.depth) {
				val left = totalPaddingLeft + (depth - 1) * appearance.dp(15F)
				// A corner radius of half the stroke gives fully rounded bar ends.
				canvas.drawRoundRect(left, top, left + stroke, bottom, stroke / 2f, stroke / 2f, quotePaint)
			}
		}
	}

	/**
	 * Collects the quote runs of [spanned], sorted by start offset.
	 */
	private fun collectQuoteRanges(spanned: Spanned): List<QuoteRange> {
		val spans = spanned.getSpans(0, spanned.length, QuoteDepthSpan::class.java)
		return spans.map { QuoteRange(spanned.getSpanStart(it), spanned.getSpanEnd(it), it.depth) }
			.sortedBy { it.start }
	}
}
