package app.harp.sidebar

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.harp.designsystem.HarpButton
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve

/**
 * Applies the sidebar row's content colours, optional title style and
 * optional horizontal padding to this button in place.
 *
 * Icons are tinted with [iconColor] (and get an end margin when the second
 * child is visible); text children get [textColor], and the second child
 * additionally gets [titleStyle] when given.
 *
 * [horizontalPadding] is `start to end` in dp; the vertical padding is kept.
 */
fun HarpButton.applyContentStyle(
    textColor: Tokens.SemanticColor,
    iconColor: Tokens.SemanticColor = textColor,
    titleStyle: Tokens.TypeStyle? = null,
    horizontalPadding: Pair<Float, Float>? = null,
) {
    val resolvedTextColor = textColor.resolve(context)
    val resolvedIconColor = iconColor.resolve(context)
    val iconTint = ColorStateList.valueOf(resolvedIconColor)
    // Only a visible second child counts, so a gone or invisible one leaves the icon without the
    // end margin.
    val hasTextSymbol = childCount > 1 && getChildAt(1).visibility == View.VISIBLE

    for (index in 0 until childCount) {
        when (val child = getChildAt(index)) {
            is ImageView -> {
                child.imageTintList = iconTint

                if (hasTextSymbol) {
                    // Assumes the button lays out its children in a LinearLayout; other params
                    // types throw ClassCastException here.
                    val params = child.layoutParams as LinearLayout.LayoutParams
                    params.marginEnd = context.sidebarDp(8f)
                    // Assigning the params back requests a new layout, which editing the margin
                    // alone does not.
                    child.layoutParams = params
                }
            }

            is TextView -> {
                child.setTextColor(resolvedTextColor)

                // Only the child at index 1 gets the title style, and only when it is a TextView.
                if (index == 1 && titleStyle != null) {
                    child.applyHarpType(titleStyle)
                }
            }
        }
    }

    // Values are dp, converted to pixels here.
    horizontalPadding?.let { (start, end) ->
        setPadding(
            context.sidebarDp(start),
            paddingTop,
            context.sidebarDp(end),
            paddingBottom,
        )
    }
}
