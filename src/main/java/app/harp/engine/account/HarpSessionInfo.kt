/*
 * Holds a session's device details and expiry, without HarpSession's access and refresh tokens.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpSessionInfo(
    val id: String,
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
    val expiresAt: String,
)
