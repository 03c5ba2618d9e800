package app.harp.designsystem

import android.graphics.Outline
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import kotlin.math.roundToInt

/**
 * The color is derived from the same 0.06 opacity: 0.06 * 255 = 15.3 rounds to 15, so the alpha
 * byte is 0x0F over black (0x0F000000).
 */
internal fun fallbackShadow(): FallbackShadow = FallbackShadow(
    opacity = 0.06f,
    blurDp = 6f,
    offsetYDp = 2f,
    color = fallbackShadowColor(0.06f),
)

/** ARGB black at [opacity]. */
internal fun fallbackShadowColor(opacity: Float): Int =
    (opacity * 255f).roundToInt() shl 24

/**
 * Gives this view an elevation shadow with a rounded outline, tinted with the
 * fallback shadow color on API 28+, or removes the shadow when [enabled] is false.
 *
 * @param enabled false removes the shadow.
 * @param cornerRadiusPx returns the card radius in pixels for the outline.
 */
fun View.applyFallbackShadow(enabled: Boolean, cornerRadiusPx: View.() -> Float) {
    val shadow = fallbackShadow()
    if (!enabled) {
        elevation = 0f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Both colors are fully transparent, so no tinted shadow remains if elevation is later
            // raised again.
            outlineAmbientShadowColor = 0x00000000
            outlineSpotShadowColor = 0x00000000
        }
        // Restores the background-derived outline, replacing the offset outline set when enabled.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        return
    }

    val context = this.context
    // Real elevation so the system draws a shadow at all.
    elevation = context.dp(shadow.blurDp)

    // Shadow colors can only be set on API 28+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        outlineAmbientShadowColor = shadow.color
        outlineSpotShadowColor = shadow.color
    }

    // Rounded outline shifted down by the shadow's Y-offset.
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The radius is read on every outline query, so a changed radius applies whenever the
            // outline is recomputed.
            outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx(view))
            // The offset runs after setRoundRect, so it moves the finished rounded rectangle down.
            outline.offset(
                0,
                view.context.dpPx(shadow.offsetYDp),
            )
        }
    }

    // Let the shadow draw outside the view's bounds.
    (parent as? ViewGroup)?.clipChildren = false
}
