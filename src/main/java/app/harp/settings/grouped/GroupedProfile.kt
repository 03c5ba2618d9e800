package app.harp.settings.grouped

import androidx.annotation.DrawableRes

/** Profile header model: image, name, subtitle and an optional list of links. */
data class GroupedProfile(
    @DrawableRes val imageRes: Int,
    val name: CharSequence,
    val subtitle: CharSequence,
    val links: List<Link> = emptyList(),
) {
    /** A link shown with the profile, with its own click handler. */
    data class Link(
        @DrawableRes val imageRes: Int,
        val title: String,
        val onClick: () -> Unit,
    )
}
