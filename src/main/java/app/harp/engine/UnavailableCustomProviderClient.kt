/*
 * Implements the custom provider client so that no operation succeeds. Model discovery, probing,
 * reachability and chat-provider creation throw a PROTOCOL ProviderError through the shared
 * helper. testAvailability instead returns a Failed value carrying the same code.
 */
package app.harp.engine

import app.harp.providerkit.ChatProvider
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderClient
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.ModelAvailability
import app.harp.providerkit.ModelDiscoveryResult
import app.harp.providerkit.ModelProbeResult
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.ReachabilityResult

internal object UnavailableCustomProviderClient : CustomProviderClient {
    override suspend fun discoverModels(
        connection: ProviderConnection,
        apiKey: String,
    ): ModelDiscoveryResult = unavailable()

    override suspend fun probeModels(
        connection: ProviderConnection,
        apiKey: String?,
        allowAuthFallback: Boolean,
    ): ModelProbeResult = unavailable()

    override suspend fun testReachability(
        connection: ProviderConnection,
        apiKey: String,
    ): ReachabilityResult = unavailable()

    /**
     * Reports failure as a value rather than throwing, so callers checking availability get a
     * result instead of an exception.
     */
    override suspend fun testAvailability(
        connection: ProviderConnection,
        apiKey: String,
        model: CustomModelConfig,
    ): ModelAvailability = ModelAvailability.Failed("transport_unavailable")

    override fun chatProvider(profile: CustomProviderProfile): ChatProvider = unavailable()

    /**
     * Returning Nothing lets each override use this call as its body, whatever result type it
     * declares.
     */
    private fun unavailable(): Nothing {
        throw ProviderError(ProviderErrorKind.PROTOCOL, "transport_unavailable")
    }
}
