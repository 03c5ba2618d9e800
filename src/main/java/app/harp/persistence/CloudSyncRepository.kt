/*
 * Mirrors the project, conversation and message tables into cloud_record as JSON payloads,
 * exchanged with a remote in cursor-based rounds. Triggers from migration rewrite a record and
 * mark it dirty when its row changes. pending claims unowned records and returns the dirty ones,
 * and acknowledge clears dirty only where the payload still matches what was sent. apply stages
 * incoming changes in cloud_inbox, applies each by updatedAt last-writer-wins, retries those
 * waiting on a parent, and stores the cursor. While it runs, a row in cloud_applying turns the
 * triggers off, so received changes are not queued for upload.
 */
package app.harp.persistence

import androidx.sqlite.SQLiteConnection
import app.harp.domain.ChatDefaults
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
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/** SQLite side of cloud sync. */
class CloudSyncRepository(private val database: HarpDatabase) {

    /** Sync cursor for account, or "0" when none is stored. */
    fun cursor(account: String): String =
        database.read { connection ->
            connection.query("SELECT cursor FROM cloud_cursor WHERE account = ?", account) { stmt ->
                stmt.getText(0)
            }.singleOrNull() ?: "0"
        }

    /** Claim unowned records for account, then return its dirty rows in project, conversation, message order. */
    fun pending(account: String): List<CloudChange> =
        database.write { connection ->
            connection.execute("UPDATE cloud_record SET account = ? WHERE account IS NULL", account)
            // A live record waits while its currentLeafId or selectedChildId names a message not
            // stored in a non-streaming state; records with deletedAt always pass. The kind
            // ordering sends parents before children, and rowid keeps first-insert order within a
            // kind, because the trigger upsert updates rows in place.
            connection.query(
                """
                SELECT kind, payload FROM cloud_record
                WHERE account = ? AND dirty = 1
                AND (
                    json_extract(payload, '$.deletedAt') IS NOT NULL OR (
                        (json_extract(payload, '$.currentLeafId') IS NULL OR EXISTS (
                            SELECT 1 FROM message WHERE message.id = json_extract(payload, '$.currentLeafId') AND status != 'streaming'
                        ))
                        AND (json_extract(payload, '$.selectedChildId') IS NULL OR EXISTS (
                            SELECT 1 FROM message WHERE message.id = json_extract(payload, '$.selectedChildId') AND status != 'streaming'
                        ))
                    )
                )
                ORDER BY CASE kind WHEN 'project' THEN 0 WHEN 'conversation' THEN 1 ELSE 2 END, rowid
                """.trimIndent(),
                account,
            ) { stmt ->
                val kind = kind(stmt.getText(0))
                val payload = stmt.getText(1)
                // The raw column text, not a re-serialization of the parsed object, becomes
                // storedPayload, so acknowledge can match the row exactly.
                CloudChange(kind, Json.parseToJsonElement(payload).jsonObject, payload)
            }
        }

    /** Mark only the exact stored rows uploaded; later edits stay dirty. */
    fun acknowledge(account: String, changes: List<CloudChange>) {
        // Matching on payload keeps dirty = 1 on a row a trigger rewrote after pending read it.
        // Example: the sent payload had updatedAt 10:00:00.000Z and a later edit stored
        // 10:00:05.000Z, so the update matches nothing and the newer version goes out next round.
        database.write { connection ->
            changes.forEach { change ->
                connection.execute(
                    "UPDATE cloud_record SET dirty = 0 WHERE account = ? AND kind = ? AND id = ? AND payload = ?",
                    account,
                    change.kind.wireName,
                    change.id,
                    change.storedPayload,
                )
            }
        }
    }

