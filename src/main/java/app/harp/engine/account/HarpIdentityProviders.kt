package app.harp.engine.account

import kotlinx.serialization.Serializable

/** Which sign-in providers are available (Apple/Google/email). */
@Serializable
public data class HarpIdentityProviders(
    val apple: Boolean,
    val google: Boolean,
    val email: Boolean,
)
