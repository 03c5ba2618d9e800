/*
 * Turns the Chat Completions SSE stream into harp stream events. Each `consume` call reads one
 * event and feeds its first choice's deltas into a shared StreamSink, then returns whatever the
 * sink has buffered. A refusal seen in any delta sets a flag that stays on. From then on, later
 * text and reasoning are suppressed and the stop reason becomes REFUSAL. Once the sink has
 * stopped, further events are ignored. `finish` closes the open text and thinking blocks.
 */
package app.harp.openaicompat

import app.harp.domain.get
import app.harp.domain.array
import app.harp.domain.string
import app.harp.providerkit.ProviderError
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent

/**
 * Assembles OpenAI Chat Completions SSE deltas into harp [StreamEvent]s.
 * `finish` flushes whatever block is still open.
 */
internal class OpenAIChatStreamInterpreter : CompatStreamInterpreter {
    private val sink = StreamSink()
    private var refused = false

    override val stopped: Boolean get() = sink.stopped
    override val stopReason: StopReason? get() = sink.stopReason

    @Throws(ProviderError::class)
    override fun consume(event: String, data: String): List<StreamEvent> {
        if (sink.stopped) return emptyList()
        // The `[DONE]` marker stops with UNKNOWN, or with REFUSAL if a refusal was seen. It has
        // effect only when no finish_reason has stopped the stream first.
        if (data == "[DONE]") {
            sink.stop(if (refused) StopReason.REFUSAL else StopReason.UNKNOWN)
            return sink.drain()
        }
        val root = parseEvent(data)
        if (event == "error") {
            val message = root?.get("error")?.get("message")?.string
                ?: root?.get("message")?.string
            throw CompatErrors.stream(message)
        }
        // Data that is not valid JSON on a normal event is skipped silently rather than failing
        // the stream.
        if (root == null) return emptyList()
        root["error"]?.let {
            // Handles both `{"error":{"message":...}}` and a bare string error.
            val message = it["message"]?.string ?: it.string
            throw CompatErrors.stream(message)
        }
        sink.start(root["id"]?.string.orEmpty(), root["model"]?.string.orEmpty())
        // Only the first choice is read; any other choices are ignored.
        val choice = root["choices"]?.array?.firstOrNull()
        if (choice != null) {
            val delta = choice["delta"]
            val refusal = delta?.get("refusal")?.string
            if (!refusal.isNullOrEmpty()) refused = true
            if (!refused) {
                // Both `reasoning_content` and `reasoning` feed the thinking block, so a chunk
                // carrying both adds both.
                delta?.get("reasoning_content")?.string?.let { sink.thinking(it) }
                delta?.get("reasoning")?.string?.let { sink.thinking(it) }
                delta?.get("content")?.string?.let { sink.text(it) }
            }
            choice["finish_reason"]?.string?.let {
                sink.stop(if (refused) StopReason.REFUSAL else mapStopReason(it))
            }
        }
        return sink.drain()
    }

    override fun finish(): List<StreamEvent> {
        sink.closeText()
        sink.closeThinking()
        return sink.drain()
    }

    /**
     * For example, "length" maps to MAX_TOKENS, and an unrecognised value such as "eos" maps to
     * UNKNOWN.
     */
    private fun mapStopReason(raw: String): StopReason = when (raw) {
        "stop", "end_turn" -> StopReason.END_TURN
        "tool_calls", "tool_use", "function_call" -> StopReason.TOOL_USE
        "length", "max_tokens" -> StopReason.MAX_TOKENS
        "content_filter", "refusal" -> StopReason.REFUSAL
        else -> StopReason.UNKNOWN
    }
}
