/*
 * Pairs a user with their session as one value that kotlinx.serialization can encode and decode.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpAuth(
    val user: HarpUser,
    val session: HarpSession,
)
