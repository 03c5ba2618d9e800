package app.harp.persistence

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.harp.domain.ChatDefaults
import app.harp.domain.ContextSummary
import app.harp.domain.Conversation
import app.harp.domain.ConversationOrigin
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.Project
import app.harp.domain.Provenance
import app.harp.domain.ProviderArtifactsSerializer
import app.harp.domain.ReplyHistory
import app.harp.domain.Role
import app.harp.domain.domainJson
import app.harp.domain.trimSwift
import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * SQLite-backed store for projects, conversations, messages, context summaries and attachments.
 */
class ConversationRepository(private val database: HarpDatabase) {

    // Projects.
    fun allProjects(): List<Project> =
        database.read { connection -> connection.query("SELECT id, name, instructions, created_at, updated_at FROM project\nORDER BY updated_at DESC, created_at DESC", arrayOf()) { it.toProject() } }

    fun project(id: String): Project? =
        database.read { connection -> connection.query("SELECT id, name, instructions, created_at, updated_at FROM project WHERE id = ?", arrayOf(id)) { it.toProject() }.singleOrNull() }

    fun saveProject(project: Project) = database.write { connection -> project.upsert(connection) }

    fun deleteProject(id: String) = database.write { it.execute("DELETE FROM project WHERE id = ?", id) }

    /** Move/unfile conversations (to == null → loose). Rejects a missing target project. */
    fun moveConversations(ids: Collection<String>, to: String?) = database.write { connection ->
        if (to != null && !connection.query("SELECT EXISTS(SELECT 1 FROM project WHERE id = ?)", arrayOf(to)) { it.getBoolean(0) }.single())
            // Thrown inside the write before any update, so no conversation is moved.
            throw IllegalArgumentException("project_not_found")
        // Ids that match no conversation are skipped silently.
        for (id in ids) connection.execute("UPDATE conversation SET project_id = ? WHERE id = ?", to, id)
    }

    /** Conversation counts per project id, in one query. */
    fun conversationCountsByProject(): Map<String, Int> = database.read { connection ->
        connection.query("SELECT project_id, COUNT(*) FROM conversation WHERE project_id IS NOT NULL GROUP BY project_id", arrayOf()) { it.getText(0) to it.getInt(1) }.toMap()
    }

    // Conversations.
    fun allConversations(): List<Conversation> =
        database.read { connection -> connection.query("SELECT id, title, createdAt, updatedAt, pinned, origin, currentLeafID, defaults, project_id\nFROM conversation\nORDER BY pinned DESC, updatedAt DESC", arrayOf()) { it.toConversation() } }

    fun conversation(id: String): Conversation? =
        database.read { connection -> connection.query("SELECT id, title, createdAt, updatedAt, pinned, origin, currentLeafID, defaults, project_id\nFROM conversation\nWHERE id = ?", arrayOf(id)) { it.toConversation() }.singleOrNull() }

    fun save(conversation: Conversation) = database.write { connection -> conversation.upsert(connection) }

    /**
     * message_fts rows are deleted by conversationID in the same write as the conversation row.
     */
    fun delete(id: String) = database.write { connection ->
        connection.execute("DELETE FROM message_fts WHERE conversationID = ?", id)
        connection.execute("DELETE FROM conversation WHERE id = ?", id)
    }

    fun deleteAll() = database.write { connection ->
        connection.execute("DELETE FROM message_fts")
        connection.execute("DELETE FROM conversation")
        // Attachments are cleared as well. Projects and context summaries are not touched here.
        connection.execute("DELETE FROM attachment")
    }

    // Context summaries.
    fun summaries(conversation: String): List<ContextSummary> = database.read { connection ->
        connection.query("SELECT boundaryID, conversationID, text, createdAt FROM context_summary WHERE conversationID = ?", arrayOf(conversation)) {
            ContextSummary(it.getText(0), it.getText(1), it.getText(2), Instant.ofEpochMilli(it.getLong(3)))
        }
    }

