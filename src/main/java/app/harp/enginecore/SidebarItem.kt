package app.harp.enginecore

/**
 * A row the sidebar renders. `Section` is a header; the rest are rows.
 */
sealed interface SidebarItem {
    /**
     * A null group gives a header tied to no SidebarGroup.
     */
    data class Section(val group: SidebarGroup?) : SidebarItem
    /** A project row. */
    data class ProjectRow(val id: String) : SidebarItem
    data object NewProject : SidebarItem
    data class ConversationRow(val id: String) : SidebarItem
    /** A search hit inside a conversation. */
    data class SearchHitRow(val conversationID: String, val messageID: String, val snippet: String) : SidebarItem
    data object SearchFailed : SidebarItem
}
