package app.harp.sidebar

import app.harp.enginecore.SidebarSelectionMachine
import app.harp.statekit.Store

/**
 * Behaves the same as SidebarEventSender: each event goes straight to send.
 */
internal class SidebarEventRelay(
    private val receiver: Store<SidebarSelectionMachine.State, SidebarSelectionMachine.Event>,
) : (SidebarSelectionMachine.Event) -> Unit {
    override fun invoke(event: SidebarSelectionMachine.Event) = receiver.send(event)
}
