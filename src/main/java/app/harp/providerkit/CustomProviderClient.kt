/*
 * Declares suspend calls that check a custom provider connection, list and probe its models, and
 * build a ChatProvider from a saved profile.
 */
package app.harp.providerkit

interface CustomProviderClient {
    suspend fun testReachability(connection: ProviderConnection, apiKey: String): ReachabilityResult
    suspend fun discoverModels(connection: ProviderConnection, apiKey: String): ModelDiscoveryResult
    suspend fun testAvailability(connection: ProviderConnection, apiKey: String, model: CustomModelConfig): ModelAvailability
    /**
     * Only this call takes a nullable apiKey; allowAuthFallback defaults to true.
     */
    suspend fun probeModels(connection: ProviderConnection, apiKey: String?, allowAuthFallback: Boolean = true): ModelProbeResult
    fun chatProvider(profile: CustomProviderProfile): ChatProvider
}
