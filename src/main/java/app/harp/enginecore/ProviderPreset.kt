package app.harp.enginecore

import app.harp.providerkit.AuthHeaderType
import app.harp.providerkit.ProviderProtocol

/**
 * A preset is an id + default base URL + default protocol + default auth-header choice.
 */
data class ProviderPreset(
    val id: String,
    val baseUrl: String,
    val protocol: ProviderProtocol,
    val authHeader: AuthHeaderType = AuthHeaderType.AUTO,
) {
    companion object {
        const val CUSTOM_ID = "custom"
    }
}
