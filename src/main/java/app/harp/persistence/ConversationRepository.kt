package app.harp.persistence

import app.harp.domain.ContextSummary
import app.harp.domain.Conversation
import app.harp.domain.MessageNode
import app.harp.domain.Project
import app.harp.domain.trimSwift

import java.time.Instant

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
                "SELECT id, title FROM conversation WHERE title LIKE ? ORDER BY updatedAt DESC LIMIT ?",
                arrayOf("%$needle%", limit),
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
                        "FROM message_fts\nWHERE body LIKE ?\nLIMIT ?",
                    arrayOf(needle, "%$needle%", limit),
                ) { SearchHit(conversationID = it.getText(1), messageID = it.getText(0), snippet = it.getText(2)) }
            }
            hits
        }
    }

    // Attachments.
    fun attachment(id: String): AttachmentRecord? =
        database.read { connection -> connection.query("SELECT id, name, mime, byteCount, providerFileIDs, createdAt, uploadName, uploadMime FROM attachment WHERE id = ?", arrayOf(id)) { it.toAttachment() }.singleOrNull() }

    fun save(attachment: AttachmentRecord) = database.write { connection -> attachment.upsert(connection) }

    // Cloud sync, sharing this repository's database.
    val cloudSync: CloudSyncRepository = CloudSyncRepository(database)
}
