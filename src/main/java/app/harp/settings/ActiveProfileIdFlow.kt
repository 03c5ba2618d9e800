package app.harp.settings

import app.harp.enginecore.account.HarpAccountMachine
import app.harp.enginecore.account.getActiveProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each account state to the active profile's id, or null when no profile is active. */
class ActiveProfileIdFlow(private val upstream: Flow<HarpAccountMachine.State>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {

        // One emission per upstream state, so states sharing the same profile id repeat that id.
        upstream.collect { account -> collector.emit(account.getActiveProfile()?.id) }
    }
}