    /** Queue changes in cloud_inbox, apply what can be applied, then advance to cursor. */
    fun apply(account: String, changes: List<CloudChange>, cursor: String): Set<String> =
        database.write { connection ->
            val touched = mutableSetOf<String>()
            // Every cloud trigger has WHEN NOT EXISTS (SELECT 1 FROM cloud_applying), so while
            // this marker exists, writes made by applyChange neither rewrite records nor set
            // dirty.
            connection.execute("INSERT INTO cloud_applying DEFAULT VALUES")
            // Deleting first lets a newer copy of an entity replace one still queued from an
            // earlier call without violating UNIQUE(account, kind, id).
            changes.forEach { change ->
                connection.execute(
                    "DELETE FROM cloud_inbox WHERE account = ? AND kind = ? AND id = ?",
                    account,
                    change.kind.wireName,
                    change.id,
                )
                connection.execute(
                    "INSERT INTO cloud_inbox(account, kind, id, payload) VALUES (?, ?, ?, ?)",
                    account,
                    change.kind.wireName,
                    change.id,
                    change.entity.toString(),
                )
            }
            var pending = connection.query(
                "SELECT rowid, kind, payload FROM cloud_inbox WHERE account = ? ORDER BY rowid",
                account,
            ) { stmt ->
                stmt.getLong(0) to CloudChange(
                    kind(stmt.getText(1)),
                    Json.parseToJsonElement(stmt.getText(2)).jsonObject,
                )
            }
            while (true) {
                // Each pass applies what it can and carries the false results to the next pass.
                // Example: a message queued before its conversation blocks in pass one (3 pending,
                // 1 blocked), the conversation writes its record, and pass two applies the message
                // (1 pending, 0 blocked).
                val blocked = pending.filter { (rowid, change) ->
                    if (!applyChange(connection, account, change, touched)) return@filter true
                    // A true result covers both applied changes and deliberately dropped ones,
                    // such as stale or foreign-account changes, so both leave the inbox.
                    connection.execute("DELETE FROM cloud_inbox WHERE rowid = ?", rowid)
                    false
                }
                // A full pass with no progress ends the loop; blocked records stay in cloud_inbox
                // for a later retry while the cursor still advances.
                if (blocked.size >= pending.size || blocked.isEmpty()) break
                pending = blocked
            }
            connection.execute(
                "INSERT INTO cloud_cursor(account, cursor) VALUES (?, ?) ON CONFLICT(account) DO UPDATE SET cursor = excluded.cursor",
                account,
                cursor,
            )
            connection.execute("DELETE FROM cloud_applying")
            // Holds the ids of conversations changed by this call, including those of a deleted
            // project.
            touched
        }

