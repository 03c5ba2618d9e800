package app.harp.providerkit

import kotlinx.serialization.Serializable

/** Provider connection snapshot. */
@Serializable
data class ProviderConnection(
    val baseUrl: String,
    val protocol: ProviderProtocol = ProviderProtocol.OPENAI_CHAT,
    val authHeader: AuthHeaderType = AuthHeaderType.AUTO,
    val queryParams: Map<String, String> = emptyMap(),
)
