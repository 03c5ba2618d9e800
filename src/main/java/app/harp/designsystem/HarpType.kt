/*
 * Applies token type styles to a TextView, picking a family from the style's flags and a typeface
 * whose weight handling depends on the OS level.
 */
package app.harp.designsystem

import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.widget.TextView

/**
 * Monospaced wins over serif when both flags are set; any other style is sans.
 */
fun Tokens.TypeStyle.family(): HarpFontFamily = when {
    monospaced -> HarpFontFamily.Mono
    serif -> HarpFontFamily.Serif
    else -> HarpFontFamily.Sans
}

fun TextView.applyHarpType(style: Tokens.TypeStyle) {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, style.sizeSp)
    typeface = harpTypeface(style)
}

private fun harpTypeface(style: Tokens.TypeStyle): Typeface {
    val base = when (style.family()) {
        HarpFontFamily.Sans -> Typeface.SANS_SERIF
        HarpFontFamily.Serif -> Typeface.SERIF
        HarpFontFamily.Mono -> Typeface.MONOSPACE
    }
    // From API 28 the exact numeric weight applies; earlier levels fall back to bold, sans medium
    // or normal by comparing the weight with token thresholds.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(base, style.weight, false)
    } else {
        when {
            style.weight >= Tokens.Font.bodyBold.weight -> Typeface.create(base, Typeface.BOLD)
            style.weight >= Tokens.Font.caption.weight && style.family() == HarpFontFamily.Sans -> {
                Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            else -> Typeface.create(base, Typeface.NORMAL)
        }
    }
}
