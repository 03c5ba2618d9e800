/*
 * Pairs a synced entity's kind and JSON with its exact stored payload text.
 */
package app.harp.persistence

import kotlinx.serialization.json.JsonObject

data class CloudChange(
    val kind: CloudEntityKind,
    val entity: JsonObject,
    internal val storedPayload: String = entity.toString(),
) {
    val id: String get() = entity.required("id")
}