    /**
     * On a repeated boundaryID only text and createdAt change; the stored conversationID stays as
     * first written.
     */
    fun save(summary: ContextSummary) = database.write { connection ->
        connection.execute(
            "INSERT INTO context_summary (boundaryID, conversationID, text, createdAt) VALUES (?, ?, ?, ?)\n" +
                "ON CONFLICT(boundaryID) DO UPDATE SET text = excluded.text, createdAt = excluded.createdAt",
            summary.boundaryID,
            summary.conversationID,
            summary.text,
            summary.createdAt.toEpochMilli(),
        )
    }

    fun deleteSummaries(conversation: String) =
        database.write { it.execute("DELETE FROM context_summary WHERE conversationID = ?", conversation) }

    // Messages.
    /** The active path's last `limit` messages plus the conversation's total message count. */
    fun recentMessages(conversation: String, leafID: String?, limit: Int): RecentMessages = database.read { connection ->
        val total = connection.query("SELECT COUNT(*) FROM message WHERE conversationID = ?", arrayOf(conversation)) { it.getInt(0) }.single()
        // Walks from the leaf up through parentID links, one depth per step, stopping once depth
        // reaches limit; ordering by depth descending returns the path oldest-first. With limit 3
        // it yields depths 0, 1 and 2. The leaf row has no depth check, so a limit of 1 or less
        // still returns it. A null or unknown leafID yields an empty list.
        val recent = connection.query(
            "WITH RECURSIVE recent(id, parentID, depth) AS (\n" +
                "    SELECT id, parentID, 0 FROM message WHERE id = ? AND conversationID = ?\n" +
                "    UNION ALL\n" +
                "    SELECT m.id, m.parentID, recent.depth + 1\n" +
                "    FROM message m JOIN recent ON m.id = recent.parentID\n" +
                "    WHERE m.conversationID = ? AND recent.depth + 1 < ?\n" +
                ")\n" +
                "SELECT m.id, m.conversationID, m.parentID, m.selectedChildID, m.role, m.status,\n" +
                "       m.provenance, m.parts, m.providerArtifacts, m.createdAt, m.replyHistory\n" +
                "FROM recent JOIN message m ON m.id = recent.id\n" +
                "ORDER BY recent.depth DESC",
            arrayOf(leafID, conversation, conversation, limit),
        ) { it.toMessage() }
        // total counts every message in the conversation, including other branches, so it can
        // exceed the length of the active path.
        RecentMessages(recent, total)
    }

    /**
     * rowid breaks ties between messages sharing a createdAt.
     */
    fun messages(conversation: String): List<MessageNode> = database.read { connection ->
        connection.query(
            "SELECT id, conversationID, parentID, selectedChildID, role, status, provenance, parts,\n" +
                "       providerArtifacts, createdAt, replyHistory\n" +
                "FROM message\nWHERE conversationID = ?\nORDER BY createdAt, rowid",
            arrayOf(conversation),
        ) { it.toMessage() }
    }

    fun save(node: MessageNode) = database.write { connection -> node.upsert(connection) }

    /**
     * Returning early avoids opening a write for nothing.
     */
    fun deleteMessages(ids: Set<String>) {
        if (ids.isEmpty()) return
        database.write { connection ->
            for (id in ids) {
                connection.execute("DELETE FROM message_fts WHERE messageID = ?", id)
                connection.execute("DELETE FROM message WHERE id = ?", id)
            }
        }
    }

    // Bulk inserts: each conversation with its messages, written without FTS indexing.
    fun insert(conversation: Conversation, nodes: List<MessageNode>) =
        insert(listOf(conversation to nodes))

    fun insert(batch: List<Pair<Conversation, List<MessageNode>>>, progress: (Double) -> Unit = {}) {
        // coerceAtLeast(1) avoids dividing by zero when the batch has no messages. In that case
        // progress is never called. With 4 messages, progress reports 0.25, 0.5, 0.75 and 1.0.
        val total = batch.sumOf { it.second.size }.coerceAtLeast(1)
        var done = 0
        // One write for the whole batch.
        database.write { connection ->
            for ((conversation, messages) in batch) {
                conversation.insert(connection)
                for (node in messages) {
                    // Bulk writes skip FTS indexing.
                    node.upsert(connection, indexFTS = false)
                    done++
                    progress(done / total.toDouble())
                }
            }
        }
    }