    /**
     * Returns false when the change must stay queued, which happens when a parent record is not
     * stored yet or the conversation has a streaming message. Returns true once the change is
     * applied or deliberately dropped. Applied changes end by storing the received payload as
     * clean and owned by account.
     */
    private fun applyChange(
        connection: SQLiteConnection,
        account: String,
        change: CloudChange,
        touched: MutableSet<String>,
    ): Boolean {
        val id = change.id
        val entity = change.entity
        val incomingUpdatedAt = Instant.parse(entity.required("updatedAt"))
        val incomingDeleted = entity.optional("deletedAt") != null
        // A record already owned by another account is not overwritten; the change is dropped as
        // done.
        connection.query(
            "SELECT account, payload FROM cloud_record WHERE kind = ? AND id = ?",
            change.kind.wireName,
            id,
        ) { stmt ->
            ((if (stmt.isNull(0)) null else stmt.getText(0)) to Json.parseToJsonElement(stmt.getText(1)).jsonObject)
        }.singleOrNull()?.let { (storedAccount, stored) ->
            if (storedAccount != null && storedAccount != account) return true
            // Last writer wins on updatedAt. On a tie, a stored deletion beats an incoming live
            // copy, and an identical payload is skipped. Example: stored 10:00:00.000Z with
            // deletedAt against incoming 10:00:00.000Z without it is dropped; incoming
            // 10:00:00.001Z is applied.
            val storedUpdatedAt = Instant.parse(stored.required("updatedAt"))
            if (
                storedUpdatedAt > incomingUpdatedAt ||
                (storedUpdatedAt == incomingUpdatedAt &&
                    (stored.optional("deletedAt") != null && !incomingDeleted || stored == entity))
            ) return true
        }
        val conversationId = when (change.kind) {
            CloudEntityKind.CONVERSATION -> id
            CloudEntityKind.MESSAGE -> entity.required("conversationId")
            CloudEntityKind.PROJECT -> null
        }
        // Any streaming message in the conversation defers the change, leaving it in cloud_inbox
        // for a later apply.
        if (conversationId != null && connection.query(
                "SELECT EXISTS(SELECT 1 FROM message WHERE conversationID = ? AND status = 'streaming')",
                conversationId,
            ) { stmt -> stmt.getBoolean(0) }.single()
        ) return false

        when (change.kind) {
            CloudEntityKind.PROJECT -> if (incomingDeleted) {
                // Conversations in the project count as touched. Their cloud_record payloads get
                // projectId set to JSON null, which optional reads as absent; dirty is left
                // unchanged.
                touched += connection.query("SELECT id FROM conversation WHERE project_id = ?", id) { stmt ->
                    stmt.getText(0)
                }
                connection.execute(
                    """UPDATE cloud_record SET payload = json_set(payload, '$.projectId', NULL)
                        WHERE account = ? AND kind = 'conversation' AND json_extract(payload, '$.projectId') = ?""",
                    account,
                    id,
                )
                connection.execute("DELETE FROM project WHERE id = ?", id)
            } else {
                Project(
                    id,
                    entity.required("name"),
                    entity.optional("instructions").orEmpty(),
                    Instant.parse(entity.required("createdAt")),
                    incomingUpdatedAt,
                ).upsert(connection)
            }
            CloudEntityKind.CONVERSATION -> if (incomingDeleted) {
                // Clearing dirty on this conversation's message records stops pending from
                // uploading local message edits for it.
                connection.execute("DELETE FROM message_fts WHERE conversationID = ?", id)
                connection.execute(
                    "UPDATE cloud_record SET dirty = 0 WHERE kind = 'message' AND json_extract(payload, '$.conversationId') = ?",
                    id,
                )
                connection.execute("DELETE FROM conversation WHERE id = ?", id)
            } else {
                val projectId = entity.optional("projectId")
                // With no project record yet, the conversation waits. If the project is deleted or
                // owned by another account, the conversation is stored without it. Only PRESENT
                // keeps projectID.
                val projectDependency = projectId?.let { dependency(connection, account, CloudEntityKind.PROJECT, it) }
                if (projectDependency == Dependency.PENDING) return false
                Conversation(
                    id = id,
                    title = entity.optional("title").orEmpty(),
                    createdAt = Instant.parse(entity.required("createdAt")),
                    updatedAt = incomingUpdatedAt,
                    pinned = entity["pinned"]?.let { domainJson.decodeFromJsonElement<Boolean>(it) } ?: false,
                    origin = entity.decode("origin", ConversationOrigin.serializer()),
                    currentLeafID = entity.optional("currentLeafId"),
                    defaults = entity.decode("defaults", ChatDefaults.serializer()),
                    projectID = projectId?.takeIf { projectDependency == Dependency.PRESENT },
                ).upsert(connection)
            }
            CloudEntityKind.MESSAGE -> {
                val conversationID = entity.required("conversationId")
                val dependency = dependency(connection, account, CloudEntityKind.CONVERSATION, conversationID)
                // A deletion applies whatever the conversation's state. A live message waits while
                // no conversation record exists and is dropped when that conversation is deleted
                // or foreign.
                if (!incomingDeleted && dependency == Dependency.PENDING) return false
                if (!incomingDeleted && dependency == Dependency.ABSENT) return true
                // Any applied message change, including a deletion, discards the conversation's
                // stored context summaries.
                connection.execute("DELETE FROM context_summary WHERE conversationID = ?", conversationID)
                if (incomingDeleted) {
                    connection.execute("DELETE FROM message_fts WHERE messageID = ?", id)
                    connection.execute("DELETE FROM message WHERE id = ?", id)
                } else {
                    val status = entity.decode("status", MessageStatus.serializer())
                    // A streaming status throws IllegalArgumentException, which ends the whole
                    // apply call rather than blocking this one change.
                    require(status != MessageStatus.STREAMING) { "Streaming message in cloud sync" }
                    MessageNode(
                        id = id,
                        conversationID = conversationID,
                        parentID = entity.optional("parentId"),
                        selectedChildID = entity.optional("selectedChildId"),
                        role = entity.decode("role", Role.serializer()),
                        status = status,
                        provenance = entity.decode("provenance", Provenance.serializer()),
                        parts = entity.decode("parts", ListSerializer(Part.serializer())),
                        providerArtifacts = entity["providerArtifacts"]
                            ?.let { domainJson.decodeFromJsonElement(ProviderArtifactsSerializer, it) }.orEmpty(),
                        createdAt = Instant.parse(entity.required("createdAt")),
                        replyHistory = entity["replyHistory"]
                            ?.takeUnless { it is JsonNull }
                            ?.let { domainJson.decodeFromJsonElement(ReplyHistory.serializer(), it) },
                    ).upsert(connection)
                }
            }
        }
        // Record the received payload as synced for account.
        connection.execute(
            """
            INSERT INTO cloud_record(kind, id, account, payload, dirty) VALUES (?, ?, ?, ?, 0)
            ON CONFLICT(kind, id) DO UPDATE SET account = excluded.account, payload = excluded.payload, dirty = 0
            """.trimIndent(),
            change.kind.wireName,
            id,
            account,
            entity.toString(),
        )
        conversationId?.let(touched::add)
        return true
    }

