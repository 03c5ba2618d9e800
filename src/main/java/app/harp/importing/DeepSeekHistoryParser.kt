/*
 * Turns DeepSeek JSON, either a shared-link response or one archive session, into an
 * ImportedConversation of MessageNodes under a single new conversation id. Both public entry
 * points parse the bytes, pull out the message array and metadata, and pass them to build. build
 * sorts the messages, links each to its parent through a map from source ids to fresh UUIDs, and
 * assigns rising timestamps. For each message it calls mapFragments, which yields parts plus an
 * optional replay artifact. It then selects a leaf, fills in a missing title and assembles the
 * conversation; every call keeps its own maps and holds no shared state.
 */
package app.harp.importing

import app.harp.domain.Citation
import app.harp.domain.Conversation
import app.harp.domain.ConversationOrigin
import app.harp.domain.ConversationTree
import app.harp.domain.ImportSource
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.Provenance
import app.harp.domain.ProviderID
import app.harp.domain.Role
import app.harp.domain.SearchResult
import app.harp.domain.TemplateKind
import app.harp.domain.array
import app.harp.domain.bool
import app.harp.domain.compactJson
import app.harp.domain.double
import app.harp.domain.get
import app.harp.domain.int
import app.harp.domain.parseJson
import app.harp.domain.string
import app.harp.domain.trimSwiftSpaces

import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.UUID

import kotlin.math.floor
import kotlin.math.roundToLong

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Parses the two DeepSeek conversation sources, which share one message shape:
 *
 * - An archive session: carries `inserted_at` / `updated_at`, `pinned`,
 *   `current_message_id` and a real `parent_id`.
 * - A shared link payload: the messages sit under `data.biz_data`.
 *
 * Messages are ordered by their numeric `message_id`. Timestamps are epoch seconds
 * as doubles (or ISO-8601 strings), conversation titles fall back to the first 30
 * Unicode code points of the selected path when absent, and fragment types map or
 * get skipped independently — a skipped fragment never discards the whole message.
 */
object DeepSeekHistoryParser {

    /**
     * A numeric nonzero "code" means the share was not found. A missing data.biz_data or messages
     * array both give "missing_biz_data". A share carries no current message id, so build falls
     * back to the last root's leaf.
     */
    fun parseShare(
        data: ByteArray,
        url: String,
        now: Instant = Instant.now(),
    ): ImportedConversation = parseBoundary {
        val object_ = parseRoot(data)
        // An absent or non-integer code passes through without a check.
        object_["code"]?.int?.let { if (it != 0) throw ImportError.NotFound }
        val biz = object_["data"]?.get("biz_data")
            ?: throw ImportError.UnexpectedFormat("missing_biz_data")
        val messages = biz["messages"]?.array
            ?: throw ImportError.UnexpectedFormat("missing_biz_data")
        val title = biz["title"]?.string ?: ""
        build(
            title = title,
            rawMessages = messages,
            currentID = null,
            origin = ConversationOrigin.SharedLink(url),
            source = ImportSource.SHARED_LINK,
            pinned = false,
            now = now,
        )
    }

    /**
     * Adds pinned and current_message_id to what a share carries. It reads inserted_at and
     * updated_at after build, so they override the timestamps that build derived from the
     * messages.
     */
    fun parseArchiveSession(
        data: ByteArray,
        fileName: String,
        now: Instant = Instant.now(),
    ): ImportedConversation = parseBoundary {
        val object_ = parseRoot(data)
        val messages = object_["messages"]?.array
            ?: throw ImportError.UnexpectedFormat("missing_messages")
        // An integer id is rendered as a decimal string so it matches the keys that idOf puts into
        // build's idMap.
        val current = object_["current_message_id"]?.let { it.int?.toString() ?: it.string }
        val title = object_["title"]?.string ?: ""
        val result = build(
            title = title,
            rawMessages = messages,
            currentID = current,
            origin = ConversationOrigin.Archive(fileName),
            source = ImportSource.ARCHIVE,
            pinned = object_["pinned"]?.bool ?: false,
            now = now,
        )
        val insertedAt = object_["inserted_at"]?.let { epochSeconds(it) }
        val updatedAt = object_["updated_at"]?.let { epochSeconds(it) }
        // Each field overrides on its own; one that is missing or unparseable keeps the value
        // derived from the first or last message.
        if (insertedAt == null && updatedAt == null) return@parseBoundary result
        result.copy(
            conversation = result.conversation.copy(
                createdAt = insertedAt?.let { toInstant(it) } ?: result.conversation.createdAt,
                updatedAt = updatedAt?.let { toInstant(it) } ?: result.conversation.updatedAt,
            )
        )
    }

