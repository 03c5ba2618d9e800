// Stand-in for androidx.sqlite's SQLiteStatement (not served here): the members Harp calls,
// implemented over org.xerial:sqlite-jdbc by BundledSQLiteDriver.
package androidx.sqlite

/**
 * A prepared statement. Parameters are bound by 1-based index; after [step] returns true, the
 * current row's columns are read by 0-based index.
 */
interface SQLiteStatement : AutoCloseable {
    fun bindText(index: Int, value: String)
    fun bindLong(index: Int, value: Long)
    fun bindNull(index: Int)

    /** Run the statement or advance to its next row; false once there is no (further) row. */
    fun step(): Boolean

    fun getText(index: Int): String
    fun getLong(index: Int): Long
    fun getInt(index: Int): Int = getLong(index).toInt()
    fun getBoolean(index: Int): Boolean = getLong(index) != 0L
    fun isNull(index: Int): Boolean

    override fun close()
}
