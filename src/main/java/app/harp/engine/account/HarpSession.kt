package app.harp.engine.account

import kotlinx.serialization.Serializable

/**
 * Serializing still writes both tokens and all device fields; only toString leaves them out.
 */
@Serializable
data class HarpSession(
    val id: String,
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: String,
    val refreshExpiresAt: String,
) {
    // Tokens and device details are left out of the string form.
    override fun toString(): String =
        "HarpSession(id=$id, expiresAt=$expiresAt, refreshExpiresAt=$refreshExpiresAt)"
}
