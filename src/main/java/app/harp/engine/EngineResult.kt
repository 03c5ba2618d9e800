/*
 * Outcome of an engine call: a value or a message; Failure fits any T through Nothing.
 */
package app.harp.engine

sealed interface EngineResult<out T> {
    data class Success<T>(val value: T) : EngineResult<T>
    data class Failure(val message: String) : EngineResult<Nothing>
}
