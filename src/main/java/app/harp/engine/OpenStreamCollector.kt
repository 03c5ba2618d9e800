/*
 * Wraps every StreamEvent the provider flow emits in a Received event and hands it to send, in
 * arrival order.
 */
package app.harp.engine

import app.harp.enginecore.ReplyStreamMachine
import app.harp.providerkit.StreamEvent

import kotlinx.coroutines.flow.FlowCollector

internal class OpenStreamCollector(
    private val send: (ReplyStreamMachine.Event) -> Unit,
) : FlowCollector<StreamEvent> {
    override suspend fun emit(value: StreamEvent) {
        send(ReplyStreamMachine.Event.Received(value))
    }
}
