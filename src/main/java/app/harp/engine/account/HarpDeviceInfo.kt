/*
 * Serializable device details with four of HarpDevice's fields, omitting id, timestamps, status
 * and current.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpDeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
)
