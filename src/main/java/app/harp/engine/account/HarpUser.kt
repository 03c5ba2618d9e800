/*
 * Serializable user record that converts to an AccountProfile through profile().
 */
package app.harp.engine.account

import app.harp.enginecore.account.AccountProfile
import kotlinx.serialization.Serializable

@Serializable
data class HarpUser(
    val id: String,
    val displayName: String,
    val email: String?,
    val creditBalanceMicro: String,
    val providers: HarpIdentityProviders,
) {
    /**
     * Passes fields positionally, so order must match AccountProfile's constructor; providers are
     * dropped and a null email passes through.
     */
    fun profile(): AccountProfile = AccountProfile(
        id,
        displayName,
        email,
        creditBalanceMicro,
    )
}
