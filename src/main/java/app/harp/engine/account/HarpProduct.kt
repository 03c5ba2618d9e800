/*
 * Describes one product by store and id, with its credit amount kept as a String.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpProduct(
    val store: String,
    val productId: String,
    val creditMicro: String,
)
