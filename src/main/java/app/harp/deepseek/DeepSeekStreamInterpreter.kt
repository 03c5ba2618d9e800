package app.harp.deepseek

import app.harp.domain.Citation
import app.harp.domain.SearchResult
import app.harp.domain.get
import app.harp.domain.getArray
import app.harp.domain.getInt
import app.harp.domain.getString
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
     * Keyed by the stream's block index. Entries are dropped on content_block_stop, so an index
     * can be reused later.
     */
    private val open = mutableMapOf<Int, Open>()
    private val blocks = mutableListOf<JsonElement>()
    /**
     * Maps a stream index to its position in blocks. Only text and thinking blocks get an entry,
     * so deltas for any other block type are ignored.
     */
    private val indexMap = mutableMapOf<Int, Int>()
    /**
     * Position of the most recent text block. Filter output that is not tied to a chunk, such as a
     * final flush, is appended here.
     */
    private var lastTextBlockPos: Int? = null

    /**
     * Set only by message_stop. A stop_reason in message_delta emits Stopped but leaves this
     * false.
     */
    var stopped: Boolean = false
        private set

    /** Handles one SSE event; the JSON `type` field selects how the payload is interpreted. */
    fun consume(event: String, data: String): List<StreamEvent> {
        // A body that is not JSON counts as a failure only on an "error" event. Otherwise the
        // event is dropped.
        val parsed = try {
            parseJson(data)
        } catch (e: SerializationException) {
            if (event == "error") throw ProviderError(ProviderErrorKind.STREAM, data)
            return emptyList()
        }
        get(parsed, "error")?.let { get(it, "message")?.let { m -> getString(m) }?.let { throw ProviderError(ProviderErrorKind.STREAM, it) } }
        // An "error" event fails even when its JSON carries no error.message.
        if (event == "error") throw ProviderError(ProviderErrorKind.STREAM, data)

        return when (get(parsed, "type")?.let { getString(it) } ?: return emptyList()) {
            "message_start" -> {
                val msg = get(parsed, "message")
                // A missing id or model becomes an empty string rather than skipping the event.
                listOf(StreamEvent.Started(msg?.let { get(it, "id") }?.let { getString(it) } ?: "", get(parsed, "message")?.let { get(it, "model") }?.let { getString(it) } ?: ""))
            }
            "content_block_start" -> {
                val index = get(parsed, "index")?.let { getInt(it) } ?: return emptyList()
                val block = get(parsed, "content_block") ?: return emptyList()
                startBlock(index, block)
            }
            "content_block_delta" -> {
                val index = get(parsed, "index")?.let { getInt(it) } ?: return emptyList()
                val delta = get(parsed, "delta") ?: return emptyList()
                applyDelta(index, delta)
            }
            "content_block_stop" -> {
                val index = get(parsed, "index")?.let { getInt(it) } ?: return emptyList()
                // Both maps are cleared, so any later delta for this index finds no position and
                // is dropped.
                val was = open.remove(index)
                indexMap.remove(index)
                when (was) {
                    Open.TEXT -> listOf(StreamEvent.TextEnded)
                    Open.THINKING -> listOf(StreamEvent.ThinkingEnded)
                    else -> emptyList()
                }
            }
            "message_delta" -> {
                val delta = get(parsed, "delta")
                val events = mutableListOf<StreamEvent>()
                delta?.let { get(it, "title") }?.let { getString(it) }?.takeIf { it.isNotEmpty() }?.let { events += StreamEvent.Title(it) }
                val stopReason = delta?.let { get(it, "stop_reason") }?.let { getString(it) }
                // Artifacts and Stopped are emitted only for a non-empty stop_reason. Unrecognised
                // reasons map to UNKNOWN.
                if (!stopReason.isNullOrEmpty()) {
                    val reason = when (stopReason) {
                        "end_turn", "stop_sequence" -> StopReason.END_TURN
                        "max_tokens" -> StopReason.MAX_TOKENS
                        "refusal" -> StopReason.REFUSAL
                        "tool_use" -> StopReason.TOOL_USE
                        else -> StopReason.UNKNOWN
                    }
                    // Text held back by the tag filter must be flushed into blocks first, or the
                    // artifacts built on the next line would lack it.
                    events += finishTagFilter()
                    events += StreamEvent.Artifacts(artifacts().encoded())
                    events += StreamEvent.Stopped(reason)
                }
                events
            }
            "message_stop" -> {
                stopped = true
                finishTagFilter()
            }
            else -> emptyList()
        }
    }

    /**
     * Releases any text the tag filter is still holding when the stream ends without message_stop.
     */
    fun finish(): List<StreamEvent> = finishTagFilter()

    /**
     * Rebuilt from the current blocks on every call, so it reflects only what has streamed so far.
     */
    fun artifacts(): DeepSeekArtifacts = makeArtifacts(blocks)

    private fun startBlock(index: Int, block: JsonElement): List<StreamEvent> {
        when (get(block, "type")?.let { getString(it) }) {
            "text" -> {
                open[index] = Open.TEXT
                val pos = blocks.size
                indexMap[index] = pos; lastTextBlockPos = pos
                val start = get(block, "text")?.let { getString(it) } ?: ""
                // The stored text starts empty because only filtered output is appended, through
                // applyFilterEffects. The raw start text goes through the filter like any delta.
                blocks += if (block is JsonObject) JsonObject(block + ("text" to JsonPrimitive(""))) else block
                return listOf(StreamEvent.TextStarted) + filterText(start, pos)
            }
            "thinking" -> {
                open[index] = Open.THINKING
                // Unlike text, the initial thinking is stored as received, and deltas are appended
                // to it.
                indexMap[index] = blocks.size
                blocks += block
                val thinking = get(block, "thinking")?.let { getString(it) } ?: ""
                val events = mutableListOf<StreamEvent>(StreamEvent.ThinkingStarted)
                if (thinking.isNotEmpty()) events += StreamEvent.ThinkingDelta(thinking)
                return events
            }
            "server_tool_use" -> {
                open[index] = Open.OTHER
                blocks += block
                val input = get(block, "input")
                return when (input?.let { get(it, "action") }?.let { getString(it) }) {
                    "search" -> {
                        val queries = (input?.let { get(it, "queries") }?.let { getArray(it) } ?: emptyList()).mapNotNull { getString(it) }
                        listOf(StreamEvent.Tool(ServerToolActivity.Searching(queries)))
                    }
                    "read_link" -> listOf(StreamEvent.Tool(ServerToolActivity.ReadingLink(input?.let { get(it, "url") }?.let { getString(it) } ?: "")))
                    "open_page" -> listOf(StreamEvent.Tool(ServerToolActivity.OpeningPage(input?.let { get(it, "url") }?.let { getString(it) } ?: "")))
                    else -> emptyList()
                }
            }
            "web_search_tool_result" -> {
                open[index] = Open.OTHER
                blocks += block
                val content = get(block, "content")?.let { getArray(it) } ?: emptyList()
                val results = content.mapNotNull { item ->
                    if (get(item, "type")?.let { getString(it) } == "web_search_result") {
                        val url = get(item, "url")?.let { getString(it) } ?: return@mapNotNull null
                        SearchResult(
                            url,
                            get(item, "title")?.let { getString(it) } ?: url,
                            get(item, "snippet")?.let { getString(it) },
                            get(item, "site_name")?.let { getString(it) },
                        )
                    } else null
                }
                // A single error item turns the whole result into Failed, even if valid results
                // were also present.
                val failed = content.any { item -> get(item, "type")?.let { getString(it) } == "web_search_tool_result_error" }
                return listOf(StreamEvent.Tool(if (failed) ServerToolActivity.Failed("search_unavailable") else ServerToolActivity.SearchResults(results)))
            }
            "web_fetch_tool_result" -> {
                open[index] = Open.OTHER
                blocks += block
                val content = get(block, "content")
                if (content != null && get(content, "type")?.let { getString(it) } == "web_fetch_result") {
                    val url = get(content, "url")?.let { getString(it) } ?: ""
                    return listOf(StreamEvent.Tool(ServerToolActivity.ReadLinkDone(url, get(content, "content")?.let { get(it, "title") }?.let { getString(it) })))
                }
                // A missing error_code falls back to "unavailable".
                return listOf(StreamEvent.Tool(ServerToolActivity.Failed(content?.let { get(it, "error_code") }?.let { getString(it) } ?: "unavailable")))
            }
            else -> { open[index] = Open.OTHER; return emptyList() }
        }
    }

    private fun applyDelta(index: Int, delta: JsonElement): List<StreamEvent> {
        val pos = indexMap[index] ?: return emptyList()
        // A block stored as a non-object cannot be updated, so its deltas are dropped.
        val current = (blocks[pos] as? JsonObject) ?: return emptyList()
        when (get(delta, "type")?.let { getString(it) }) {
            "text_delta" -> return filterText(get(delta, "text")?.let { getString(it) } ?: "", pos)
            "thinking_delta" -> {
                val chunk = get(delta, "thinking")?.let { getString(it) } ?: ""
                val accumulated = (current["thinking"]?.let { getString(it) } ?: "") + chunk
                blocks[pos] = JsonObject(current + ("thinking" to JsonPrimitive(accumulated)))
                return if (chunk.isEmpty()) emptyList() else listOf(StreamEvent.ThinkingDelta(chunk))
            }
            "signature_delta" -> {
                val chunk = get(delta, "signature")?.let { getString(it) } ?: ""
                val accumulated = (current["signature"]?.let { getString(it) } ?: "") + chunk
                blocks[pos] = JsonObject(current + ("signature" to JsonPrimitive(accumulated)))
                return emptyList()
            }
            "citations_delta" -> {
                val citation = get(delta, "citation") ?: return emptyList()
                val url = get(citation, "url")?.let { getString(it) } ?: return emptyList()
                val existing = current["citations"]?.let { getArray(it) } ?: emptyList()
                // Repeated URLs stay in the list but do not raise the ordinal. Citing a, b, a
                // gives ordinals 1, 2, 2.
                val citations = existing + citation
                blocks[pos] = JsonObject(current + ("citations" to JsonArray(citations)))
                // Citation number = count of distinct URLs cited so far in this block.
                val ordinal = citations.mapNotNull { item -> get(item, "url")?.let { getString(it) } }.toSet().size
                val title = get(citation, "title")?.let { getString(it) } ?: url
                return listOf(StreamEvent.CitationEvent(Citation(ordinal, url, title)))
            }
            else -> return emptyList()
        }
    }

    private fun filterText(raw: String, blockPos: Int?): List<StreamEvent> {
        // Empty chunks never reach the filter, so they cause no state change and no event.
        if (raw.isEmpty()) return emptyList()
        return stepTagFilter(ProtocolTagFilterMachine.Event.Push(raw), blockPos)
    }

    /**
     * A null blockPos makes any flushed text land in lastTextBlockPos.
     */
    private fun finishTagFilter(): List<StreamEvent> = stepTagFilter(ProtocolTagFilterMachine.Event.Finish, null)

    private fun stepTagFilter(event: ProtocolTagFilterMachine.Event, blockPos: Int?): List<StreamEvent> {
        return when (val t = ProtocolTagFilterMachine.transition(tagFilterState, event)) {
            is Transition.Move -> {
                tagFilterState = t.state
                applyFilterEffects(t.effects, blockPos)
            }
            // Ignore keeps the current state and emits nothing.
            Transition.Ignore -> emptyList()
            is Transition.Invalid -> { StateKitDiagnostics.onInvalid(t.reason); emptyList() }
        }
    }

    private fun applyFilterEffects(
        effects: List<ProtocolTagFilterMachine.Effect>,
        blockPos: Int?,
    ): List<StreamEvent> {
        // All Emit effects from one step are joined into a single TextDelta.
        val emitted = effects.filterIsInstance<ProtocolTagFilterMachine.Effect.Emit>().joinToString("") { it.text }
        if (emitted.isEmpty()) return emptyList()
        val pos = blockPos ?: lastTextBlockPos
        // The bounds check guards against a position recorded for a block that is not in blocks.
        if (pos != null && pos < blocks.size) {
            val current = blocks[pos]
            if (current is JsonObject) {
                val accumulated = (current["text"]?.let { getString(it) } ?: "") + emitted
                blocks[pos] = JsonObject(current + ("text" to JsonPrimitive(accumulated)))
            }
        }
        return listOf(StreamEvent.TextDelta(emitted))
    }

    private enum class Open { TEXT, THINKING, OTHER }

    private var tagFilterState: ProtocolTagFilterMachine.State = ProtocolTagFilterMachine.State.Leading("", false)

    companion object {
        /** Builds DeepSeekArtifacts from the accumulated response blocks. */
        fun makeArtifacts(blocks: List<JsonElement>): DeepSeekArtifacts {
            // IDs of read_link fetches that succeeded with a blank signature. Both the tool use
            // and the result for these IDs are left out of replay.
            val openedToolIDs = blocks
                .filter { block -> get(block, "type")?.let { getString(it) } == "web_fetch_tool_result" && get(block, "kind")?.let { getString(it) } == "read_link" }
                .mapNotNull { block ->
                    val content = get(block, "content")
                    if (content != null && get(content, "type")?.let { getString(it) } == "web_fetch_result" && (get(block, "signature")?.let { getString(it) } ?: "").isSwiftBlank()) {
                        get(block, "tool_use_id")?.let { getString(it) }
                    } else null
                }
                .toSet()
            val replay = mutableListOf<JsonElement>()
            val themed = mutableListOf<JsonElement>()
            var toolSeen = false
            var textStarted = false
            for (block in blocks) {
                when (get(block, "type")?.let { getString(it) }) {
                    "text" -> {
                        val text = get(block, "text")?.let { getString(it) } ?: ""
                        val last = replay.lastOrNull()
                        // Text blocks that directly follow each other are merged into one replay
                        // item. Any other block type resets textStarted.
                        if (textStarted && last is JsonObject) {
                            val index = replay.size - 1
                            val prior = last["text"]?.let { getString(it) } ?: ""
                            replay[index] = JsonObject(last + ("text" to JsonPrimitive(prior + text)))
                        } else {
                            val lastType = last?.let { get(it, "type") }?.let { getString(it) }
                            // Text separated from earlier text only by non-replayed blocks, such
                            // as thinking, starts a new item prefixed with a blank line. For
                            // example, "A", thinking, "B" gives the items "A" and "\n\nB".
                            val separator = if (lastType == "text") "\n\n" else ""
                            replay += buildJsonObject { put("type", "text"); put("text", JsonPrimitive(separator + text)) }
                            textStarted = true
                        }
                    }
                    "thinking" -> {
                        val thinking = get(block, "thinking")?.let { getString(it) } ?: ""
                        val signature = get(block, "signature")?.let { getString(it) } ?: ""
                        // Blank thinking is dropped. Kept thinking always carries a signature
                        // field, which is empty when none arrived.
                        if (!thinking.isSwiftBlank()) {
                            themed += buildJsonObject { put("type", "thinking"); put("thinking", JsonPrimitive(thinking)); put("signature", JsonPrimitive(signature)) }
                        }
                        textStarted = false
                    }
                    "server_tool_use" -> {
                        toolSeen = true
                        if (get(block, "kind")?.let { getString(it) } == "read_link") {
                            val id = get(block, "id")?.let { getString(it) }
                            if (id != null && id !in openedToolIDs) {
                                replay += buildJsonObject {
                                    // Only these keys are copied. Other fields of the tool-use
                                    // block are not replayed.
                                    for (key in listOf("type", "id", "name", "input", "kind")) get(block, key)?.let { put(key, it) }
                                }
                            }
                        }
                        textStarted = false
                    }
                    "web_fetch_tool_result" -> {
                        toolSeen = true
                        if (get(block, "kind")?.let { getString(it) } == "read_link") {
                            val toolUseID = get(block, "tool_use_id")?.let { getString(it) }
                            if (toolUseID != null && toolUseID !in openedToolIDs) replay += block
                        }
                        textStarted = false
                    }
                    "web_search_tool_result" -> { toolSeen = true; textStarted = false }
                    else -> textStarted = false
                }
            }
            // Removal runs after merging, so only items that ended up empty are removed. A
            // "\n\n"-prefixed item is never empty.
            replay.removeAll { item -> get(item, "type")?.let { getString(it) } == "text" && (get(item, "text")?.let { getString(it) } ?: "").isEmpty() }
            return DeepSeekArtifacts(replay, themed, toolSeen)
        }
    }
}
