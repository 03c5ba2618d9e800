/*
 * Reads and writes conversation archives as zip files of JSON entries. Reading first checks the
 * manifest's format version, then groups the session entries into batches bounded by uncompressed
 * size. Each batch's entries are parsed in parallel with parseArchiveSession, and every non-empty
 * batch is handed to a consumer while progress is reported. Writing emits the manifest first, then
 * one session file per conversation with messages renumbered from 1, and the index last. Both
 * directions share FORMAT_VERSION and the UTC timestamp formatter.
 */
package app.harp.importing

import app.harp.domain.Conversation
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.Role
import app.harp.domain.compactJson
import app.harp.domain.get
import app.harp.domain.int
import app.harp.domain.parseJson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.stream.IntStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Export `.zip` reader and writer.
 *
 * On-disk layout:
 * ```
 * manifest.json
 * chat_session_index.json
 * chat_sessions/<session_id>.json      ×N
 * ```
 *
 * Message IDs are local 1-based integers within a session.
 */
object ArchiveIO {
    /**
     * Written into every manifest; on read, a manifest that states a different number is rejected.
     */
    const val FORMAT_VERSION: Int = 3

    /**
     * Produces UTC timestamps with milliseconds and a literal Z, for example an instant 1.5
     * seconds after the epoch becomes 1970-01-01T00:00:01.500Z. Locale.ROOT keeps the output
     * independent of the device locale.
     */
    private val iso: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(
            ZoneOffset.UTC,
        )

    /** Parse a zip into imported conversations, collecting every batch from [readBatches]. */
    fun read(
        zip: File,
        progress: (Double) -> Unit = {},
    ): List<ImportedConversation> {
        val out = ArrayList<ImportedConversation>()
        // Gathers every batch into one list, so the whole archive ends up in memory despite the
        // batching below.
        readBatches(zip, progress) { out.addAll(it) }
        return out
    }

    /**
     * Largest total entry size decoded per import batch. Bounding the working set lets parsed
     * conversations be handed to [consume] batch by batch instead of materializing the whole
     * archive's strings at once.
     */
    private const val BATCH_BYTES = 4L * 1024 * 1024

    /**
     * Parse a zip in bounded batches, handing each batch of parsed conversations to [consume].
     * The zip is scanned for metadata first; session entries are then decoded and parsed per batch
     * (in parallel within the batch). Progress (0..1) is reported via [progress] after each batch.
     * Returns the total number of conversations parsed. Throws: [ImportError.ArchiveUnsupported],
     * [ImportError.Empty].
     */
    fun readBatches(
        zip: File,
        progress: (Double) -> Unit = {},
        consume: (List<ImportedConversation>) -> Unit,
    ): Int {
        // Failing to open or recognise the zip is reported as an unsupported archive, not as an
        // I/O error.
        val zf =
            try {
                ZipFile(zip)
            } catch (e: IOException) {
                throw ImportError.ArchiveUnsupported("cannot_open_zip")
            }
        zf.use { z ->
            z.getEntry("manifest.json")?.let { entry ->
                val bytes = z.getInputStream(entry).use { it.readBytes() }
                // A missing manifest, a missing key, a non-integer value or malformed JSON all
                // give null here and skip the version check.
                val version =
                    try {
                        parseJson(bytes)["export_format_version"]?.int
                    } catch (e: SerializationException) {
                        null
                    }
                if (version != null && version != FORMAT_VERSION) {
                    throw ImportError.ArchiveUnsupported("format_version_$version")
                }
            }
            val entries = z.entries().toList()
            // Session bodies weighted by their uncompressed size (at least 1 each) drive the
            // reported progress (0..1). Double so byte progress isn't lost to integer truncation.
            val sessions =
                entries.filter {
                    // Only .json files under chat_sessions/ are parsed; the manifest and index are
                    // not read back.
                    !it.isDirectory && it.name.startsWith("chat_sessions/") && it.name.endsWith(".json")
                }
            // Entry sizes can be unknown (-1), so each entry counts as at least 1 byte; the outer
            // floor of 1.0 avoids dividing by zero when there are no sessions.
            val totalBytes = sessions.sumOf { it.size.coerceAtLeast(1) }.toDouble().coerceAtLeast(1.0)
            var bytesRead = 0.0
            var total = 0
            var i = 0
            while (i < sessions.size) {
                // Collect a bounded batch of entries to decode, then parse them in parallel.
                val start = i
                var byteAcc = 0L
                // A batch always takes at least one entry, so an entry larger than BATCH_BYTES
                // forms its own batch. Example with sizes of 3, 2 and 1 MiB: the first batch holds
                // only 3 MiB because 3+2 exceeds 4, and the second holds 2+1 = 3 MiB.
                while (i < sessions.size && (i == start || byteAcc + sessions[i].size <= BATCH_BYTES)) {
                    byteAcc += sessions[i].size.coerceAtLeast(1)
                    i++
                }
                val slice = sessions.subList(start, i)
                // Bodies are read into memory before the parallel step, so the parallel tasks only
                // parse bytes.
                val bodies = slice.map { z.getInputStream(it).use { s -> s.readBytes() } }
                // Each parallel task writes only its own slot, so no locking is needed and results
                // keep the entry order.
                val parsed = arrayOfNulls<ImportedConversation>(bodies.size)
                IntStream.range(0, bodies.size).parallel().forEach { idx ->
                    parsed[idx] =
                        try {
                            // A session that fails with ImportError is dropped without stopping
                            // the import; other exceptions propagate out of the stream.
                            DeepSeekHistoryParser.parseArchiveSession(bodies[idx], zip.name)
                        } catch (e: ImportError) {
                            null
                        }
                }
                val chunk = parsed.filterNotNull()
                // Batches in which every session failed are not passed to the consumer.
                if (chunk.isNotEmpty()) {
                    consume(chunk)
                    total += chunk.size
                }
                bytesRead += byteAcc
                // Reported after every batch, including empty ones, so progress still advances
                // when sessions fail.
                progress(bytesRead / totalBytes)
            }
            // Raised when no session parsed, whether the zip had no session entries or all of them
            // failed.
            if (total == 0) throw ImportError.Empty
            return total
        }
    }

