package app.harp.designsystem

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/**
 * A non-blurred graded translucent scrim drawn as a plain Android [View], used for the
 * translucent-scrim edge treatment.
 */
class EdgeScrimView(
    context: Context,
    private val alpha: Float,
    private val fadeLengthDp: Float,
    private val edge: BlurEdge = BlurEdge.Bottom,
) : View(context) {
    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Decorative only: it never claims clicks or focus and is hidden from accessibility services.
     */
    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The scrim colour is resolved at draw time from the context; a light↔dark flip must
        // repaint in place rather than waiting for the next layout.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Before layout, a zero size would give an empty gradient, so drawing is skipped.
        if (width == 0 || height == 0) return
        val h = height.toFloat()
        // Fade length and scrim colour are resolved on every draw, so density and theme changes
        // apply without rebuilding the view.
        val stripPx = context.dp(fadeLengthDp)
        val scrimPx = edgeBlurFallbackColor().resolve(context)
        val (colors, positions) = edgeScrimGradientArgb(h, stripPx, scrimPx, alpha, edge)
        // A fresh shader on each draw tracks the current height and resolved colour.
        gradientPaint.shader =
            LinearGradient(0f, 0f, 0f, h, colors, positions, Shader.TileMode.CLAMP)
        // Fill the whole view — the View IS the strip, so the gradient's 0→1 spans exactly its
        // bounds.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradientPaint)
    }
}
