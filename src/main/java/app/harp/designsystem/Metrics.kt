/*
 * Converts dp values to pixels through the context's display metrics, with rounded, hairline and
 * symbol-box variants for View code, and resolves semantic color tokens through ContextCompat.
 */
package app.harp.designsystem

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

// Density-aware dp <-> px helpers for View/Canvas code.

fun Tokens.SemanticColor.resolve(context: Context): Int =
    ContextCompat.getColor(context, res)

/** Convert a dp value to pixels on this context's display. */
fun Context.dp(value: Float): Float =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        resources.displayMetrics,
    )

/** Convert a dp value to integer pixels. */
fun Context.dpPx(value: Float): Int = dp(value).roundToInt()

/**
 * Convert a dp value meant as a hairline. A sub-pixel dp can round to 0px
 * (an invisible line), so any positive value is clamped to at least 1px.
 */
fun Context.hairlinePx(value: Float): Int {
    val px = dpPx(value)
    // At density 1.0, a 0.3dp value rounds to 0px and is raised to 1. Zero or negative input
    // returns its rounded value unchanged.
    return if (value > 0f && px == 0) 1 else px
}

/** Pixel edge of a square symbol frame sized by an SF point size. */
fun Context.symbolBoxPx(pointSize: Float): Int =
    dpPx(pointSize * 1.5f)
