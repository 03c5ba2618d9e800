package app.harp.sidebar

import android.view.View

/**
 * Forwards the id and view unchanged to the fragment's showConversationMenu.
 */
internal class ConversationMenuAction(
    private val receiver: SidebarFragment,
) : (String, View) -> Unit {
    override fun invoke(id: String, view: View) = receiver.showConversationMenu(id, view)
}
