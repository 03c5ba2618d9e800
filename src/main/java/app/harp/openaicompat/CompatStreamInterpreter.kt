package app.harp.openaicompat

import app.harp.providerkit.ProviderError
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent

/**
 * Per-stream event assembler for a compat dialect. `consume` is called per SSE
 * event; `finish` closes any block that is still open.
 */
internal interface CompatStreamInterpreter {
    /**
     * Implementations throw ProviderError for error events; each call returns only events produced
     * by that event.
     */
    @Throws(ProviderError::class)
    fun consume(event: String, data: String): List<StreamEvent>
    /**
     * Called when the stream ends, whether or not a stop was seen.
     */
    fun finish(): List<StreamEvent>
    val stopped: Boolean
    val stopReason: StopReason?
}