    /** Calls [produce] inside one write, handing it a callback that inserts each batch it yields. */
    fun <T> insertStreaming(produce: ((List<Pair<Conversation, List<MessageNode>>>) -> Unit) -> T): T =
        database.write { connection ->
            produce { batch ->
                for ((conversation, messages) in batch) {
                    conversation.insert(connection)
                    for (node in messages) node.upsert(connection, indexFTS = false)
                }
            }
        }

    /** Search across conversation titles and indexed message bodies (FTS5).
     *  User input is passed as a quoted phrase so quotes/operators can't break the
     *  MATCH syntax; queries shorter than three characters go to the LIKE path instead. */
    fun search(query: String, limit: Int = 50): List<SearchHit> {
        val needle = query.trimSwift()
        // An empty needle would match every title through '%%'.
        if (needle.isEmpty()) return emptyList()
        return database.read { connection ->
            val hits = mutableListOf<SearchHit>()
            // Title hits carry an empty messageID. Each query has its own limit, so up to twice
            // limit hits can come back.
            hits += connection.query(
                "SELECT id, title FROM conversation WHERE title LIKE ? ESCAPE '\\' ORDER BY updatedAt DESC LIMIT ?",
                arrayOf("%${needle.escapeLike()}%", limit),
            ) { SearchHit(conversationID = it.getText(0), messageID = "", snippet = it.getText(1)) }
            // Code points are counted, so a character outside the BMP counts once, not twice.
            if (needle.codePointCount(0, needle.length) >= 3) {
                // The needle is wrapped as one quoted phrase with inner quotes doubled, so say
                // "hi" becomes "say ""hi""".
                hits += connection.query(
                    "SELECT messageID, conversationID,\n" +
                        "       snippet(message_fts, 0, '', '', '…', 16) AS s\n" +
                        "FROM message_fts\n" +
                        "WHERE message_fts MATCH ?\nLIMIT ?",
                    arrayOf("\"" + needle.replace("\"", "\"\"") + "\"", limit),
                ) { SearchHit(conversationID = it.getText(1), messageID = it.getText(0), snippet = it.getText(2)) }
            } else {
                // instr is case-sensitive while LIKE ignores ASCII case, so instr may return 0;
                // max(1, …) then starts the 60-character snippet at the beginning of the body.
                hits += connection.query(
                    "SELECT messageID, conversationID,\n" +
                        "       substr(body, max(1, instr(body, ?) - 20), 60) AS s\n" +
                        "FROM message_fts\nWHERE body LIKE ? ESCAPE '\\'\nLIMIT ?",
                    arrayOf(needle, "%${needle.escapeLike()}%", limit),
                ) { SearchHit(conversationID = it.getText(1), messageID = it.getText(0), snippet = it.getText(2)) }
            }
            hits
        }
    }

    // Attachments.
    fun attachment(id: String): AttachmentRecord? =
        database.read { connection -> connection.query("SELECT id, name, mime, byteCount, providerFileIDs, createdAt, uploadName, uploadMime FROM attachment WHERE id = ?", arrayOf(id)) { it.toAttachment() }.singleOrNull() }

    fun save(attachment: AttachmentRecord) = database.write { connection -> attachment.upsert(connection) }

