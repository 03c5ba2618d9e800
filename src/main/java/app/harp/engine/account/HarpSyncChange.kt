/*
 * One serializable change: string seq and kind, plus an untyped JSON entity.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class HarpSyncChange(
    val seq: String,
    val kind: String,
    val entity: JsonObject,
)
