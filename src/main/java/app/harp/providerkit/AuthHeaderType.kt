package app.harp.providerkit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * HTTP header style used to authenticate API requests.
 */
@Serializable
enum class AuthHeaderType(
    val wireName: String,
) {
    /**
     * Each SerialName matches its wireName, so the serialized form and wireName always agree.
     */
    @SerialName("auto")
    AUTO("auto"),

    @SerialName("bearer")
    BEARER("bearer"),

    @SerialName("x-api-key")
    X_API_KEY("x-api-key"),

    @SerialName("api-key")
    API_KEY("api-key");

    /**
     * Returns the concrete auth header for the given [protocol].
     * [AUTO] resolves to [X_API_KEY] for Anthropic protocols and
     * [BEARER] for all others.
     */
    fun resolve(protocol: ProviderProtocol): AuthHeaderType = when (this) {
        // AUTO is never returned; only ANTHROPIC_MESSAGES maps to X_API_KEY.
        AUTO -> if (protocol == ProviderProtocol.ANTHROPIC_MESSAGES) X_API_KEY else BEARER
        else -> this
    }
}
