package app.harp.settings

import app.harp.settings.grouped.GroupedMenu

internal class SettingsFragmentSafetyCheckMenu(
    private val fragment: SettingsFragment,
) : () -> GroupedMenu {
    /**
     * Builds the menu from the fragment only when invoked.
     */
    override fun invoke(): GroupedMenu = fragment.safetyCheckMenu()
}
