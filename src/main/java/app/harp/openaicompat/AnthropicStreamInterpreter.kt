/*
 * Turns Messages server-sent events into StreamEvents. Each consume call takes one event name and
 * its JSON payload, updates the shared StreamSink and the map of open blocks, then drains whatever
 * the sink has queued. finish closes any text or thinking channel still open and drains once more,
 * so it belongs after the last consume. Once the sink reports stopped, later events yield nothing.
 */
package app.harp.openaicompat

import app.harp.domain.get
import app.harp.domain.int
import app.harp.domain.string
import app.harp.providerkit.ProviderError
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent

/**
 * Interprets the Messages stream, where every block has an `index` and blocks close explicitly with
 * `content_block_stop`. Reasoning (`thinking_delta`) is a separate event kind and goes to the sink's
 * thinking channel, apart from the answer text.
 */
internal class AnthropicStreamInterpreter : CompatStreamInterpreter {
    private enum class Block { TEXT, THINKING, OTHER }

    private val sink = StreamSink()

    // Open content blocks by their stream index.
    private val blocks = LinkedHashMap<Int, Block>()

    override val stopped: Boolean
        get() = sink.stopped

    override val stopReason: StopReason?
        get() = sink.stopReason

    @Throws(ProviderError::class)
    override fun consume(
        event: String,
        data: String,
    ): List<StreamEvent> {
        if (sink.stopped) return emptyList()
        // A payload that does not parse is skipped, except under the "error" event name, where it
        // becomes a stream error with no server message.
        val root = parseEvent(data) ?: return if (event == "error") throw CompatErrors.stream(null) else emptyList()
        // An `error` field aborts the stream; its `message`, or the field itself as a string,
        // becomes the error text, with "stream_error" used when neither is a non-blank string.
        root["error"]?.let { throw CompatErrors.stream(it["message"]?.string ?: it.string) }
        // The payload's own `type` wins; the SSE event name is used only when `type` is absent.
        when (root["type"]?.string ?: event) {
            "message_start" -> {
                val message = root["message"]
                sink.start(message?.get("id")?.string.orEmpty(), message?.get("model")?.string.orEmpty())
            }
            "content_block_start" -> {
                val index = root["index"]?.int
                val kind = root["content_block"]?.get("type")?.string
                // A block start without an index is not tracked, so its later stop closes nothing.
                if (index != null) {
                    blocks[index] = when (kind) {
                        "text" -> Block.TEXT
                        "thinking" -> Block.THINKING
                        else -> Block.OTHER
                    }
                }
            }
            "content_block_delta" -> {
                val delta = root["delta"]
                when (delta?.get("type")?.string) {
                    "text_delta" -> sink.text(delta["text"]?.string.orEmpty())
                    "thinking_delta" -> sink.thinking(delta["thinking"]?.string.orEmpty())
                    else -> Unit
                }
            }
            "content_block_stop" -> {
                val index = root["index"]?.int
                // Removing the entry both forgets the block and picks the channel to close; OTHER
                // or an unseen index closes nothing.
                if (index != null) when (blocks.remove(index)) {
                    Block.TEXT -> sink.closeText()
                    Block.THINKING -> sink.closeThinking()
                    else -> Unit
                }
            }
            "message_delta" -> root["delta"]?.get("stop_reason")?.string?.takeIf { it.isNotEmpty() }?.let {
                // For example "stop_sequence" ends as END_TURN; an empty stop_reason is dropped by
                // takeIf and does not stop.
                sink.stop(stopReason(it))
            }
            "message_stop" -> {
                // Safety net: a stream that ends without a message_delta carrying stop_reason still finishes.
                sink.start("", "")
                if (!sink.stopped) sink.stop(StopReason.UNKNOWN)
            }
            "ping" -> Unit
            else -> Unit
        }
        return sink.drain()
    }

    override fun finish(): List<StreamEvent> {
        sink.closeText()
        sink.closeThinking()
        return sink.drain()
    }

    /**
     * Unrecognised reasons map to UNKNOWN instead of failing the stream.
     */
    private fun stopReason(raw: String) =
        when (raw) {
            "end_turn", "stop_sequence" -> StopReason.END_TURN
            "max_tokens" -> StopReason.MAX_TOKENS
            "tool_use" -> StopReason.TOOL_USE
            "refusal" -> StopReason.REFUSAL
            else -> StopReason.UNKNOWN
        }
}
