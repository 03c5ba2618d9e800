package app.harp.settings.grouped

/**
 * A menu supplied on [GroupedRowModel.menu]. Selecting an [Item] invokes its
 * [Item.onSelect] handler.
 */
data class GroupedMenu(
    val title: String?,
    val items: List<Item>,
) {
    /**
     * Only [title] and [onSelect] are required; [checked] defaults to false and [section] to null.
     */
    data class Item(
        val title: String,
        /** Whether this item is the currently selected one. */
        val checked: Boolean = false,
        val section: String? = null,
        val onSelect: () -> Unit,
    )
}
