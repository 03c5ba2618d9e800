package app.harp.persistence

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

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

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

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
 * no existing index entry is removed.
 */
fun MessageNode.upsert(connection: SQLiteConnection, replaceIndex: Boolean = true) {
    // Stored status and parts of this message, if it already exists.
    val existingIndexState = if (replaceIndex) {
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
