package app.harp.sidebar

import app.harp.enginecore.ProjectDetailMachine
import app.harp.statekit.Store

/**
 * Function adapter that sends each ProjectDetailMachine event to its store once.
 */
internal class DetailEventSender(
    private val receiver: Store<ProjectDetailMachine.State, ProjectDetailMachine.Event>,
) : (ProjectDetailMachine.Event) -> Unit {
    override fun invoke(event: ProjectDetailMachine.Event) = receiver.send(event)
}