    /**
     * The records of the stored message's attachment parts, in part order. The attachment table
     * has no message column, so the parts' localFileIDs name them; parts with an empty id or no
     * stored record are skipped, as is an unknown message.
     */
    fun attachments(messageID: String): List<AttachmentRecord> = database.read { connection ->
        val parts = connection.query("SELECT parts FROM message WHERE id = ?", messageID) {
            domainJson.decodeFromString(ListSerializer(Part.serializer()), it.getText(0))
        }.singleOrNull().orEmpty()
        parts.filterIsInstance<Part.Attachment>().filter { it.localFileID.isNotEmpty() }.mapNotNull { part ->
            connection.query("SELECT id, name, mime, byteCount, providerFileIDs, createdAt, uploadName, uploadMime FROM attachment WHERE id = ?", part.localFileID) { it.toAttachment() }.singleOrNull()
        }
    }

    // Cloud sync, sharing this repository's database.
    val cloudSync: CloudSyncRepository = CloudSyncRepository(database)
}

/** Serializer for the provider file-id map we persist on attachment rows. */
private val PROVIDER_FILE_IDS_SERIALIZER =
    MapSerializer(String.serializer(), String.serializer())

/** Insert or update a project, keyed by id. */
fun Project.upsert(connection: SQLiteConnection) {
    // Upsert rather than INSERT OR REPLACE. A REPLACE deletes the old row first, and with
    // foreign_keys on that would set project_id to NULL on every conversation in the project.
    connection.execute(
        """
        INSERT INTO project (id, name, instructions, created_at, updated_at) VALUES (?, ?, ?, ?, ?)
        ON CONFLICT(id) DO UPDATE SET
            name = excluded.name,
            instructions = excluded.instructions,
            created_at = excluded.created_at,
            updated_at = excluded.updated_at
        """.trimIndent(),
        id,
        name,
        instructions,
        createdAt.toEpochMilli(),
        updatedAt.toEpochMilli(),
    )
}

/** Insert or update a conversation header, keyed by id. */
fun Conversation.upsert(connection: SQLiteConnection) {
    // Upsert rather than INSERT OR REPLACE. A REPLACE deletes the old row first, which would
    // cascade-delete the conversation's messages and context summaries. A non-null projectID must
    // name an existing project, or the foreign key rejects the write.
    connection.execute(
        """
        INSERT INTO conversation (id, title, createdAt, updatedAt, pinned, origin, currentLeafID, defaults, project_id)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT(id) DO UPDATE SET
            title = excluded.title,
            createdAt = excluded.createdAt,
            updatedAt = excluded.updatedAt,
            pinned = excluded.pinned,
            origin = excluded.origin,
            currentLeafID = excluded.currentLeafID,
            defaults = excluded.defaults,
            project_id = excluded.project_id
        """.trimIndent(),
        id,
        title,
        createdAt.toEpochMilli(),
        updatedAt.toEpochMilli(),
        pinned,
        domainJson.encodeToString(ConversationOrigin.serializer(), origin),
        currentLeafID,
        domainJson.encodeToString(ChatDefaults.serializer(), defaults),
        projectID,
    )
}

