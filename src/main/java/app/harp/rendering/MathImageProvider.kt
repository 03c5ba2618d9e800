package app.harp.rendering

import android.graphics.Bitmap

/** Renders LaTeX to bitmaps for math blocks and inline math spans. */
interface MathImageProvider {
    /**
     * Renders [latex] asynchronously and passes the bitmap to [onReady],
     * or null if the expression cannot be rendered (callers then show the source text).
     */
    fun request(latex: String, fontSizePx: Float, color: Int, display: Boolean, onReady: (Bitmap?) -> Unit)
}