    private fun parseRoot(data: ByteArray): JsonElement = parseJson(data)

    /**
     * Only serialization failures from the block are rewritten to not_json; other exceptions
     * propagate as thrown.
     */
    private inline fun <T> parseBoundary(block: () -> T): T =
        try {
            block()
        } catch (error: SerializationException) {
            throw ImportError.UnexpectedFormat("not_json")
        }

    /**
     * artifact is the encoded replay envelope or null, and skipped holds fragment type names with
     * no part mapping.
     */
    private data class MappedFragments(
        val parts: List<Part>,
        val artifact: ByteArray?,
        val skipped: Set<String>,
    )

    private fun build(
        title: String,
        rawMessages: List<JsonElement>,
        currentID: String?,
        origin: ConversationOrigin,
        source: ImportSource,
        pinned: Boolean,
        now: Instant,
    ): ImportedConversation {
        /**
         * A fresh id per call means importing the same file twice yields two distinct
         * conversations.
         */
        val conversationID = UUID.randomUUID().toString()

        // Order by numeric message id; non-numeric ids sort as 0.
        val sorted = rawMessages.sortedBy { idOf(it)?.toIntOrNull() ?: 0 }

        /**
         * idMap only holds messages already emitted. A parent must therefore sort before its
         * child, and sortedBy keeps input order among equal ids.
         */
        val idMap = HashMap<String, String>()
        val harpNodes = ArrayList<MessageNode>()
        val skippedTypes = linkedSetOf<String>()
        var previous: Double? = null

        for ((messageIndex, message) in sorted.withIndex()) {
            // Messages with no usable message_id or id are dropped entirely.
            val sourceID = idOf(message) ?: continue
            // Any role other than a case-insensitive "assistant", including a missing one, becomes
            // USER.
            val role = if (message["role"]?.string?.uppercase() == "ASSISTANT") {
                Role.ASSISTANT
            } else {
                Role.USER
            }
            val sourceParent = parentIdOf(message)
            val parent = sourceParent?.let { idMap[it] }
            // A message whose parent was dropped or sorts later is skipped. Its own descendants
            // then also miss idMap and are dropped in turn. A message without parent_id becomes a
            // root.
            if (sourceParent != null && parent == null) continue

            val nodeID = UUID.randomUUID().toString()
            // Registered only after the parent check. A repeated source id overwrites the entry,
            // so later children attach to the newest node with that id.
            idMap[sourceID] = nodeID

            // A missing timestamp continues one second past the previous message, or
            // counts back from "now" for the first one; timestamps stay strictly increasing.
            var seconds = epochSeconds(message["inserted_at"])
                ?: previous?.let { it + 1.0 }
                ?: (now.epochSecond.toDouble() + now.nano.toDouble() / 1e9 - sorted.size)
            // Example: previous is 100.0, and message index 2 has inserted_at 99.5, so it becomes
            // 100.003. For the first message with no timestamp, now at 1000.0 and 5 messages gives
            // 995.0.
            previous
                ?.takeIf { seconds <= it }
                ?.let { seconds = it + (messageIndex + 1).toDouble() * 0.001 }
            previous = seconds

            // A message without fragments gets an empty part list, not an error.
            val parsed = mapFragments(message["fragments"]?.array ?: emptyList(), role)
            skippedTypes += parsed.skipped

            // A missing or unrecognised status counts as FINISHED.
            val status = when (message["status"]?.string) {
                "CONTEXT_LENGTH_EXCEEDED", "TIMEOUT", "FAILED" -> MessageStatus.FAILED
                "INCOMPLETE", "WIP" -> MessageStatus.STOPPED
                "CONTENT_FILTER" -> MessageStatus.REFUSED
                else -> MessageStatus.FINISHED
            }
            // A refused message keeps its templates, attachments and search parts, such as a
            // CONTENT_RISK notice, but loses its text and thinking.
            val parts = if (status == MessageStatus.REFUSED) {
                parsed.parts.filter { it !is Part.Thinking && it !is Part.Text }
            } else {
                parsed.parts
            }

            // An empty model string is treated the same as an absent one.
            val model = message["model"]?.string?.takeIf { it.isNotEmpty() }
            // The replay artifact is stored under the deepseek provider key; without one the map
            // is empty.
            harpNodes += MessageNode(
                id = nodeID,
                conversationID = conversationID,
                parentID = parent,
                role = role,
                status = status,
                provenance = Provenance.Imported(
                    source = source,
                    importedAt = now,
                    originalID = sourceID,
                    model = model,
                ),
                parts = parts,
                providerArtifacts = parsed.artifact
                    ?.let { mapOf(ProviderID.deepseek.rawValue to it) }
                    .orEmpty(),
                createdAt = toInstant(seconds),
            )
        }

        /**
         * Empty means no message survived the id and parent filtering.
         */
        if (harpNodes.isEmpty()) throw ImportError.Empty

        var tree = ConversationTree(harpNodes)
        /**
         * A current id that was dropped, or never matched a node, falls back to the last root.
         */
        val currentNode = currentID?.let { idMap[it] }
        val selectedLeaf = if (currentNode != null) {
            // Each node on the path to the current message is selected in turn, and select's
            // result replaces tree each step, so the imported branch is the chosen one at every
            // fork.
            tree.path(currentNode).forEach { tree = tree.select(it.id) }
            tree.leaf(currentNode)
        } else {
            tree.leaf(tree.roots.last().id)
        }
        /**
         * The fallback title uses the text of the first node on the selected path, cut to
         * TITLE_CODE_POINTS.
         */
        val resolvedTitle = title.ifEmpty {
            tree.path(selectedLeaf).first().text.takeCodePoints(TITLE_CODE_POINTS)
        }

        /**
         * harpNodes are in sorted order with strictly rising timestamps, so first and last give
         * the earliest and latest times.
         */
        val conversation = Conversation(
            id = conversationID,
            title = resolvedTitle,
            createdAt = harpNodes.first().createdAt,
            updatedAt = harpNodes.last().createdAt,
            pinned = pinned,
            origin = origin,
            currentLeafID = selectedLeaf,
        )
        /**
         * Nodes come back ordered by createdAt, and skipped types are sorted alphabetically for
         * stable output.
         */
        return ImportedConversation(
            conversation = conversation,
            nodes = tree.nodes.values.sortedBy { it.createdAt },
            skippedFragmentTypes = skippedTypes.sorted(),
        )
    }

