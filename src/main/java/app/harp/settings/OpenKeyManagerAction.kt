package app.harp.settings

/** Action that calls [SettingsFragment.openKeyManager]. */
class OpenKeyManagerAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() {

        // Holds no state of its own beyond the fragment it forwards to.
        fragment.openKeyManager()
    }
}
