/*
 * Groups untyped JSON records into one serializable batch.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class HarpSyncBatch(
    val projects: List<JsonObject> = emptyList(),
    val conversations: List<JsonObject> = emptyList(),
    val messages: List<JsonObject> = emptyList(),
)