    /**
     * Walks fragments in order and builds two parallel lists: parts for display and rawBlocks
     * mirroring response text and signed read-link results. previousWasResponse records whether
     * the fragment just before was a RESPONSE, which decides whether raw text blocks merge.
     */
    private fun mapFragments(
        fragments: List<JsonElement>,
        role: Role,
    ): MappedFragments {
        val parts = ArrayList<Part>()
        val skipped = linkedSetOf<String>()
        val rawBlocks = ArrayList<JsonElement>()
        var previousWasResponse = false

        for ((fragmentIndex, fragment) in fragments.withIndex()) {
            // A fragment without a type becomes "UNKNOWN" and lands in the else branch as an
            // Unknown part.
            val type = fragment["type"]?.string ?: "UNKNOWN"
            when (type) {
                "REQUEST" -> parts += Part.Text(fragment["content"]?.string ?: "")
                "RESPONSE" -> {
                    val content = fragment["content"]?.string ?: ""
                    // References without a url are dropped; cite_index defaults to the 1-based
                    // position in the array.
                    val citations = fragment["references"]?.array.orEmpty().withIndex().mapNotNull { (index, reference) ->
                        reference["url"]?.string?.let { url ->
                            Citation(
                                index = reference["cite_index"]?.int ?: (index + 1),
                                url = url,
                                title = reference["title"]?.string ?: url,
                            )
                        }
                    }
                    // Consecutive response fragments merge into one text part.
                    val lastText = parts.lastOrNull() as? Part.Text
                    // Any trailing Text part is extended, including one from a REQUEST fragment,
                    // and its citations are concatenated.
                    if (lastText != null) {
                        parts[parts.lastIndex] = lastText.copy(
                            text = lastText.text + content,
                            citations = lastText.citations + citations,
                        )
                    } else {
                        parts += Part.Text(content, citations = citations)
                    }
                    val lastBlock = rawBlocks.lastOrNull()
                    // Raw text blocks merge only when the immediately preceding fragment was a
                    // RESPONSE. A skipped type in between merges the parts but starts a new raw
                    // block.
                    if (previousWasResponse && lastBlock is JsonObject && lastBlock["type"]?.string == "text") {
                        val index = rawBlocks.lastIndex
                        rawBlocks[index] = JsonObject(
                            lastBlock + ("text" to JsonPrimitive((lastBlock["text"]?.string ?: "") + content))
                        )
                    } else {
                        rawBlocks += buildJsonObject {
                            put("type", "text")
                            put("text", content)
                        }
                    }
                    previousWasResponse = true
                    // continue skips the reset below, so previousWasResponse stays true for the
                    // next fragment.
                    continue
                }
                "THINK" -> parts += Part.Thinking(
                    text = fragment["content"]?.string ?: "",
                    durationSeconds = fragment["elapsed_secs"]?.double,
                )
                "TEMPLATE_RESPONSE" -> parts += Part.Template(
                    TemplateKind.NOTICE,
                    fragment["content"]?.string ?: "",
                )
                "FILE" -> fragment["files"]?.array.orEmpty().forEach { file ->
                    parts += Part.Attachment(
                        localFileID = "",
                        name = file["file_name"]?.string ?: "file",
                        mime = if (file["is_image"]?.bool == true) "image/*" else "application/octet-stream",
                        byteCount = file["file_size"]?.int,
                    )
                }
                "CONTENT_RISK", "TIP" -> parts += Part.Template(
                    if (fragment["style"]?.string == "INFO") TemplateKind.NOTICE else TemplateKind.ERROR,
                    fragment["content"]?.string ?: "",
                )
                "TOOL_SEARCH" -> parts += Part.Search(
                    queries = fragment["queries"]?.array.orEmpty().mapNotNull { it.string },
                    results = fragment["results"]?.array.orEmpty().mapNotNull { result ->
                        result["url"]?.string?.takeIf { it.startsWith("http") }?.let { url ->
                            SearchResult(
                                url = url,
                                title = result["title"]?.string ?: url,
                                snippet = result["snippet"]?.string,
                                siteName = result["site_name"]?.string,
                            )
                        }
                    },
                )
                "TOOL_OPEN" -> {
                    val url = fragment["url"]?.string
                    // Only URLs starting with "http" become ReadLink parts; other TOOL_OPEN
                    // fragments add nothing and are not recorded as skipped.
                    if (url != null && url.startsWith("http")) {
                        parts += Part.ReadLink(url, fragment["title"]?.string)
                    }
                }
                "READ_LINK" -> fragment["results"]?.array.orEmpty().forEachIndexed { index, reference ->
                    val url = reference["url"]?.string ?: ""
                    val signature = reference["signature"]?.string ?: ""
                    // An empty url adds no part, yet a signed result still emits replay blocks
                    // with that empty url.
                    if (url.isNotEmpty()) {
                        parts += Part.ReadLink(url, reference["title"]?.string)
                    }
                    // Replay blocks are emitted only for results whose signature is not blank
                    // after trimming.
                    if (signature.trimSwiftSpaces().isNotEmpty()) {
                        // Example: fragment 3, result 0 gives "srvtoolu_rl_3_0_" followed by the
                        // 32 hex digits of a dashless random UUID.
                        val toolID = "srvtoolu_rl_${fragmentIndex}_${index}_" +
                            UUID.randomUUID().toString()
                                .replace("-", "")
                                .lowercase()
                                .take(32)
                        rawBlocks += serverToolUse(toolID, url)
                        rawBlocks += webFetchToolResult(
                            toolID = toolID,
                            url = url,
                            title = reference["title"] ?: JsonNull,
                            signature = signature,
                        )
                    }
                }
                // These tool fragments have no part mapping; only their type is recorded.
                "PARTIAL_FILE_READ", "TOOL_FIND", "TOOL_IMAGE_SEARCH" -> skipped += type
                else -> {
                    // Unmapped types keep their full JSON in an Unknown part and are also reported
                    // as skipped.
                    skipped += type
                    parts += Part.Unknown(type, fragment.compactJson())
                }
            }
            // Every non-RESPONSE fragment, including skipped ones, breaks the raw-text merge
            // chain.
            previousWasResponse = false
        }

        val hasServerTools = rawBlocks.any { it["type"]?.string == "web_fetch_tool_result" }
        // The envelope is built only for assistant messages with at least one
        // web_fetch_tool_result; empty text blocks are removed first.
        if (role == Role.ASSISTANT && hasServerTools) {
            val filteredBlocks = rawBlocks.filterNot { block ->
                block["type"]?.string == "text" && block["text"]?.string.orEmpty().isEmpty()
            }
            val envelope = buildJsonObject {
                put("replayBlocks", JsonArray(filteredBlocks))
                put("thinkingBlocks", JsonArray(emptyList()))
                put("hasServerTools", true)
            }
            // The artifact is the UTF-8 bytes of the compact envelope JSON.
            return MappedFragments(parts, envelope.compactJson().encodeToByteArray(), skipped)
        }
        return MappedFragments(parts, null, skipped)
    }

