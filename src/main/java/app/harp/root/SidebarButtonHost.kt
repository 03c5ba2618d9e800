package app.harp.root

/** A host whose sidebar button can be hidden or shown. */
interface SidebarButtonHost {
    /**
     * true hides the sidebar button; false shows it again.
     */
    fun setSidebarButtonHidden(hidden: Boolean)
}
