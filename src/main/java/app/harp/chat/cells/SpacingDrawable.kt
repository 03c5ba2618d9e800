package app.harp.chat.cells

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A transparent drawable that only reports an intrinsic height, so it takes up space without
 * drawing anything.
 */
internal class SpacingDrawable(
    private val heightPx: Int,
) : Drawable() {
    /**
     * Intentionally draws nothing. Only the intrinsic height matters.
     */
    override fun draw(canvas: Canvas) {}

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    /**
     * Deprecated but still abstract, so it must be overridden.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicHeight(): Int = heightPx
}
