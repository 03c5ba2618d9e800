package app.harp.rendering

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.style.ReplacementSpan
import kotlin.math.ceil

/** Inline span that draws rendered LaTeX, or the monospace source until the bitmap is ready. */
class MathSpan(
    private val latex: String,
    private val fontSizePx: Float,
    private val color: Int,
    private val provider: MathImageProvider,
    private val onUpdate: () -> Unit,
) : ReplacementSpan() {
    /**
     * Stays null until the provider answers, and also stays null if the provider returns null, so
     * the source text keeps drawing.
     */
    private var bitmap: Bitmap? = null

    init {
        provider.request(latex, fontSizePx, color, display = false) { rendered ->
            bitmap = rendered
            // The span width changes from the text width to the bitmap width, so the host must lay
            // out again.
            onUpdate()
        }
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int {
        // Measured with the same paint that draw uses for the fallback, so the width and the
        // drawing agree.
        val image = bitmap ?: return fallbackPaint(paint).measureText(text, start, end).toInt()
        if (fm != null) {
            val probe = Rect()
            paint.getTextBounds("H", 0, 1, probe)
            // These offsets match draw. With an image 40px tall and an "H" 20px tall, the image
            // reaches 30px above and 10px below the baseline. The metrics only grow here and never
            // shrink.
            val bitmapTop = probe.height() / 2f + image.height / 2f
            val bitmapBottom = image.height / 2f - probe.height() / 2f
            if (bitmapTop > -fm.ascent) fm.ascent = -ceil(bitmapTop).toInt()
            if (bitmapBottom > fm.descent) fm.descent = ceil(bitmapBottom.toDouble()).toInt()
        }
        return image.width
    }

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
        val image = bitmap
        if (image == null) {
            canvas.drawText(text, start, end, x, y.toFloat(), fallbackPaint(paint))
            return
        }
        val bounds = Rect()
        paint.getTextBounds("H", 0, 1, bounds)
        canvas.drawBitmap(image, x, y - bounds.height() / 2f - image.height / 2f, null)
    }

    /**
     * Works on a copy so the host's paint is not changed.
     */
    private fun fallbackPaint(source: Paint): Paint = Paint(source).apply {
        typeface = Typeface.MONOSPACE
        textSize = fontSizePx
        color = this@MathSpan.color
    }
}
