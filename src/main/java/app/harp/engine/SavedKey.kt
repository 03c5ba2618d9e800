package app.harp.engine

import java.time.Instant
import java.util.UUID

/** One entry in an API key vault. `key` is the full credential — never log or render it. */
data class SavedKey(
    val id: String = UUID.randomUUID().toString(),
    val key: String,
    val addedAt: Instant = Instant.ofEpochMilli(System.currentTimeMillis()),
) {
    /**
     * Keys longer than 8 show their first 3 and last 4 characters, e.g. 12 characters show 7.
     * Shorter keys get a fixed mask, so most of the key is never shown.
     */
    val masked: String
        get() = if (key.length > 8) "${key.take(3)}••••••••${key.takeLast(4)}" else MASK

    override fun toString(): String = "SavedKey(id=$id, key=***, addedAt=$addedAt)"

    private companion object {
        const val MASK = "••••••••"
    }
}
