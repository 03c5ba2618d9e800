// Stand-in for androidx.sqlite's BundledSQLiteDriver (not served here): opens SQLite databases
// through org.xerial:sqlite-jdbc, whose bundled SQLite has FTS5 (trigram), JSON functions, WAL
// and foreign keys, and adapts JDBC to the SQLiteConnection/SQLiteStatement members Harp calls.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

class BundledSQLiteDriver {
    /** Open (creating if needed) the database file [fileName], or a private one for ":memory:". */
    fun open(fileName: String): SQLiteConnection =
        JdbcConnection(sqlite { org.sqlite.JDBC.createConnection("jdbc:sqlite:$fileName", java.util.Properties()) })
}

/** Runs [block], turning the JDBC driver's SQLException into [SQLiteException]. */
private inline fun <T> sqlite(block: () -> T): T =
    try {
        block()
    } catch (e: SQLException) {
        throw SQLiteException(e.message ?: e.toString())
    }

private class JdbcConnection(private val connection: Connection) : SQLiteConnection {
    override fun prepare(sql: String): SQLiteStatement = JdbcStatement(sqlite { connection.prepareStatement(sql) })

    override fun close() = sqlite { connection.close() }
}

private class JdbcStatement(private val statement: PreparedStatement) : SQLiteStatement {
    /** Rows of the executed statement; null until the first [step], and for statements without rows. */
    private var rows: ResultSet? = null
    private var executed = false

    override fun bindText(index: Int, value: String) = sqlite { statement.setString(index, value) }

    override fun bindLong(index: Int, value: Long) = sqlite { statement.setLong(index, value) }

    override fun bindNull(index: Int) = sqlite { statement.setNull(index, Types.NULL) }

    override fun step(): Boolean = sqlite {
        if (!executed) {
            executed = true
            if (statement.execute()) rows = statement.resultSet
        }
        rows?.next() ?: false
    }

    private fun row(): ResultSet = rows ?: throw SQLiteException("no row")

    override fun getText(index: Int): String = sqlite { row().getString(index + 1) ?: "" }

    override fun getLong(index: Int): Long = sqlite { row().getLong(index + 1) }

    override fun isNull(index: Int): Boolean = sqlite { row().getObject(index + 1) == null }

    override fun close() = sqlite { statement.close() }
}
