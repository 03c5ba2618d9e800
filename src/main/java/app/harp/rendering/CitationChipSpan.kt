/*
 * Draws a citation label as a rounded chip with its own size, color and medium sans-serif face,
 * shifted up from the line's baseline. getSize and draw measure with the same derived paint, so
 * the reserved width matches the drawn width.
 */
package app.harp.rendering

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.style.ReplacementSpan
import kotlin.math.ceil

class CitationChipSpan(
    private val textSizePx: Float,
    private val color: Int,
    private val background: Int,
    private val baselineShiftPx: Float,
) : ReplacementSpan() {

    /**
     * fm is left unchanged, so the chip never alters the line's height; the width includes the
     * padding spaces appended by the renderer.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        ceil(chipPaint(paint).measureText(text, start, end)).toInt()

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
        val p = chipPaint(paint)
        val width = p.measureText(text, start, end)
        val m = p.fontMetrics
        // With y 100, shift 2, ascent −10 and descent 3, the baseline is 98, the chip spans 88 to
        // 101, and the radius of 6.5 makes its ends fully round.
        val baseline = y - baselineShiftPx
        val l = x
        val t = baseline + m.ascent
        val r = x + width
        val bm = baseline + m.descent
        val radius = (bm - t) / 2f
        canvas.drawRoundRect(l, t, r, bm, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background })
        canvas.drawText(text, start, end, x, baseline, p)
    }

    /**
     * Copies the base paint, then overrides face, size and color, leaving the base paint
     * untouched.
     */
    private fun chipPaint(base: Paint) = Paint(base).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textSize = textSizePx
        color = this@CitationChipSpan.color
    }
}
