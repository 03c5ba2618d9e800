package app.harp.openaicompat

import app.harp.domain.get
import app.harp.domain.string
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent

/**
 * The Responses API stream dialect — `event:`/`data:` blocks whose authoritative type
 * is carried in the JSON payload's `type` field, falling back to the SSE event name.
 *
 * `response.incomplete` maps its `max_output_tokens` reason to
 * [StopReason.MAX_TOKENS], `content_filter` to [StopReason.REFUSAL], anything else to
 * [StopReason.UNKNOWN]; `response.failed` and `error` events fail the stream; unknown
 * event types are ignored unless they carry a top-level `error`.
 */
class OpenAIResponsesStreamInterpreter : CompatStreamInterpreter {
    private val sink = StreamSink()
    private var refused = false

    override val stopReason: StopReason? get() = sink.stopReason
    override val stopped: Boolean get() = sink.stopped

    override fun consume(event: String, data: String): List<StreamEvent> {
        // Once stopped, every later event is ignored, including error events.
        if (sink.stopped) return emptyList()
        val payload = parseEvent(data)
        if (payload == null) {
            // A named `error` event fails the stream even when its data is unparseable.
            if (event == "error") {
                // With no parseable payload there is no server message, so null is passed.
                throw CompatErrors.stream(null)
            }
            return emptyList()  // unparseable data is ignored
        }
        // The JSON type field takes precedence over the SSE event name.
        val type = payload["type"]?.string ?: event
        val response = payload["response"]
        when (type) {
            "response.created" -> sink.start(
                id = response?.get("id")?.string ?: "",
                model = response?.get("model")?.string ?: "",
            )
            "response.reasoning_summary_text.delta" -> {
                // Content can arrive without a prior response.created, so start is also called
                // here, with an empty id and model.
                sink.start("", "")
                // After a refusal event, further thinking and text deltas are discarded.
                if (!refused) sink.thinking(payload["delta"]?.string ?: "")
            }
            "response.reasoning_summary_text.done" -> {
                sink.closeThinking()  // the deltas already carry the text
            }
            "response.output_text.delta" -> {
                sink.start("", "")
                if (!refused) sink.text(payload["delta"]?.string ?: "")
            }
            "response.output_text.done" -> {
                sink.closeText()  // the deltas already carry the text
            }
            "response.refusal.delta", "response.refusal.done" -> {
                sink.start("", "")
                refused = true
            }
            "response.completed" -> {
                sink.start("", "")
                // A refusal event seen earlier turns normal completion into REFUSAL.
                sink.stop(if (refused) StopReason.REFUSAL else StopReason.END_TURN)
            }
            "response.failed", "response.incomplete" -> {
                // A failure throws before stop, so no stop reason is recorded for it.
                if (type == "response.failed") {
                    val failure = response?.get("error")?.get("message")?.string
                        ?: payload["message"]?.string
                    throw CompatErrors.stream(failure)
                }
                sink.start("", "")
                val reason = response?.get("incomplete_details")?.get("reason")?.string
                sink.stop(
                    when (reason) {
                        "max_output_tokens" -> StopReason.MAX_TOKENS
                        "content_filter" -> StopReason.REFUSAL
                        else -> StopReason.UNKNOWN
                    },
                )
            }
            "error" -> {
                throw CompatErrors.stream(
                    payload["message"]?.string ?: payload["error"]?.get("message")?.string,
                )
            }
            else -> {  // in-band error objects inside other payloads
                payload["error"]?.let {
                    // Uses the error's message field, and otherwise the error value read as a
                    // string.
                    throw CompatErrors.stream(it["message"]?.string ?: it.string)
                }
            }
        }
        return sink.drain()
    }

    override fun finish(): List<StreamEvent> {
        sink.closeText(); sink.closeThinking()  // close any blocks still open
        return sink.drain()
    }
}
