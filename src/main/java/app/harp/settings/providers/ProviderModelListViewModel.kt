/*
 * Wraps a Store that starts in the Ready state with a draft of the given profile. Its effect
 * handler runs SaveModels in viewModelScope and feeds the outcome back to the machine as Saved or
 * SaveFailed. Changed and Finish are queued for the UI to collect from uiEffects.
 */
package app.harp.settings.providers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.harp.enginecore.ProviderModelListMachine
import app.harp.providerkit.CustomProviderProfile
import app.harp.statekit.Store
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Runs the model list machine for one provider profile: saves go to the data source, while
 * `Changed` and `Finish` effects are passed on to the UI through [uiEffects].
 */
class ProviderModelListViewModel(
    profile: CustomProviderProfile,
    private val dataSource: ProviderSettingsDataSource,
) : ViewModel() {
    /**
     * With unlimited capacity, trySend never fails for lack of room, so getOrThrow only throws if
     * the channel is closed. Effects sent before the UI collects wait in the buffer, and
     * receiveAsFlow hands each one to a single collector.
     */
    private val updates = Channel<ProviderModelListMachine.Effect>(Channel.UNLIMITED)
    val uiEffects: Flow<ProviderModelListMachine.Effect> = updates.receiveAsFlow()

    val store: Store<ProviderModelListMachine.State, ProviderModelListMachine.Event, ProviderModelListMachine.Effect> =
        Store(
            initial = ProviderModelListMachine.State.Ready(ProviderModelListMachine.Draft(profile)),
            machine = ProviderModelListMachine,
        ) { effect, send ->
            when (effect) {
                is ProviderModelListMachine.Effect.SaveModels -> viewModelScope.launch {
                    try {
                        // The save runs in viewModelScope, so it outlives UI recreation but is
                        // cancelled when the ViewModel is cleared. Only IOException becomes
                        // SaveFailed.
                        val updated = dataSource.saveModels(
                            effect.providerID, effect.models, effect.defaultModelId,
                        )
                        send(ProviderModelListMachine.Event.Saved(updated))
                    } catch (e: IOException) {
                        // Hand the failure reason back to the machine.
                        send(ProviderModelListMachine.Event.SaveFailed(e.message.orEmpty()))
                    }
                }
                is ProviderModelListMachine.Effect.Changed,
                ProviderModelListMachine.Effect.Finish -> updates.trySend(effect).getOrThrow()
            }
        }
}