    /** Write conversations out as a zip including a manifest + index. */
    fun write(
        conversations: List<Pair<Conversation, List<MessageNode>>>,
        zip: File,
    ) {
        // Removes any previous archive before a fresh one is written.
        zip.delete()
        ZipOutputStream(FileOutputStream(zip)).use { z ->
            // manifest
            val manifest =
                buildJsonObject {
                    put("export_format_version", FORMAT_VERSION)
                }
            z.addEntry("manifest.json", manifest)

            val indices = mutableListOf<JsonElement>()
            for ((convo, nodes) in conversations) {
                // Local message ids follow creation order; sortedBy is stable, so nodes with equal
                // times keep their input order.
                val sortedNodes = nodes.sortedBy { it.createdAt }
                // The conversation id is used as the file name as it is.
                val sessionPath = "chat_sessions/${convo.id}.json"
                z.addEntry(sessionPath, sessionJson(convo, sortedNodes))

                // Index entries are held in memory and written after all session files.
                indices +=
                    indexEntryJson(
                        convo = convo,
                        messageCount = sortedNodes.size,
                    )
            }

            // index
            val indexArr = buildJsonArray { indices.forEach { add(it) } }
            z.addEntry("chat_session_index.json", indexArr)
        }
    }

    private fun ZipOutputStream.addEntry(
        name: String,
        content: JsonElement,
    ) {
        // Each entry is the element's compact JSON, encoded with Kotlin's default UTF-8.
        putNextEntry(java.util.zip.ZipEntry(name))
        write(content.compactJson().toByteArray())
        closeEntry()
    }

    private fun sessionJson(
        convo: Conversation,
        sortedNodes: List<MessageNode>,
    ): JsonElement {
        // Maps each node id to its 1-based position; nodes a, b, c created in that order become 1,
        // 2, 3.
        val idMap = sortedNodes.withIndex().associate { (i, n) -> n.id to i + 1 }
        val messages =
            buildJsonArray {
                sortedNodes.forEach { node -> add(messageJson(node, idMap)) }
            }
        // Falls back to the last message's id when there is no current leaf or it is not among
        // these nodes; an empty conversation gets 0.
        val currentMessageID =
            when (val cur = convo.currentLeafID) {
                null -> sortedNodes.size
                else -> idMap[cur] ?: sortedNodes.size
            }
        return buildJsonObject {
            put("id", convo.id)
            put("title", convo.title)
            put("pinned", convo.pinned)
            put("current_message_id", currentMessageID)
            put("inserted_at", iso.format(convo.createdAt))
            put("updated_at", iso.format(convo.updatedAt))
            put("messages", messages)
        }
    }

