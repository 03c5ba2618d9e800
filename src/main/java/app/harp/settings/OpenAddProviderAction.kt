package app.harp.settings

/** Action that calls [SettingsFragment.openAddProvider]. */
class OpenAddProviderAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() {

        // The fragment is captured at construction; each invoke reuses that instance.
        fragment.openAddProvider()
    }
}
