package app.harp.rendering

import android.text.Spannable

import app.harp.rendering.model.ParagraphGap
import app.harp.rendering.model.RenderBlock

/**
 * One paragraph run of a [RichTextView]: its source block, its paragraph gap
 * and its styled text.
 */
internal data class RunPiece(
	/** The source block. */
	val block: RenderBlock,
	val gap: ParagraphGap?,
	/** This piece's styled text. */
	val text: Spannable,
)
