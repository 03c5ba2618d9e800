package app.harp.providerkit

/**
 * The user's input for adding a custom provider: the saved [profile] plus the API key,
 * which is kept out of the profile and out of [toString].
 */
data class CustomProviderSetup(
    val profile: CustomProviderProfile,
    val apiKey: String,
) {
    /** Never reveals the key. */
    override fun toString() = "CustomProviderSetup(profile=$profile, apiKey=***)"
}
