/*
 * Fills buffers that the caller owns while a stream is collected, and the caller reads the text
 * and refusal flag afterwards.
 */
package app.harp.engine

import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Collects streamed text and records whether the stream stopped with a refusal. */
internal class TextCollector(private val text: StringBuilder, private val refused: Ref.BooleanRef) :
    FlowCollector<StreamEvent> {
    override suspend fun emit(value: StreamEvent) {
        // Each Stopped event overwrites the flag, so a later non-refusal stop resets it to false,
        // and all other events are ignored.
        when (value) {
            is StreamEvent.TextDelta -> text.append(value.text)
            is StreamEvent.Stopped -> refused.element = value.reason == StopReason.REFUSAL
            else -> Unit
        }
    }
}
