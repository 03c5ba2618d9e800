// Stand-in for androidx.sqlite's SQLiteConnection (not served here): the members Harp calls,
// implemented over org.xerial:sqlite-jdbc by BundledSQLiteDriver.
package androidx.sqlite

/** One open database connection; statements are prepared against it. */
interface SQLiteConnection : AutoCloseable {
    /** Compile [sql] into a statement. Throws [SQLiteException] on a syntax or schema error. */
    fun prepare(sql: String): SQLiteStatement

    override fun close()
}
