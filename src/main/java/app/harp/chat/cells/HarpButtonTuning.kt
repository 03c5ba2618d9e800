package app.harp.chat.cells

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve

// Small helpers for chat cells: dp conversion, color lookup, and post-render
// tweaks that reach into HarpButton's child views.

internal fun Context.dpCell(value: Float): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

/**
 * Unlike dpCell, this keeps the fraction. dpCell rounds to the nearest pixel: 44dp at density
 * 2.625 gives 115.5, rounded to 116.
 */
internal fun Context.dpCellF(value: Float): Float = value * resources.displayMetrics.density

internal infix fun Context.colorOf(color: Tokens.SemanticColor): Int = color.resolve(this)

/**
 * Uses the first ImageView child and throws if the button has none.
 */
internal fun HarpButton.iconView(): ImageView = (0 until childCount)
    .firstNotNullOf { getChildAt(it) as? ImageView }

/**
 * Uses the first TextView child and throws if the button has none.
 */
internal fun HarpButton.titleView(): TextView = (0 until childCount)
    .firstNotNullOf { getChildAt(it) as? TextView }

/** Tints the button's icon with [color]. */
internal fun HarpButton.tintIcon(color: Int) {
    iconView().imageTintList = ColorStateList.valueOf(color)
}

/** Sets the title color and turns off all caps. */
internal fun HarpButton.tintTitle(color: Int) {
    titleView().setTextColor(color)
    titleView().isAllCaps = false
}

/**
 * Applies [style], then adds extra line spacing so a line is [ratio] times the
 * text size tall; never less than the font's natural line height.
 */
internal fun TextView.applyHarpLineHeight(style: Tokens.TypeStyle, ratio: Float) {
    applyHarpType(style)
    val fm = paint.fontMetrics
    // For example, textSize 16 and ratio 1.5 give a target of 24. With a natural height of 19, 5
    // is added as extra spacing.
    val naturalHeight = fm.descent - fm.ascent + fm.leading
    val target = textSize * ratio
    setLineSpacing(maxOf(0f, target - naturalHeight), 1f)
}

/**
 * Creates a [HarpButton] rendered from [spec], applies [tune], and applies
 * [tune] again each time the button is attached to a window.
 */
inline fun tunedHarpButton(
    context: Context,
    spec: HarpButtonSpec,
    crossinline tune: (HarpButton) -> Unit,
): HarpButton = HarpButton(context).apply {
    render(spec)
    tune(this)
    // tune runs again on every attach, so it has to give the same result when applied more than
    // once.
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            tune(v as HarpButton)
        }

        override fun onViewDetachedFromWindow(v: View) = Unit
    })
}