    /** PENDING while no record exists; PRESENT when it belongs to account and is not deleted. */
    private fun dependency(connection: SQLiteConnection, account: String, kind: CloudEntityKind, id: String) =
        connection.query(
            "SELECT COALESCE(account, ?), json_extract(payload, '$.deletedAt') FROM cloud_record WHERE kind = ? AND id = ?",
            account,
            kind.wireName,
            id,
        ) { stmt ->
            if (stmt.getText(0) == account && stmt.isNull(1)) Dependency.PRESENT else Dependency.ABSENT
        }.singleOrNull() ?: Dependency.PENDING

    /**
     * ABSENT covers a record that is owned by another account or carries deletedAt. A record with
     * a null account counts as the caller's, because the query substitutes account for it.
     */
    private enum class Dependency { PRESENT, ABSENT, PENDING }

    companion object {
        /**
         * Statements that create the sync tables and index, seed cloud_record from existing rows,
         * and install insert, update and delete triggers on project, conversation and message.
         */
        internal val migration: List<String> = buildList {
            add(
                """
                CREATE TABLE IF NOT EXISTS cloud_record (
                    kind TEXT NOT NULL, id TEXT NOT NULL, account TEXT, payload TEXT NOT NULL, dirty INTEGER NOT NULL DEFAULT 1,
                    PRIMARY KEY(kind, id)
                )
                """.trimIndent(),
            )
            add("CREATE INDEX IF NOT EXISTS cloud_record_outbox ON cloud_record(account, dirty)")
            add("CREATE TABLE IF NOT EXISTS cloud_cursor(account TEXT PRIMARY KEY, cursor TEXT NOT NULL)")
            add("CREATE TABLE IF NOT EXISTS cloud_inbox(account TEXT NOT NULL, kind TEXT NOT NULL, id TEXT NOT NULL, payload TEXT NOT NULL, UNIQUE(account, kind, id))")
            add("CREATE TABLE IF NOT EXISTS cloud_applying(marker INTEGER)")
            // Each entry maps a table's columns into the payload. pinned's 0/1 becomes a JSON
            // boolean, and json() embeds stored JSON text as nested values. A seeded message takes
            // createdAt as its updatedAt, and streaming messages are skipped until their status
            // changes.
            val entities = listOf(
                EntitySql("project", "created_at", "updated_at", fields = "'name', name, 'instructions', instructions"),
                EntitySql(
                    "conversation", "createdAt", "updatedAt",
                    fields = """'title', title, 'projectId', project_id, 'pinned', json(CASE pinned WHEN 0 THEN 'false' ELSE 'true' END),
'origin', json(origin), 'currentLeafId', currentLeafID, 'defaults', json(defaults)""",
                ),
                EntitySql(
                    "message", "createdAt", "createdAt", eligible = "status != 'streaming'",
                    fields = """'conversationId', conversationID, 'parentId', parentID, 'selectedChildId', selectedChildID,
'role', role, 'status', status, 'provenance', json(provenance), 'parts', json(parts),
'providerArtifacts', json(providerArtifacts), 'replyHistory', json(replyHistory)""",
                ),
            )
            entities.forEach { entity ->
                // Seed/backfill once. INSERT OR IGNORE preserves any already-claimed account/dirty state.
                // Trigger timestamps never fall behind the stored updatedAt; delete rows also carry it as deletedAt.
                val changedAt = "strftime('%Y-%m-%dT%H:%M:%fZ', MAX(julianday('now'), COALESCE((\n                SELECT julianday(json_extract(payload, '$.updatedAt')) + 0.0000000232\n                FROM cloud_record WHERE kind = '${entity.table}' AND cloud_record.id = ${entity.table}.id\n            ), 0)))".trimIndent()
                // Seeded rows get account NULL and dirty 1, so the next pending call claims them
                // for its account and returns them for upload.
                add("""
                INSERT OR IGNORE INTO cloud_record(kind, id, payload)
                SELECT '${entity.table}', id, ${entity.payload(date(entity.updated), "NULL")}
                FROM ${entity.table} WHERE ${entity.eligible}
            """.trimIndent())
                // A new record takes its parent's account: a message takes its conversation's, a
                // conversation its project's, and a project none. On conflict, COALESCE keeps an
                // account already set, and a null account waits for pending to claim it.
                val account = when (entity.table) {
                    "message" -> "(SELECT account FROM cloud_record WHERE kind = 'conversation' AND cloud_record.id = message.conversationID)"
                    "conversation" -> "(SELECT account FROM cloud_record WHERE kind = 'project' AND cloud_record.id = conversation.project_id)"
                    else -> "NULL"
                }
                // DELETE triggers run BEFORE so the row can still be read through OLD.id, giving a
                // payload with deletedAt set. INSERT and UPDATE run AFTER and read the new values.
                // Every upsert replaces the payload and sets dirty = 1.
                listOf("INSERT", "UPDATE", "DELETE").forEach { operation ->
                    val referenced = if (operation == "DELETE") "OLD" else "NEW"
                    add("""
                CREATE TRIGGER IF NOT EXISTS cloud_${entity.table}_${operation.lowercase()} ${if (operation == "DELETE") "BEFORE" else "AFTER"} $operation ON ${entity.table}
                WHEN NOT EXISTS (SELECT 1 FROM cloud_applying)
                BEGIN
                    INSERT INTO cloud_record(kind, id, account, payload)
                    SELECT '${entity.table}', id, $account, ${entity.payload(changedAt, if (operation == "DELETE") changedAt else "NULL")}
                    FROM ${entity.table} WHERE id = $referenced.id AND ${entity.eligible}
                    ON CONFLICT(kind, id) DO UPDATE SET account = COALESCE(cloud_record.account, excluded.account),
                        payload = excluded.payload, dirty = 1;
                END
                """.trimIndent())
                }
            }
        }

        /**
         * Formats a millisecond epoch column as ISO-8601 UTC with milliseconds; 1500 gives
         * 1970-01-01T00:00:01.500Z.
         */
        private fun date(column: String) = "strftime('%Y-%m-%dT%H:%M:%fZ', $column / 1000.0, 'unixepoch')"

        private fun kind(wireName: String) = CloudEntityKind.entries.first { it.wireName == wireName }

        private data class EntitySql(
            val table: String,
            val created: String,
            val updated: String,
            val eligible: String = "1",
            val fields: String,
        ) {
            fun payload(updated: String, deleted: String) =
                "json_object('id', id, 'createdAt', ${date(created)}, 'updatedAt', $updated, 'deletedAt', $deleted, $fields)"
        }
    }
}

internal fun JsonObject.required(key: String): String =
    optional(key) ?: throw SerializationException("Missing sync field $key")

/**
 * A missing key or JSON null reads as null. A number, boolean, array or object throws, so
 * {"pinned": true} would fail here.
 */
internal fun JsonObject.optional(key: String): String? =
    when (val value = this[key]) {
        null, JsonNull -> null
        else -> if (value is JsonPrimitive && value.isString) {
            value.content
        } else {
            throw SerializationException("Invalid sync field $key")
        }
    }

/**
 * Unlike optional, a present JSON null is passed to the serializer; only an absent key throws
 * here.
 */
internal fun <T> JsonObject.decode(key: String, serializer: KSerializer<T>): T =
    domainJson.decodeFromJsonElement(
        serializer,
        this[key] ?: throw SerializationException("Missing sync field $key"),
    )
