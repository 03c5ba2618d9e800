/*
 * Wraps a list of HarpProduct entries so the list serializes as one object.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpProducts(
    val products: List<HarpProduct>,
)
