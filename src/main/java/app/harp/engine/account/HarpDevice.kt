/*
 * Serializable record of one device entry, with its expiry and last-seen times and status kept as
 * plain strings.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpDevice(
    val id: String,
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
    val expiresAt: String,
    val lastSeenAt: String,
    val status: String,
    val current: Boolean,
)