    private fun messageJson(
        node: MessageNode,
        idMap: Map<String, Int>,
    ): JsonElement {
        return buildJsonObject {
            // Never missing, because idMap was built from the same list of nodes.
            put("id", idMap.getValue(node.id))
            // A parent outside this conversation's nodes is written as null, turning the message
            // into a root.
            put(
                "parent_id",
                node.parentID?.let { idMap[it] }?.let { JsonPrimitive(it) } ?: JsonNull,
            )
            // Every role other than USER is written as ASSISTANT.
            put("role", if (node.role == Role.USER) "USER" else "ASSISTANT")
            put("status", statusName(node.status))
            // These flags are derived from the parts present, not stored separately.
            put("thinking_enabled", node.parts.any { it is Part.Thinking })
            put("search_enabled", node.parts.any { it is Part.Search })
            // Token usage is not tracked, so 0 is written for every message.
            put("accumulated_token_usage", 0)
            put("inserted_at", iso.format(node.createdAt))
            put("fragments", fragmentsJson(node))
        }
    }

    /**
     * Fragments keep the order of the node's parts. The type of a text fragment depends on the
     * message role, USER giving REQUEST and any other role RESPONSE.
     */
    private fun fragmentsJson(node: MessageNode): JsonArray {
        return buildJsonArray {
            for (part in node.parts) {
                when (part) {
                    is Part.Text -> {
                        add(
                            buildJsonObject {
                                put("type", if (node.role == Role.USER) "REQUEST" else "RESPONSE")
                                put("content", part.text)
                            },
                        )
                    }
                    is Part.Thinking -> {
                        add(
                            buildJsonObject {
                                put("type", "THINK")
                                put("content", part.text)
                                put(
                                    "elapsed_secs",
                                    part.durationSeconds
                                        ?.let { JsonPrimitive(it) } ?: JsonNull,
                                )
                            },
                        )
                    }
                    is Part.Search -> {
                        add(
                            buildJsonObject {
                                put("type", "TOOL_SEARCH")
                                put(
                                    "queries",
                                    buildJsonArray {
                                        part.queries.forEach { add(it) }
                                    },
                                )
                                put(
                                    "results",
                                    buildJsonArray {
                                        part.results.forEach { r ->
                                            add(
                                                buildJsonObject {
                                                    put("url", r.url)
                                                    put("title", r.title)
                                                    // A missing snippet becomes an empty string, while a
                                                    // missing site name becomes JSON null.
                                                    put("snippet", r.snippet ?: "")
                                                    put("published_at", JsonNull)
                                                    put(
                                                        "site_name",
                                                        r.siteName?.let { JsonPrimitive(it) } ?: JsonNull,
                                                    )
                                                },
                                            )
                                        }
                                    },
                                )
                                // Every exported search fragment is marked FINISHED.
                                put("status", "FINISHED")
                            },
                        )
                    }
                    is Part.Template -> {
                        add(
                            buildJsonObject {
                                put("type", "TEMPLATE_RESPONSE")
                                put("content", part.text)
                            },
                        )
                    }
                    // Attachment, read-link and unknown parts have no fragment in the archive.
                    else -> {}
                }
            }
        }
    }

    /**
     * Repeats the session's metadata plus its message count so a reader can list sessions without
     * opening each session file.
     */
    private fun indexEntryJson(
        convo: Conversation,
        messageCount: Int,
    ): JsonElement {
        return buildJsonObject {
            put("id", convo.id)
            put("title", convo.title)
            put("pinned", convo.pinned)
            put("message_count", messageCount)
            put("inserted_at", iso.format(convo.createdAt))
            put("updated_at", iso.format(convo.updatedAt))
        }
    }

    /**
     * STOPPED and STREAMING both map to INCOMPLETE, so the two cannot be told apart after a round
     * trip; REFUSED is written as CONTENT_FILTER.
     */
    private fun statusName(status: MessageStatus): String =
        when (status) {
            MessageStatus.FINISHED -> "FINISHED"
            MessageStatus.REFUSED -> "CONTENT_FILTER"
            MessageStatus.FAILED -> "FAILED"
            MessageStatus.STOPPED, MessageStatus.STREAMING -> "INCOMPLETE"
        }
}
