/*
 * Chat menu helpers that turn dp values into pixels and tint a HarpButton's direct text and icon
 * children with a resolved semantic color.
 */
package app.harp.chat

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.Tokens
import app.harp.designsystem.resolve

fun Context.chatDp(value: Float): Float = value * resources.displayMetrics.density

/**
 * Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.625 is 26.25, and
 * 26.75 truncates to 26.
 */
fun Context.chatDpInt(value: Float): Int = (chatDp(value) + 0.5f).toInt()

fun HarpButton.tintTitle(color: Tokens.SemanticColor) {
    val resolved = color.resolve(context)
    // Only direct children are recolored, so nested views keep their colors.
    for (i in 0 until childCount) (getChildAt(i) as? TextView)?.setTextColor(resolved)
}

fun HarpButton.tintIcon(color: Tokens.SemanticColor) {
    val resolved = color.resolve(context)
    for (i in 0 until childCount) (getChildAt(i) as? ImageView)?.imageTintList = ColorStateList.valueOf(resolved)
}
