package app.harp.settings

import app.harp.enginecore.settings.SettingsMachine

/** Forwards each settings state to [SettingsFragment.render]. */
class SettingsStateRenderer(private val fragment: SettingsFragment) : (SettingsMachine.State) -> Unit {
    override fun invoke(state: SettingsMachine.State) {

        // Every state is passed on unfiltered, including repeats of an unchanged state.
        fragment.render(state)
    }
}
