package app.harp.sidebar

import app.harp.designsystem.Icon

/**
 * Leading indicator shown at the start of a sidebar row.
 *
 * - [Symbol] → a single icon.
 * - [Selection] → the selection-mode checkbox state.
 * - [Pinned] → a pin marker.
 */
public sealed interface SidebarRowLeading {
    /**
     * Sealed, so a `when` over the leading kinds must handle all three.
     */
    public data class Symbol(val icon: Icon) : SidebarRowLeading
    public data class Selection(val checked: Boolean) : SidebarRowLeading
    /**
     * Carries no data, so one shared instance serves every pinned row.
     */
    public data object Pinned : SidebarRowLeading
}