/** Insert a conversation header that must not already exist (plain INSERT, so it throws on a duplicate). */
internal fun Conversation.insert(connection: SQLiteConnection) {
    // Like the upsert, this also fails when a non-null projectID names no stored project.
    connection.execute(
        """
        INSERT INTO conversation (id, title, createdAt, updatedAt, pinned, origin, currentLeafID, defaults, project_id)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent(),
        id,
        title,
        createdAt.toEpochMilli(),
        updatedAt.toEpochMilli(),
        pinned,
        domainJson.encodeToString(ConversationOrigin.serializer(), origin),
        currentLeafID,
        domainJson.encodeToString(ChatDefaults.serializer(), defaults),
        projectID,
    )
}

/**
 * Insert or update a message node, keyed by id, and keep the full-text index in sync for
 * settled (non-streaming) messages.
 *
 * When [replaceIndex] is `true` (the default), the stored row is looked up first: if it was
 * already settled, its index entry is kept when the parts are unchanged, replaced when they
 * changed, and dropped when the message is streaming again. When [replaceIndex] is `false`,
 * no existing index entry is removed. When [indexFTS] is `false` (bulk imports), only the row is
 * written and the full-text index is left as it is.
 */
fun MessageNode.upsert(connection: SQLiteConnection, replaceIndex: Boolean = true, indexFTS: Boolean = true) {
    // Stored status and parts of this message, if it already exists.
    val existingIndexState = if (replaceIndex && indexFTS) {
        // This must be read before the write below, which overwrites status and parts. It is null
        // for a message that has no row yet.
        connection.query("SELECT status, parts FROM message WHERE id = ?", id) { it.getText(0) to it.getText(1) }.firstOrNull()
    } else {
        null
    }
    // This function adds index rows only for settled writes. So only a row stored as settled can
    // have index rows that need replacing. It is always false when replaceIndex is false, and then
    // a settled write appends index rows without removing any earlier ones.
    val incomingIndexState = existingIndexState != null && existingIndexState.first != MessageStatus.STREAMING.toColumn()
    // This is encoded once so the stored string and the comparison below use identical bytes.
    // Parts that encode to different JSON count as changed and are re-indexed.
    val partsJson = domainJson.encodeToString(ListSerializer(Part.serializer()), parts)
    // The row is updated in place, keyed by id, so its other columns are all rewritten from this
    // node.
    connection.execute(
        """
        INSERT INTO message (id, conversationID, parentID, selectedChildID, role, status, provenance,
                             parts, providerArtifacts, createdAt, replyHistory)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT(id) DO UPDATE SET
            conversationID = excluded.conversationID,
            parentID = excluded.parentID,
            selectedChildID = excluded.selectedChildID,
            role = excluded.role,
            status = excluded.status,
            provenance = excluded.provenance,
            parts = excluded.parts,
            providerArtifacts = excluded.providerArtifacts,
            createdAt = excluded.createdAt,
            replyHistory = excluded.replyHistory
        """.trimIndent(),
        id,
        conversationID,
        parentID,
        selectedChildID,
        role.toColumn(),
        status.toColumn(),
        domainJson.encodeToString(Provenance.serializer(), provenance),
        partsJson,
        domainJson.encodeToString(ProviderArtifactsSerializer, providerArtifacts),
        createdAt.toEpochMilli(),
        // Stored as NULL, never the string `"null"`, when there is no reply history.
        replyHistory?.let { domainJson.encodeToString(ReplyHistory.serializer(), it) },
    )
    if (!indexFTS) return
    // Streaming writes never add index rows, so partial text can't appear in search results.
    if (status != MessageStatus.STREAMING) {
        if (incomingIndexState) {
            // Identical content is already indexed for this message - nothing to change for fts.
            if (existingIndexState.second == partsJson) return
            // Content changed - drop the stale rows so the fresh text below replaces them.
            connection.execute("DELETE FROM message_fts WHERE messageID = ?", id)
        }
        val text = text
        // Empty text adds no index row, so such a message is never a search hit.
        if (text.isNotEmpty()) {
            connection.execute(
                "INSERT INTO message_fts(body, messageID, conversationID) VALUES (?, ?, ?)",
                text,
                id,
                conversationID,
            )
        }
    } else if (incomingIndexState) {
        // The same message id is being reused for a streaming attempt; remove stale settled text
        // so an in-progress or failed response can never satisfy full-text search.
        connection.execute("DELETE FROM message_fts WHERE messageID = ?", id)
    }
}

/** Insert or update an attachment record, keyed by id. */
private fun AttachmentRecord.upsert(connection: SQLiteConnection) {
    // An empty file-id map is stored as "{}", not NULL, because the column is NOT NULL.
    connection.execute(
        """
        INSERT INTO attachment (id, name, mime, byteCount, providerFileIDs, createdAt, uploadName, uploadMime)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT(id) DO UPDATE SET
            name = excluded.name,
            mime = excluded.mime,
            byteCount = excluded.byteCount,
            providerFileIDs = excluded.providerFileIDs,
            createdAt = excluded.createdAt,
            uploadName = excluded.uploadName,
            uploadMime = excluded.uploadMime
        """.trimIndent(),
        id,
        name,
        mime,
        byteCount,
        domainJson.encodeToString(PROVIDER_FILE_IDS_SERIALIZER, providerFileIDs),
        createdAt.toEpochMilli(),
        uploadName,
        uploadMime,
    )
}

/** Map the current row of a statement to a [Project]. Column order must match the SELECT. */
internal fun SQLiteStatement.toProject(): Project =
    Project(
        id = getText(0),
        name = getText(1),
        instructions = getText(2),
        createdAt = Instant.ofEpochMilli(getLong(3)),
        updatedAt = Instant.ofEpochMilli(getLong(4)),
    )

/** Map the current row of a statement to a [Conversation]. Column order must match the SELECT. */
internal fun SQLiteStatement.toConversation(): Conversation =
    Conversation(
        id = getText(0),
        title = getText(1),
        createdAt = Instant.ofEpochMilli(getLong(2)),
        updatedAt = Instant.ofEpochMilli(getLong(3)),
        pinned = getBoolean(4),
        origin = domainJson.decodeFromString(ConversationOrigin.serializer(), getText(5)),
        currentLeafID = if (isNull(6)) null else getText(6),
        defaults = domainJson.decodeFromString(ChatDefaults.serializer(), getText(7)),
        projectID = if (isNull(8)) null else getText(8),
    )

/** Map the current row of a statement to a [MessageNode]. Column order must match the SELECT. */
internal fun SQLiteStatement.toMessage(): MessageNode =
    MessageNode(
        id = getText(0),
        conversationID = getText(1),
        parentID = if (isNull(2)) null else getText(2),
        selectedChildID = if (isNull(3)) null else getText(3),
        role = getText(4).roleFromColumn(),
        status = getText(5).statusFromColumn(),
        provenance = domainJson.decodeFromString(Provenance.serializer(), getText(6)),
        parts = domainJson.decodeFromString(ListSerializer(Part.serializer()), getText(7)),
        providerArtifacts = domainJson.decodeFromString(ProviderArtifactsSerializer, getText(8)),
        createdAt = Instant.ofEpochMilli(getLong(9)),
        replyHistory = if (isNull(10)) null else domainJson.decodeFromString(ReplyHistory.serializer(), getText(10)),
    )

/** Map the current row of a statement to an [AttachmentRecord]. Column order must match the SELECT. */
internal fun SQLiteStatement.toAttachment(): AttachmentRecord =
    AttachmentRecord(
        id = getText(0),
        name = getText(1),
        mime = getText(2),
        byteCount = getInt(3),
        providerFileIDs = domainJson.decodeFromString(PROVIDER_FILE_IDS_SERIALIZER, getText(4)),
        createdAt = Instant.ofEpochMilli(getLong(5)),
        uploadName = if (isNull(6)) null else getText(6),
        uploadMime = if (isNull(7)) null else getText(7),
    )

/**
 * The status and role columns hold the serialized name without JSON quotes. Renaming a serial name
 * changes what is written and stops older rows from decoding.
 */
private fun Role.toColumn(): String = domainJson.encodeToJsonElement(Role.serializer(), this).jsonPrimitive.content

/**
 * The column text is wrapped back into a JSON string to decode it. An unrecognised value throws
 * instead of mapping to a default.
 */
private fun String.roleFromColumn(): Role = domainJson.decodeFromJsonElement(Role.serializer(), JsonPrimitive(this))

/**
 * upsert compares stored status text against STREAMING.toColumn(), so writing and comparing must
 * both go through this one mapping.
 */
private fun MessageStatus.toColumn(): String =
    domainJson.encodeToJsonElement(MessageStatus.serializer(), this).jsonPrimitive.content

private fun String.statusFromColumn(): MessageStatus =
    domainJson.decodeFromJsonElement(MessageStatus.serializer(), JsonPrimitive(this))

/** Escapes LIKE wildcards so the text matches literally with ESCAPE '\'. */
private fun String.escapeLike(): String =
    replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
