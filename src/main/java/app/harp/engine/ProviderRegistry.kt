package app.harp.engine

import app.harp.domain.ProviderID
import app.harp.providerkit.ContextCapabilities

/**
 * Looks up providers by id.
 */
interface ProviderRegistry {
    /**
     * Only resolution suspends. Capabilities and model lists are answered synchronously.
     */
    suspend fun resolve(providerId: ProviderID): ResolvedProvider
    fun capabilities(providerId: ProviderID): ContextCapabilities
    fun availableModels(): List<ModelChoice>
}