    // Replay block for a DeepSeek read-link tool call.
    private fun serverToolUse(toolID: String, url: String) = buildJsonObject {
        put("type", "server_tool_use")
        // This id pairs the call with its result block through the result's tool_use_id.
        put("id", toolID)
        put("name", "deepseek_read_url")
        put("input", buildJsonObject {
            put("action", "read_link")
            put("url", url)
        })
        put("kind", "read_link")
    }

    /**
     * Builds the result half of a read-link pair; the document body is an empty string, so only
     * url, title and signature carry source data.
     */
    private fun webFetchToolResult(
        toolID: String,
        url: String,
        title: JsonElement,
        signature: String,
    ) = buildJsonObject {
        put("type", "web_fetch_tool_result")
        put("tool_use_id", toolID)
        put("kind", "read_link")
        put("content", buildJsonObject {
            put("type", "web_fetch_result")
            put("url", url)
            put("content", buildJsonObject {
                put("type", "document")
                put("source", buildJsonObject {
                    put("type", "text")
                    put("media_type", "text/plain")
                    put("data", "")
                })
                put("title", title)
            })
            put("published_at", JsonNull)
        })
        put("signature", signature)
    }

    /**
     * An integer form of message_id wins over id. For example, message_id 7 yields "7", while a
     * non-numeric string id is kept as is and sorts as 0 in build.
     */
    internal fun idOf(m: JsonElement): String? =
        m["message_id"]?.int?.toString() ?: m["id"]?.int?.toString() ?: m["message_id"]?.string ?: m["id"]?.string

