package app.harp.settings

/** Action that calls [SettingsFragment.confirmRemoveKey]. */
class ConfirmRemoveKeyAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() {

        // Takes no arguments, so it fits any zero-argument callback slot.
        fragment.confirmRemoveKey()
    }
}
