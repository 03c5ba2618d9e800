/*
 * Declares how providers and their models are looked up, and adds helpers that pick a model choice
 * from the available list with DeepSeek as the fallback.
 */
package app.harp.engine

import app.harp.domain.ProviderID
import app.harp.providerkit.ContextCapabilities
import app.harp.providerkit.ModelInfo

/**
 * Looks up providers by id.
 */
interface ProviderRegistry {
    suspend fun resolve(providerId: ProviderID): ResolvedProvider?
    fun capabilities(providerId: ProviderID): ContextCapabilities?
    fun availableModels(): List<ModelChoice>
}

fun ProviderRegistry.defaultSelection(
    preferredProvider: ProviderID,
    preferredModel: String,
): ModelChoice? {
    val models = availableModels()
    // Tries an exact provider and model match, then the first DeepSeek model, then any model; an
    // empty list yields null.
    return models.firstOrNull { it.providerId == preferredProvider && it.model.id == preferredModel }
        ?: models.firstOrNull { it.providerId == ProviderID.deepseek }
        ?: models.firstOrNull()
}

/**
 * Fills a null choice with a fixed DeepSeek "deepseek-flash" entry.
 */
fun ModelChoice?.orDeepSeekDefault(): ModelChoice =
    this ?: ModelChoice(ProviderID.deepseek, "DeepSeek", ModelInfo("deepseek-flash", "deepseek-flash", true))
