package app.harp.settings.grouped

/**
 * One grouped-list section: an optional caption [title], its rows (separators
 * on all but the last), and an optional [footer]. [profile], when set,
 * renders as a [GroupedProfileView] first row inside the same card.
 */
data class GroupedSectionModel(
    val title: CharSequence? = null,
    val rows: List<GroupedRowModel>,
    val footer: CharSequence? = null,
    val profile: GroupedProfile? = null,
)
