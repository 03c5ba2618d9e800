package app.harp.engine

import app.harp.enginecore.account.HarpAccountMachine
import app.harp.enginecore.account.activeProfile
import kotlinx.coroutines.flow.FlowCollector

// Maps an account state to (active profile id, signed out).
internal class ProfileStateMapper(
    private val collector: FlowCollector<Pair<String?, Boolean>>,
) : FlowCollector<HarpAccountMachine.State> {
    /**
     * signedOut is true only for SignedOut; the id is null whenever activeProfile is null.
     */
    override suspend fun emit(state: HarpAccountMachine.State) =
        collector.emit(state.activeProfile?.id to (state == HarpAccountMachine.State.SignedOut))
}
