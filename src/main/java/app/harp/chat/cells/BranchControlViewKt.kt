/*
 * Adds showIf, which makes a view VISIBLE when the condition holds and GONE otherwise.
 */
@file:JvmName("BranchControlViewKt")

package app.harp.chat.cells

import android.view.View

fun View.showIf(condition: Boolean) {
    visibility = if (condition) View.VISIBLE else View.GONE
}
