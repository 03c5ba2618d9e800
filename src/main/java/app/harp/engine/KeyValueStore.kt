/*
 * Key-based storage for string and boolean settings, whose reads return nullable values that
 * callers must handle.
 */
package app.harp.engine

interface KeyValueStore {
    fun string(key: String): String?
    fun putString(key: String, value: String)
    fun bool(key: String): Boolean?
    fun putBool(key: String, value: Boolean)
}
