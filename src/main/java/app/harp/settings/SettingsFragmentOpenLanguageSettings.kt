package app.harp.settings

internal class SettingsFragmentOpenLanguageSettings(
    private val fragment: SettingsFragment,
) : () -> Unit {
    /**
     * Lets the fragment's action be passed wherever a () -> Unit is expected.
     */
    override fun invoke() { fragment.openLanguageSettings() }
}
