package app.harp.sidebar

import android.view.View

/**
 * Reapplies the captured style every time the view attaches; detaching does nothing.
 */
internal class ContentStyleAttachListener(
    private val style: SidebarFragment.ContentStyle,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = app.harp.sidebar.applyContentStyle(
        style.button,
        style.text,
        style.icon,
        style.titleStyle,
        style.horizontalPadding,
    )

    override fun onViewDetachedFromWindow(v: View) = Unit
}
