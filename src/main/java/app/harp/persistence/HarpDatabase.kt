package app.harp.persistence

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The local SQLite store for conversations, messages, attachments and projects,
 * opened through the bundled SQLite driver.
 *
 * The schema is explicit: every table has a `CREATE TABLE` string in the
 * `MIGRATION_V*` lists below. Schema changes go through those lists
 * (bumping [SCHEMA_VERSION]).
 *
 * [open] persists to a file in WAL mode, and [inMemory] keeps everything in
 * memory. One [ReentrantLock] serializes every read and every write against the
 * shared [connection] (see [read] and [write]).
 */
class HarpDatabase private constructor(
    private val connection: SQLiteConnection,
) : AutoCloseable {
    /** Serializes every read and every write against this single [connection]. */
    private val lock = ReentrantLock()

    /** Run [block] with the connection under the lock. */
    internal fun <T> read(block: (SQLiteConnection) -> T): T =
        lock.withLock { block(connection) }

    /** Run [block] inside a transaction on the connection, under the lock. */
    internal fun <T> write(block: (SQLiteConnection) -> T): T =
        lock.withLock { connection.transaction { block(connection) } }

    /**
     * Taking the lock means close never runs while a read or write is using the connection.
     */
    override fun close() = lock.withLock { connection.close() }

    /**
     * Create or upgrade the schema to [SCHEMA_VERSION]. The version bump commits
     * in the same transaction as the DDL that produced it.
     */
    private fun migrate() {
        val current =
            read { conn ->
                conn.query("PRAGMA user_version") { it.getInt(0) }.single()
            }
        // A file already at or above this version is used as is, with nothing run or downgraded.
        if (current >= SCHEMA_VERSION) return
        // All steps and the version bump share one transaction. If any statement fails, everything
        // rolls back and the next open retries from the same version.
        write { conn ->
            if (current < 1) MIGRATION_V1.forEach { conn.execute(it) }
            if (current < 2) MIGRATION_V2.forEach { conn.execute(it) }
            if (current < 3) MIGRATION_V3.forEach { conn.execute(it) }
            if (current < 4) MIGRATION_V4.forEach { conn.execute(it) }
            if (current < 5) MIGRATION_V5.forEach { conn.execute(it) }
            if (current < 6) MIGRATION_V6.forEach { conn.execute(it) }
            // The statements for version 7 are owned by CloudSyncRepository.
            if (current < 7) CloudSyncRepository.migration.forEach { conn.execute(it) }
            conn.execute("PRAGMA user_version = $SCHEMA_VERSION")
        }
    }

    companion object {
        /** Bump with every schema change and append the matching `MIGRATION_V*` list. */
        const val SCHEMA_VERSION = 7

        /**
         * Open (creating if needed) the database file at [path] and migrate it.
         * WAL mode: readers and the writer don't block each other.
         */
        @Throws(IOException::class)
        fun open(path: Path): HarpDatabase {
            // This is skipped for a bare file name with no parent directory. It does nothing if
            // the directories already exist.
            path.parent?.let { Files.createDirectories(it) }
            val connection = BundledSQLiteDriver().open(path.toString())
            // WAL mode is stored in the file itself, so it persists across opens.
            connection.execute("PRAGMA journal_mode = WAL")
            // In WAL mode, NORMAL keeps the database consistent on power loss, but the most recent
            // commits may be lost.
            connection.execute("PRAGMA synchronous = NORMAL")
            // Keep temporary tables and indices in memory.
            connection.execute("PRAGMA temp_store = MEMORY")
            // Wait up to 5 seconds for a lock held by another connection
            // instead of failing immediately with SQLITE_BUSY.
            connection.execute("PRAGMA busy_timeout = 5000")
            // 8 MB read cache (SQLite takes a negative value as KiB).
            connection.execute("PRAGMA cache_size = -8000")
            return initialize(connection)
        }

        /** A database that lives only as long as its connection. */
        fun inMemory(): HarpDatabase = initialize(BundledSQLiteDriver().open(":memory:"))

        private fun initialize(connection: SQLiteConnection): HarpDatabase {
            try {
                // Per connection, not part of the migration transaction.
                connection.execute("PRAGMA foreign_keys = ON")
                // The schema is current before any caller gets the instance.
                return HarpDatabase(connection).apply { migrate() }
            } catch (e: Throwable) {
                connection.close()
                throw e
            }
        }

        // -- The schema, version by version. ------------

        private val MIGRATION_V1 =
            listOf(
                """
                CREATE TABLE conversation (
                    id TEXT PRIMARY KEY,
                    title TEXT NOT NULL DEFAULT '',
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL,
                    pinned INTEGER NOT NULL DEFAULT 0,
                    origin TEXT NOT NULL,
                    currentLeafID TEXT,
                    defaults TEXT NOT NULL
                )
                """.trimIndent(),
                "CREATE INDEX conversation_updatedAt ON conversation(updatedAt)",
                """
                CREATE TABLE message (
                    id TEXT PRIMARY KEY,
                    conversationID TEXT NOT NULL REFERENCES conversation(id) ON DELETE CASCADE,
                    parentID TEXT,
                    selectedChildID TEXT,
                    role TEXT NOT NULL,
                    status TEXT NOT NULL,
                    provenance TEXT NOT NULL,
                    parts TEXT NOT NULL,
                    providerArtifacts TEXT NOT NULL,
                    createdAt INTEGER NOT NULL
                )
                """.trimIndent(),
                "CREATE INDEX message_conversationID ON message(conversationID)",
                "CREATE INDEX message_parentID ON message(parentID)",
                """
                CREATE TABLE attachment (
                    id TEXT PRIMARY KEY,
                    name TEXT NOT NULL,
                    mime TEXT NOT NULL,
                    byteCount INTEGER NOT NULL,
                    providerFileIDs TEXT NOT NULL,
                    createdAt INTEGER NOT NULL
                )
                """.trimIndent(),
                // Trigram tokenizer: substring matching ("implement" finds
                // "implementation"). messageID/conversationID ride along
                // UNINDEXED so a hit maps straight to a conversation.
                """
                CREATE VIRTUAL TABLE message_fts USING fts5(
                    body,
                    messageID UNINDEXED,
                    conversationID UNINDEXED,
                    tokenize = 'trigram'
                )
                """.trimIndent(),
            )

        /**
         * Summaries are deleted along with their conversation.
         */
        private val MIGRATION_V2 =
            listOf(
                // Summaries of elided conversation prefixes, keyed by the
                // first message that survives verbatim.
                """
                CREATE TABLE context_summary (
                    boundaryID TEXT PRIMARY KEY,
                    conversationID TEXT NOT NULL REFERENCES conversation(id) ON DELETE CASCADE,
                    text TEXT NOT NULL,
                    createdAt INTEGER NOT NULL
                )
                """.trimIndent(),
                "CREATE INDEX context_summary_conversationID ON context_summary(conversationID)",
            )

        /**
         * This step only changes data. In the Kotlin raw string, "$" followed by "." is not a
         * template, so SQLite receives a literal JSON path.
         */
        private val MIGRATION_V3 =
            listOf(
                // Set every stored `contextLength` to `full`. Defaults blobs
                // carrying no `contextLength` key at all are left untouched.
                """
                UPDATE conversation SET defaults = json_set(defaults, '$.contextLength', 'full')
                WHERE json_extract(defaults, '$.contextLength') IS NOT NULL
                """.trimIndent(),
            )

        /**
         * SQLite can't add a NOT NULL column without a default. toAttachment reads both columns as
         * nullable.
         */
        private val MIGRATION_V4 =
            listOf(
                // Nullable: existing attachment rows have no recorded upload
                // name or MIME type.
                "ALTER TABLE attachment ADD COLUMN uploadName TEXT",
                "ALTER TABLE attachment ADD COLUMN uploadMime TEXT",
            )

        /**
         * toMessage maps NULL here to no reply history.
         */
        private val MIGRATION_V5 =
            listOf(
                // Nullable: existing messages have no stored reply history.
                "ALTER TABLE message ADD COLUMN replyHistory TEXT",
            )

        /**
         * SQLite only allows adding a column with REFERENCES when its default is NULL, which these
         * existing conversations get.
         */
        private val MIGRATION_V6 =
            listOf(
                // Projects group conversations; deleting a project detaches
                // its conversations.
                """
                CREATE TABLE project (
                    id TEXT PRIMARY KEY,
                    name TEXT NOT NULL,
                    instructions TEXT NOT NULL DEFAULT '',
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
                "CREATE INDEX project_updated_at ON project(updated_at)",
                "ALTER TABLE conversation ADD COLUMN project_id TEXT REFERENCES project(id) ON DELETE SET NULL",
                "CREATE INDEX conversation_project_id ON conversation(project_id)",
            )
    }
}
