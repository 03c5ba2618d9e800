/*
 * Deletes one conversation through the engine, then notifies any onDeleted listener.
 */
package app.harp.sidebar

internal suspend fun SidebarFragment.deleteConversation(id: String) {
    engine.delete(id)
    onDeleted?.invoke(id)
}
