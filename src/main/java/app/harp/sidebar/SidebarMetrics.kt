/*
 * Converts dp values to pixels using the display density; the Int versions round by adding 0.5
 * before truncating, so 11 at density 1.5 gives 17.
 */
package app.harp.sidebar

import android.content.Context
import android.view.View

internal fun Context.sidebarDp(value: Float): Int {
    return (value * resources.displayMetrics.density + 0.5f).toInt()
}

internal fun Context.sidebarDpF(value: Float): Float {
    return value * resources.displayMetrics.density
}

internal fun View.sidebarDp(value: Float): Int {
    return context.sidebarDp(value)
}

internal fun View.sidebarDpF(value: Float): Float {
    return context.sidebarDpF(value)
}
