/*
 * Turns one streamed message response, delivered as server-sent events, into StreamEvents and
 * keeps a copy of each content block for building artifacts. consume parses each payload, throws
 * ProviderError for error payloads, and dispatches on `type`. A block start appends to `blocks`, a
 * delta patches the stored block through indexMap, and a stop closes the index. All text passes
 * through ProtocolTagFilterMachine, whose state persists between calls, and only the text it emits
 * is forwarded and stored. A stop reason flushes the filter, then emits Artifacts built by
 * makeArtifacts, then Stopped.
 */
package app.harp.deepseek

import app.harp.domain.Citation
import app.harp.domain.SearchResult
import app.harp.domain.get
import app.harp.domain.array
import app.harp.domain.int
import app.harp.domain.string
import app.harp.domain.isSwiftBlank
import app.harp.domain.parseJson
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.ServerToolActivity
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent
import app.harp.statekit.StateKitDiagnostics
import app.harp.statekit.Transition
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeepSeekStreamInterpreter {
    /**
     * Stream block index to the kind of block opened there, so content_block_stop can choose
     * between TextEnded, ThinkingEnded or no event.
     */
    private val open = mutableMapOf<Int, Open>()
    /**
     * Block JSON in start order; text, thinking, signature and citation deltas replace entries in
     * place, and makeArtifacts reads this list.
     */
    private val blocks = mutableListOf<JsonElement>()
    /**
     * Stream index to position in blocks, set only for text and thinking blocks, so deltas for any
     * other index are dropped; the entry is removed on stop, so deltas arriving after a stop are
     * dropped too.
     */
    private val indexMap = mutableMapOf<Int, Int>()
    /**
     * Fallback target for emitted text that has no block position, as when the filter is flushed
     * at message end.
     */
    private var lastTextBlockPos: Int? = null

    /**
     * Set only by message_stop; a message_delta carrying a stop reason leaves it false.
     */
    var stopped: Boolean = false
        private set

    /** Handles one SSE event; the JSON `type` field selects how the payload is interpreted. */
    fun consume(event: String, data: String): List<StreamEvent> {
        // Unparsable data on an "error" event still surfaces as a ProviderError with the raw text;
        // any other unparsable event yields nothing.
        val parsed = try {
            parseJson(data)
        } catch (e: SerializationException) {
            if (event == "error") throw ProviderError(ProviderErrorKind.STREAM, data)
            return emptyList()
        }
        // An error object with a string message throws that message whatever the event name; an
        // error without one falls through to the next check.
        parsed["error"]?.let { it["message"]?.let { m -> m.string }?.let { throw ProviderError(ProviderErrorKind.STREAM, it) } }
        if (event == "error") throw ProviderError(ProviderErrorKind.STREAM, data)

        // A payload without a string type yields no events.
        return when (parsed["type"]?.string ?: return emptyList()) {
            "message_start" -> {
                val msg = parsed["message"]
                // A missing id or model becomes an empty string.
                listOf(StreamEvent.Started(msg?.get("id")?.string ?: "", parsed["message"]?.get("model")?.string ?: ""))
            }
            "content_block_start" -> {
                val index = parsed["index"]?.int ?: return emptyList()
                val block = parsed["content_block"] ?: return emptyList()
                startBlock(index, block)
            }
            "content_block_delta" -> {
                val index = parsed["index"]?.int ?: return emptyList()
                val delta = parsed["delta"] ?: return emptyList()
                applyDelta(index, delta)
            }
            "content_block_stop" -> {
                val index = parsed["index"]?.int ?: return emptyList()
                // remove returns null for an unknown or already closed index, so a repeated stop
                // emits nothing.
                val was = open.remove(index)
                indexMap.remove(index)
                when (was) {
                    Open.TEXT -> listOf(StreamEvent.TextEnded)
                    Open.THINKING -> listOf(StreamEvent.ThinkingEnded)
                    else -> emptyList()
                }
            }
            "message_delta" -> {
                val delta = parsed["delta"]
                val events = mutableListOf<StreamEvent>()
                // An empty title is skipped.
                delta?.get("title")?.string?.takeIf { it.isNotEmpty() }?.let { events += StreamEvent.Title(it) }
                val stopReason = delta?.get("stop_reason")?.string
                if (!stopReason.isNullOrEmpty()) {
                    // end_turn and stop_sequence both map to END_TURN; any unlisted reason maps to
                    // UNKNOWN.
                    val reason = when (stopReason) {
                        "end_turn", "stop_sequence" -> StopReason.END_TURN
                        "max_tokens" -> StopReason.MAX_TOKENS
                        "refusal" -> StopReason.REFUSAL
                        "tool_use" -> StopReason.TOOL_USE
                        else -> StopReason.UNKNOWN
                    }
                    // Flushing first appends held-back text to the last text block, so the
                    // Artifacts built next include it; the order is TextDelta, Artifacts, Stopped.
                    events += finishTagFilter()
                    events += StreamEvent.Artifacts(artifacts().encoded())
                    events += StreamEvent.Stopped(reason)
                }
                events
            }
            "message_stop" -> {
                stopped = true
                // Any text flushed here comes after the Artifacts already sent in message_delta.
                finishTagFilter()
            }
            else -> emptyList()
        }
    }

    /**
     * Flushes the tag filter without changing stopped; emitted text goes to the last text block.
     */
    fun finish(): List<StreamEvent> = finishTagFilter()

    /**
     * Rebuilt from the current blocks on every call.
     */
    fun artifacts(): DeepSeekArtifacts = makeArtifacts(blocks)

    private fun startBlock(index: Int, block: JsonElement): List<StreamEvent> {
        when (block["type"]?.string) {
            "text" -> {
                open[index] = Open.TEXT
                val pos = blocks.size
                // pos is taken before the append, so it equals the index of the new entry.
                indexMap[index] = pos; lastTextBlockPos = pos
                val start = block["text"]?.string ?: ""
                // The stored copy starts with empty text and the initial text is pushed through
                // the filter below, so stored text matches what was forwarded; a non-object block
                // is stored as is and never accumulates text.
                blocks += if (block is JsonObject) JsonObject(block + ("text" to JsonPrimitive(""))) else block
                // TextStarted always precedes any delta produced from the starting text.
                return listOf(StreamEvent.TextStarted) + filterText(start, pos)
            }
            "thinking" -> {
                open[index] = Open.THINKING
                indexMap[index] = blocks.size
                blocks += block
                val thinking = block["thinking"]?.string ?: ""
                val events = mutableListOf<StreamEvent>(StreamEvent.ThinkingStarted)
                if (thinking.isNotEmpty()) events += StreamEvent.ThinkingDelta(thinking)
                return events
            }
            "server_tool_use" -> {
                // Tool blocks get no indexMap entry, so they are stored unchanged and deltas for
                // them are ignored.
                open[index] = Open.OTHER
                blocks += block
                val input = block["input"]
                return when (input?.get("action")?.string) {
                    "search" -> {
                        // Non-string query entries are dropped.
                        val queries = (input?.get("queries")?.array ?: emptyList()).mapNotNull { it.string }
                        listOf(StreamEvent.Tool(ServerToolActivity.Searching(queries)))
                    }
                    "read_link" -> listOf(StreamEvent.Tool(ServerToolActivity.ReadingLink(input?.get("url")?.string ?: "")))
                    "open_page" -> listOf(StreamEvent.Tool(ServerToolActivity.OpeningPage(input?.get("url")?.string ?: "")))
                    else -> emptyList()
                }
            }
            "web_search_tool_result" -> {
                open[index] = Open.OTHER
                blocks += block
                val content = block["content"]?.array ?: emptyList()
                val results = content.mapNotNull { item ->
                    if (item["type"]?.string == "web_search_result") {
                        // Results without a url are skipped; the title falls back to the url.
                        val url = item["url"]?.string ?: return@mapNotNull null
                        SearchResult(
                            url,
                            item["title"]?.string ?: url,
                            item["snippet"]?.string,
                            item["site_name"]?.string,
                        )
                    } else null
                }
                // One error item marks the whole activity Failed and discards results parsed
                // alongside it.
                val failed = content.any { item -> item["type"]?.string == "web_search_tool_result_error" }
                return listOf(StreamEvent.Tool(if (failed) ServerToolActivity.Failed("search_unavailable") else ServerToolActivity.SearchResults(results)))
            }
            "web_fetch_tool_result" -> {
                open[index] = Open.OTHER
                blocks += block
                val content = block["content"]
                // Here content is a single object, not an array as in search results.
                if (content != null && content["type"]?.string == "web_fetch_result") {
                    val url = content["url"]?.string ?: ""
                    return listOf(StreamEvent.Tool(ServerToolActivity.ReadLinkDone(url, content["content"]?.get("title")?.string)))
                }
                // A missing error_code reports "unavailable".
                return listOf(StreamEvent.Tool(ServerToolActivity.Failed(content?.get("error_code")?.string ?: "unavailable")))
            }
            else -> { open[index] = Open.OTHER; return emptyList() }
        }
    }

    private fun applyDelta(index: Int, delta: JsonElement): List<StreamEvent> {
        val pos = indexMap[index] ?: return emptyList()
        // A position whose stored block is not an object ignores all deltas.
        val current = (blocks[pos] as? JsonObject) ?: return emptyList()
        when (delta["type"]?.string) {
            "text_delta" -> return filterText(delta["text"]?.string ?: "", pos)
            "thinking_delta" -> {
                val chunk = delta["thinking"]?.string ?: ""
                // Example: stored "ab" plus chunk "c" stores "abc"; an empty chunk rewrites the
                // same value and emits nothing.
                val accumulated = (current["thinking"]?.string ?: "") + chunk
                blocks[pos] = JsonObject(current + ("thinking" to JsonPrimitive(accumulated)))
                return if (chunk.isEmpty()) emptyList() else listOf(StreamEvent.ThinkingDelta(chunk))
            }
            "signature_delta" -> {
                val chunk = delta["signature"]?.string ?: ""
                val accumulated = (current["signature"]?.string ?: "") + chunk
                blocks[pos] = JsonObject(current + ("signature" to JsonPrimitive(accumulated)))
                // Signatures accumulate into the block without any event.
                return emptyList()
            }
            "citations_delta" -> {
                val citation = delta["citation"] ?: return emptyList()
                // A citation without a url is neither stored nor emitted.
                val url = citation["url"]?.string ?: return emptyList()
                val existing = current["citations"]?.array ?: emptyList()
                val citations = existing + citation
                blocks[pos] = JsonObject(current + ("citations" to JsonArray(citations)))
                // Citation number = count of distinct URLs cited so far in this block.
                val ordinal = citations.mapNotNull { item -> item["url"]?.string }.toSet().size
                val title = citation["title"]?.string ?: url
                return listOf(StreamEvent.CitationEvent(Citation(ordinal, url, title)))
            }
            else -> return emptyList()
        }
    }

    private fun filterText(raw: String, blockPos: Int?): List<StreamEvent> {
        // Empty text does not step the filter.
        if (raw.isEmpty()) return emptyList()
        return stepTagFilter(ProtocolTagFilterMachine.Event.Push(raw), blockPos)
    }

    /**
     * A null position makes applyFilterEffects fall back to lastTextBlockPos.
     */
    private fun finishTagFilter(): List<StreamEvent> = stepTagFilter(ProtocolTagFilterMachine.Event.Finish, null)

    private fun stepTagFilter(event: ProtocolTagFilterMachine.Event, blockPos: Int?): List<StreamEvent> {
        // State advances only on Move; Ignore and Invalid leave it as is and emit nothing, and
        // Invalid is reported to diagnostics.
        return when (val t = ProtocolTagFilterMachine.transition(tagFilterState, event)) {
            is Transition.Move -> {
                tagFilterState = t.state
                applyFilterEffects(t.effects, blockPos)
            }
            Transition.Ignore -> emptyList()
            is Transition.Invalid -> { StateKitDiagnostics.onInvalid(t.reason); emptyList() }
        }
    }

    private fun applyFilterEffects(
        effects: List<ProtocolTagFilterMachine.Effect>,
        blockPos: Int?,
    ): List<StreamEvent> {
        // All Emit effects are joined into one TextDelta; other effect kinds are ignored here.
        val emitted = effects.filterIsInstance<ProtocolTagFilterMachine.Effect.Emit>().joinToString("") { it.text }
        if (emitted.isEmpty()) return emptyList()
        val pos = blockPos ?: lastTextBlockPos
        // The bounds check skips storage when no text block exists yet, but the delta is still
        // emitted.
        if (pos != null && pos < blocks.size) {
            val current = blocks[pos]
            if (current is JsonObject) {
                val accumulated = (current["text"]?.string ?: "") + emitted
                blocks[pos] = JsonObject(current + ("text" to JsonPrimitive(accumulated)))
            }
        }
        return listOf(StreamEvent.TextDelta(emitted))
    }

    private enum class Open { TEXT, THINKING, OTHER }

    /**
     * Not reset when a new text block starts, so filter state carries across text blocks of the
     * response.
     */
    private var tagFilterState: ProtocolTagFilterMachine.State = ProtocolTagFilterMachine.State.Leading("", false)

    companion object {
        /** Builds DeepSeekArtifacts from the accumulated response blocks. */
        fun makeArtifacts(blocks: List<JsonElement>): DeepSeekArtifacts {
            // Collects tool_use_ids of read_link fetch results that succeeded and have a blank
            // signature; the tool use and result blocks with these ids are left out of replay.
            val openedToolIDs = blocks
                .filter { block -> block["type"]?.string == "web_fetch_tool_result" && block["kind"]?.string == "read_link" }
                .mapNotNull { block ->
                    val content = block["content"]
                    if (content != null && content["type"]?.string == "web_fetch_result" && (block["signature"]?.string ?: "").isSwiftBlank()) {
                        block["tool_use_id"]?.string
                    } else null
                }
                .toSet()
            val replay = mutableListOf<JsonElement>()
            val themed = mutableListOf<JsonElement>()
            var toolSeen = false
            var textStarted = false
            // textStarted is true while consecutive text blocks are being merged; every other
            // block type clears it.
            for (block in blocks) {
                when (block["type"]?.string) {
                    "text" -> {
                        val text = block["text"]?.string ?: ""
                        val last = replay.lastOrNull()
                        // Example: adjacent text blocks "a" and "b" become one replay item "ab".
                        if (textStarted && last is JsonObject) {
                            val index = replay.size - 1
                            val prior = last["text"]?.string ?: ""
                            replay[index] = JsonObject(last + ("text" to JsonPrimitive(prior + text)))
                        } else {
                            val lastType = last?.get("type")?.string
                            // Thinking is not added to replay, so text, thinking, text leaves a
                            // text item last with textStarted false; the new item then starts with
                            // "\n\n", giving items "a" and "\n\nb".
                            val separator = if (lastType == "text") "\n\n" else ""
                            replay += buildJsonObject { put("type", "text"); put("text", JsonPrimitive(separator + text)) }
                            textStarted = true
                        }
                    }
                    "thinking" -> {
                        val thinking = block["thinking"]?.string ?: ""
                        val signature = block["signature"]?.string ?: ""
                        // Blank thinking is dropped; the signature is kept even when empty.
                        if (!thinking.isSwiftBlank()) {
                            themed += buildJsonObject { put("type", "thinking"); put("thinking", JsonPrimitive(thinking)); put("signature", JsonPrimitive(signature)) }
                        }
                        textStarted = false
                    }
                    "server_tool_use" -> {
                        toolSeen = true
                        // Only read_link tool uses are replayed, copying just the listed keys that
                        // are present.
                        if (block["kind"]?.string == "read_link") {
                            val id = block["id"]?.string
                            if (id != null && id !in openedToolIDs) {
                                replay += buildJsonObject {
                                    for (key in listOf("type", "id", "name", "input", "kind")) block[key]?.let { put(key, it) }
                                }
                            }
                        }
                        textStarted = false
                    }
                    "web_fetch_tool_result" -> {
                        toolSeen = true
                        if (block["kind"]?.string == "read_link") {
                            val toolUseID = block["tool_use_id"]?.string
                            if (toolUseID != null && toolUseID !in openedToolIDs) replay += block
                        }
                        textStarted = false
                    }
                    "web_search_tool_result" -> { toolSeen = true; textStarted = false }
                    else -> textStarted = false
                }
            }
            // Removed after merging, so a text block whose filtered text stayed empty leaves no
            // item, though it still split a merge.
            replay.removeAll { item -> item["type"]?.string == "text" && (item["text"]?.string ?: "").isEmpty() }
            // toolSeen is true when any of the three tool block types appeared, even if nothing
            // was replayed.
            return DeepSeekArtifacts(replay, themed, toolSeen)
        }
    }
}
