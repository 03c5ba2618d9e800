package app.harp.designsystem

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import kotlin.math.min

/**
 * A floating panel drawn with the [glassSurfaceChrome]: the control fallback fill, a hairline
 * border and the fallback shadow, corners of [radiusDp] (999 gives a capsule). Callers put their
 * views into [contentView], which is clipped to the rounded shape.
 */
@SuppressLint("ViewConstructor")
class GlassSurfaceView(context: Context, private val radiusDp: Float) : FrameLayout(context) {
    val contentView: FrameLayout = FrameLayout(context)

    init {
        contentView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx())
            }
        }
        contentView.clipToOutline = true
        addView(contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        applyChrome()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The fill and border follow night mode.
        applyChrome()
    }

    // The radius never exceeds half the shorter side.
    private fun radiusPx(): Float = min(context.dp(radiusDp), min(width, height) / 2f)

    private fun applyChrome() {
        val chrome = glassSurfaceChrome()
        background = GradientDrawable().apply {
            cornerRadius = context.dp(radiusDp)
            setColor(chrome.fill.resolve(context))
            setStroke(context.hairlinePx(chrome.borderWidthDp), chrome.border.resolve(context))
        }
        applyFallbackShadow(chrome.drawsFallbackShadow) { radiusPx() }
    }
}