    /**
     * Integer parent ids are stringified the same way as idOf, so they match idMap keys.
     */
    private fun parentIdOf(m: JsonElement): String? =
        m["parent_id"]?.int?.toString() ?: m["parent_id"]?.string

    /**
     * A numeric value is used directly; otherwise an ISO-8601 string is converted, so
     * "1970-01-01T00:00:01.5Z" gives 1.5. Any other value gives null.
     */
    private fun epochSeconds(value: JsonElement?): Double? =
        value?.double ?: value?.string?.let { string -> parseIso8601(string)?.let { it.epochSecond + it.nano / 1e9 } }

    private fun parseIso8601(text: String): Instant? =
        try {
            Instant.parse(text)
        } catch (e: DateTimeParseException) {
            // Retry with the fractional seconds truncated to three digits.
            val dot = text.indexOf('.')
            val zulu = text.indexOf('Z')
            // The retry needs a '.' before a 'Z'. For example, "…:05.1234567890Z" becomes
            // "…:05.123Z", while offset forms such as "+08:00" return null.
            if (dot >= 0 && zulu >= dot) {
                val fraction = text.substring(dot + 1, zulu).take(3)
                try {
                    Instant.parse(text.substring(0, dot + 1) + fraction + "Z")
                } catch (retryError: DateTimeParseException) {
                    null
                }
            } else {
                null
            }
        }

    // Non-finite or out-of-range epoch seconds are rejected instead of overflowing.
    private fun toInstant(seconds: Double): Instant {
        // Example: 12.3456789 splits into 12 seconds and round(0.3456789 × 1e6) = 345679
        // microseconds, that is 345679000 nanoseconds; precision stops at microseconds.
        val wholeSeconds = floor(seconds).toLong()
        if (!seconds.isFinite() || wholeSeconds < Instant.MIN.epochSecond || wholeSeconds > Instant.MAX.epochSecond) {
            throw ImportError.UnexpectedFormat("timestamp_out_of_range")
        }
        return Instant.ofEpochSecond(wholeSeconds, ((seconds - wholeSeconds) * 1e6).roundToLong() * 1000)
    }

    // Titles are cut by Unicode code points, not UTF-16 units.
    private const val TITLE_CODE_POINTS = 30

    /**
     * Example: "😀abc" with count 2 gives "😀a", three UTF-16 units. Strings shorter than count are
     * returned whole.
     */
    private fun String.takeCodePoints(count: Int): String =
        substring(0, offsetByCodePoints(0, minOf(count, codePointCount(0, length))))
}
