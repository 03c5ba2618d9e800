/*
 * Immutable toast record; its dedup key defaults to the message text.
 */
package app.harp.enginecore

data class ToastItem(
    val id: Long,
    val message: String,
    val deduplicationKey: String = message,
    val durationSeconds: Double = 2.6,
)
