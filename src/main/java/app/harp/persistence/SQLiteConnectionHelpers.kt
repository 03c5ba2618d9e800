package app.harp.persistence

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Run [sql] with [args] bound in order and map every result row with [map]. */
internal fun <T> SQLiteConnection.query(sql: String, vararg args: Any?, map: (SQLiteStatement) -> T): List<T> =
    rows(sql, args, map)

/** The same with the arguments in an array. */
@JvmName("queryArray")
internal fun <T> SQLiteConnection.query(sql: String, args: Array<Any?>, map: (SQLiteStatement) -> T): List<T> =
    rows(sql, args, map)

private fun <T> SQLiteConnection.rows(sql: String, args: Array<out Any?>, map: (SQLiteStatement) -> T): List<T> =
    prepare(sql).use { statement ->
        statement.bindAll(args)
        buildList { while (statement.step()) add(map(statement)) }
    }

/** Run [sql] with [args] bound in order, ignoring any rows it yields. */
internal fun SQLiteConnection.execute(sql: String, vararg args: Any?) {
    prepare(sql).use { statement ->
        statement.bindAll(args)
        while (statement.step()) Unit
    }
}

/** Run [block] in one transaction: committed when it returns, rolled back when it throws. */
internal fun <T> SQLiteConnection.transaction(block: () -> T): T {
    execute("BEGIN IMMEDIATE")
    val result = try {
        block()
    } catch (failure: Throwable) {
        execute("ROLLBACK")
        throw failure
    }
    execute("COMMIT")
    return result
}

/** Parameters are 1-based; a Boolean is stored as 0 or 1. */
private fun SQLiteStatement.bindAll(args: Array<out Any?>) {
    args.forEachIndexed { i, value ->
        val index = i + 1
        when (value) {
            null -> bindNull(index)
            is String -> bindText(index, value)
            is Long -> bindLong(index, value)
            is Int -> bindLong(index, value.toLong())
            is Boolean -> bindLong(index, if (value) 1L else 0L)
            else -> throw IllegalArgumentException("Unsupported SQL argument ${value::class.simpleName}")
        }
    }
}
