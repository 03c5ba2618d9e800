package app.harp.sidebar

import app.harp.enginecore.SidebarItem

/**
 * Callback object holding the fragment; each invoke passes the item to activate.
 */
internal class ActivateItemAction(
    private val receiver: SidebarFragment,
) : (SidebarItem) -> Unit {
    override fun invoke(item: SidebarItem) = receiver.activate(item)
}
