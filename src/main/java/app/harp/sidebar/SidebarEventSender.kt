package app.harp.sidebar

import app.harp.enginecore.SidebarSelectionMachine
import app.harp.statekit.Store

/**
 * Wraps the store so events can be handed over as a plain function.
 */
internal class SidebarEventSender(
    private val receiver: Store<SidebarSelectionMachine.State, SidebarSelectionMachine.Event>,
) : (SidebarSelectionMachine.Event) -> Unit {
    override fun invoke(event: SidebarSelectionMachine.Event) = receiver.send(event)
}
