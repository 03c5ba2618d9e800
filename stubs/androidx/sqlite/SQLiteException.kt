// Stand-in for androidx.sqlite's SQLiteException (not served here): thrown by the sqlite-jdbc
// backed stand-in whenever SQLite reports an error.
package androidx.sqlite

class SQLiteException(message: String) : RuntimeException(message)
