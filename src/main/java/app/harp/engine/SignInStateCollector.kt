/*
 * Drives app launch and model loading from (profile id, signed out) pairs. A profile sends
 * SignedIn and restarts the model load in the environment scope. A sign-out cancels the load,
 * clears managed models and sends SignedOut. The shared Job reference holds the latest load job.
 */
package app.harp.engine

import app.harp.enginecore.AppLaunchMachine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Receives (active profile id, signed out) and drives the launch machine and model loading.
internal class SignInStateCollector(
    private val engine: ChatEngine,
    private val modelLoad: Ref.ObjectRef<Job?>,
) : FlowCollector<Pair<String?, Boolean>> {
    override suspend fun emit(value: Pair<String?, Boolean>) {
        val (profileId, signedOut) = value
        if (profileId != null) {
            // Skipped when already Ready, so repeated profile emissions don't resend SignedIn.
            if (engine.launch.state != AppLaunchMachine.State.Ready) {
                engine.launch.send(AppLaunchMachine.Event.SignedIn)
            }
            modelLoad.element?.cancel()
            modelLoad.element = engine.env.scope.launch(CoroutineName("load_harp_models")) {
                loadHarpModelsWithIo(engine)
            }
        } else if (signedOut) {
            modelLoad.element?.cancel()
            modelLoad.element = null
            engine.env.managedModels.clear()
            if (engine.launch.state != AppLaunchMachine.State.SignInRequired) {
                engine.launch.send(AppLaunchMachine.Event.SignedOut)
            }
        }
    }
}
