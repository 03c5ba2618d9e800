/*
 * Pairs the label of a failed engine operation with the exception it threw.
 */
package app.harp.engine

data class EngineFailure(
    val operation: String,
    val cause: Throwable,
) {
    /**
     * Null when the cause has no message or only whitespace.
     */
    val message: String?
        get() = cause.message?.takeIf { it.isNotBlank() }
}
