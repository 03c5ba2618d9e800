/*
 * Wraps a list of devices so it serializes as an object with one devices field.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
public data class HarpDevices(
    val devices: List<HarpDevice>,
)
