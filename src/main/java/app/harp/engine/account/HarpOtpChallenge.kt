/*
 * Holds a challenge id with its expiry and cooldown times in seconds, serializable through
 * kotlinx.serialization.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpOtpChallenge(
    val challengeId: String,
    val expiresInSeconds: Int,
    val cooldownSeconds: Int,
)
