package app.harp.settings

import app.harp.enginecore.account.HarpAccountMachine
import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the current settings state whenever the account state changes. */
class AccountStateCollector(private val fragment: SettingsFragment) : FlowCollector<HarpAccountMachine.State> {
    override suspend fun emit(value: HarpAccountMachine.State) {

        // The account value itself is ignored; the store's current settings state is rendered
        // again.
        fragment.render(fragment.store.state)
    }
}
