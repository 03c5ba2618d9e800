/*
 * Turns a provider ID into a provider plus its credential, lists selectable models and reports
 * context capabilities. It checks its sources in one order: the built-in provider, then the
 * managed source, then custom profiles. The built-in provider counts only while a key is stored
 * under its apikey account. A custom profile counts only when it is enabled and has an enabled
 * key. The managed source adds nothing while `managed` is null.
 */
package app.harp.engine

import app.harp.domain.ProviderID
import app.harp.engine.account.HarpManagedModels
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ContextCapabilities
import app.harp.providerkit.ProviderProtocol

/** Resolves providers and models from the built-in DeepSeek provider, managed models and custom profiles. */
class ProviderRegistryImpl(
    private val deepseek: ChatProvider,
    private val configuration: ProviderConfigurationService,
    private val secrets: SecretStore,
) : ProviderRegistry {
    /** Managed-mode model source; null until it is set. */
    internal var managed: HarpManagedModels? = null

    /**
     * Any missing key, profile or managed source yields null rather than an error, so callers
     * treat the provider as unavailable.
     */
    override suspend fun resolve(providerId: ProviderID): ResolvedProvider? {
        if (providerId == deepseek.id) {
            return ResolvedProvider(deepseek, deepseekKey() ?: return null)
        }
        if (providerId == HarpManagedModels.id) {
            return managed?.resolve()
        }
        if (!providerId.isCustom) return null
        val profile = configuration.profile(providerId) ?: return null
        if (!profile.enabled) return null
        val key = configuration.enabledKey(providerId) ?: return null
        return ResolvedProvider(configuration.chatProvider(profile), key.credential)
    }

    override fun availableModels(): List<ModelChoice> {
        val models = mutableListOf<ModelChoice>()
        if (deepseekKey() != null) {
            deepseek.models.forEach {
                models += ModelChoice(deepseek.id, "DeepSeek", it)
            }
        }
        // Managed choices come after the built-in models and before custom profiles, so the list
        // order follows the source order.
        managed?.choices()?.let(models::addAll)
        for (profile in configuration.profiles()) {
            if (!profile.enabled || configuration.enabledKey(profile.providerID) == null) continue
            for (config in profile.models.filter { it.enabled }) {
                models += ModelChoice(
                    profile.providerID,
                    profile.name,
                    config.toModelInfo(),
                )
            }
        }
        return models
    }

    override fun capabilities(providerId: ProviderID): ContextCapabilities? {
        if (providerId == deepseek.id) return deepseek.capabilities
        if (providerId == HarpManagedModels.id) return managed?.capabilities()
        val profile = configuration.profile(providerId) ?: return null
        if (!profile.enabled || configuration.enabledKey(providerId) == null) return null
        // The last argument is the smallest context length among enabled models that declare one;
        // for example, 128000 and 32000 give 32000, and 1_000_000 is used when none declare a
        // length.
        return ContextCapabilities(
            true,
            false,
            profile.connection.protocol == ProviderProtocol.ANTHROPIC_MESSAGES,
            profile.models.filter { it.enabled }.mapNotNull { it.contextLength }.minOrNull() ?: 1_000_000,
        )
    }

    private fun deepseekKey(): String? = secrets.read(SecretAccount.apiKey(deepseek.id.rawValue))
}
