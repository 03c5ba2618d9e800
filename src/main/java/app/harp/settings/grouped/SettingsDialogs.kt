/*
 * Shared builders for the dialogs in this package: a vertical rounded card, a centered label that
 * wraps, and a dp-to-pixel conversion.
 */
package app.harp.settings.grouped

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.harp.designsystem.Tokens.Color
import app.harp.designsystem.Tokens.SemanticColor
import app.harp.designsystem.Tokens.TypeStyle

internal fun card(context: Context): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = context.dp(24f).toFloat()
            setColor(ContextCompat.getColor(context, Color.bgElevated.res))
        }
        setPadding(context.dp(24f), context.dp(24f), context.dp(24f), context.dp(24f))
    }

internal fun label(
    context: Context,
    text: CharSequence,
    style: TypeStyle,
    colorToken: SemanticColor,
): TextView = TextView(context).apply {
    this.text = text
    setTextColor(ContextCompat.getColor(context, colorToken.res))
    textSize = style.sizeSp
    // Only two weights are possible: a style weight of 600 or more gives bold, and anything lower
    // gives normal.
    typeface = Typeface.create(
        "sans-serif",
        if (style.weight >= 600) Typeface.BOLD else Typeface.NORMAL,
    )
    gravity = Gravity.CENTER
    // There is no line limit, so long text wraps instead of being cut off.
    maxLines = Int.MAX_VALUE
}

/**
 * Rounds half up by adding 0.5 before truncating: at density 2.625, dp(10f) is 26.25 + 0.5 =
 * 26.75, which gives 26 px.
 */
internal fun Context.dp(value: Float): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()
