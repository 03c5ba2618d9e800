/*
 * Turns a flow of account states into (active profile id, signed out) pairs; each collect call
 * collects the source once, passing every state through ProfileStateMapper.
 */
package app.harp.engine

import app.harp.enginecore.account.HarpAccountMachine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileStateFlow(
    private val source: Flow<HarpAccountMachine.State>,
) : Flow<Pair<String?, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, Boolean>>) {
        source.collect(ProfileStateMapper(collector))
    }
}
