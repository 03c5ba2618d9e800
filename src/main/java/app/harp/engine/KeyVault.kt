/*
 * Keeps an in-memory list of saved keys and round-trips it through a JSON array string. add,
 * remove and removeKey each swap in a new list, encoded writes id, key and addedAt for each entry,
 * and decode reads them back, yielding an empty vault for null input, unparseable text or any
 * malformed entry.
 */
package app.harp.engine

import app.harp.domain.trimSwift
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal data class KeyVault(var keys: List<SavedKey> = emptyList()) {

    fun add(raw: String, now: Instant = Instant.ofEpochMilli(System.currentTimeMillis())): SavedKey {
        val s = raw.trimSwift()
        // Duplicates are matched on the trimmed text, so re-adding returns the existing entry with
        // its original addedAt and leaves the list unchanged.
        keys.firstOrNull { it.key == s }?.let { return it }
        val key = SavedKey(key = s, addedAt = now)
        keys = keys + key
        return key
    }

    fun remove(id: String) {
        keys = keys.filter { it.id != id }
    }

    fun removeKey(key: String) {
        keys = keys.filter { it.key != key }
    }

    fun find(id: String): SavedKey? = keys.firstOrNull { it.id == id }

    fun encoded(): String = buildJsonArray {
        for (k in keys) {
            add(
                buildJsonObject {
                    put("id", k.id)
                    put("key", k.key)
                    // Written as epoch milliseconds, so any sub-millisecond part of the Instant is
                    // lost on a round trip.
                    put("addedAt", k.addedAt.toEpochMilli())
                },
            )
        }
    }.toString()

    companion object {
        fun decode(encoded: String?): KeyVault {
            if (encoded == null) return KeyVault()
            val array: JsonArray = try {
                json.parseToJsonElement(encoded).jsonArray
            } catch (e: IllegalArgumentException) {
                return KeyVault()
            }
            // The return inside the lambda exits decode itself, so one bad entry discards the
            // whole list rather than being skipped.
            val list = array.map { item -> entryFrom(item) ?: return KeyVault() }
            return KeyVault(list)
        }

        private fun entryFrom(element: JsonElement): SavedKey? {
            val o = element as? JsonObject ?: return null
            val id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return null
            val key = (o["key"] as? JsonPrimitive)?.contentOrNull ?: return null
            // addedAt must be a whole number, bare or quoted; a fractional or non-numeric value
            // rejects the entry.
            val added = (o["addedAt"] as? JsonPrimitive)?.longOrNull ?: return null
            return SavedKey(id, key, Instant.ofEpochMilli(added))
        }

        private val json = Json
    }
}
