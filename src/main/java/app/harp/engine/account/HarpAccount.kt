/*
 * Serializable pairing of a signed-in user with their session details.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
internal data class HarpAccount(
    val user: HarpUser,
    val session: HarpSessionInfo,
)
