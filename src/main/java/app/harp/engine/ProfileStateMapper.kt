package app.harp.engine

import app.harp.enginecore.account.HarpAccountMachine
import app.harp.enginecore.account.getActiveProfile
import kotlinx.coroutines.flow.FlowCollector

// Maps an account state to (active profile id, signed out).
private class ProfileStateMapper(
    private val collector: FlowCollector<Pair<String?, Boolean>>,
) : FlowCollector<HarpAccountMachine.State> {
    /**
     * signedOut is true only for SignedOut; the id is null whenever getActiveProfile returns null.
     */
    override suspend fun emit(state: HarpAccountMachine.State) =
        collector.emit(getActiveProfile(state)?.id to (state == HarpAccountMachine.State.SignedOut))
}
