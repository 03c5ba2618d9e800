/*
 * Replaces a text run with code-font glyphs over a tinted rectangle. Measuring and drawing share
 * `codePaint`, so the reserved width equals the painted width.
 */
package app.harp.rendering

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.style.ReplacementSpan
import kotlin.math.ceil

// Inline code: a code-font run drawn over a tinted rectangle.
class InlineCodeSpan(
    private val typeface: Typeface,
    private val textSizePx: Float,
    private val color: Int,
    private val background: Int,
) : ReplacementSpan() {
    /**
     * Rounds the width up, for example 40.3px to 41px. `fm` is left untouched, so line height
     * still comes from the surrounding text.
     */
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int = ceil(codePaint(paint).measureText(text, start, end)).toInt()

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        val p = codePaint(paint)
        val width = p.measureText(text, start, end)
        val metrics = p.fontMetrics
        val bg = Paint().apply { this.color = this@InlineCodeSpan.background }
        // The rectangle spans the code font's ascent to descent around baseline `y`, rather than
        // the line's top and bottom, so the tint hugs the glyphs.
        canvas.drawRect(x, y + metrics.ascent, x + width, y + metrics.descent, bg)
        canvas.drawText(text, start, end, x, y.toFloat(), p)
    }

    /**
     * Copies the base paint so the caller's paint keeps its own typeface, size and color.
     */
    private fun codePaint(base: Paint): Paint =
        Paint(base).apply {
            this.typeface = this@InlineCodeSpan.typeface
            this.textSize = this@InlineCodeSpan.textSizePx
            this.color = this@InlineCodeSpan.color
        }
}
