/*
 * Adapts ProviderConfigurationService to the ProviderSettingsDataSource interface. Each String
 * provider id is wrapped in ProviderID before the call is passed on to the service. Results from
 * replaceModels, replaceKeys and removeProfile come back as EngineResult and are unwrapped here: a
 * Failure is rethrown as an IOException carrying its message, so callers see success as a normal
 * return and failure as an exception. DeepSeek key state comes from two injected lambdas rather
 * than from the service.
 */
package app.harp.settings.providers

import app.harp.domain.ProviderID
import app.harp.engine.EngineResult
import app.harp.engine.ProviderConfigurationService
import app.harp.enginecore.ProviderPreset
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.ModelAvailability
import app.harp.providerkit.ModelDiscoveryResult
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderKey
import app.harp.providerkit.ReachabilityResult
import java.io.IOException

class AppProviderSettingsDataSource(
    private val providers: ProviderConfigurationService,
    private val maskedDeepSeekKey: () -> String,
    private val deepSeekKeyPresent: () -> Boolean,
) : ProviderSettingsDataSource {
    override fun profiles(): List<CustomProviderProfile> = providers.profiles()

    override fun profile(providerId: String): CustomProviderProfile? = providers.profile(ProviderID(providerId))

    override fun keys(providerId: String): List<ProviderKey> = providers.keys(ProviderID(providerId))

    /**
     * The lambda is invoked on every call, so the value is whatever it returns at that moment and
     * is not cached.
     */
    override fun deepSeekMaskedKey(): String = maskedDeepSeekKey()

    override fun hasDeepSeekKey(): Boolean = deepSeekKeyPresent()

    override suspend fun createProvider(
        preset: ProviderPreset,
        displayName: String,
    ): CustomProviderProfile = providers.createProfile(preset, displayName)

    override suspend fun saveProfile(profile: CustomProviderProfile) {
        providers.upsertProfile(profile)
    }

    /**
     * A Success yields the updated profile. A Failure throws IOException with the engine's
     * message, and nothing is returned.
     */
    override suspend fun saveModels(
        providerID: String,
        models: List<CustomModelConfig>,
        defaultModelId: String?,
    ): CustomProviderProfile = when (val result = providers.replaceModels(ProviderID(providerID), models, defaultModelId)) {
        is EngineResult.Success -> result.value
        is EngineResult.Failure -> throw IOException(result.message)
    }

    /**
     * Throws IOException through requireSuccess when the engine reports failure. The same applies
     * to deleteProvider.
     */
    override suspend fun saveKeys(providerId: String, keys: List<ProviderKey>) {
        providers.replaceKeys(ProviderID(providerId), keys).requireSuccess()
    }

    override suspend fun deleteProvider(providerId: String) {
        providers.removeProfile(ProviderID(providerId)).requireSuccess()
    }

    override suspend fun discoverModels(
        connection: ProviderConnection,
        apiKey: String,
    ): ModelDiscoveryResult = providers.discoverModels(connection, apiKey)

    override suspend fun testReachability(
        providerId: String,
        connection: ProviderConnection,
        apiKey: String,
    ): ReachabilityResult = providers.testReachability(ProviderID(providerId), connection, apiKey)

    /**
     * The service takes the model before the API key, the reverse of this method's parameter
     * order.
     */
    override suspend fun testAvailability(
        providerId: String,
        apiKey: String,
        model: CustomModelConfig,
    ): ModelAvailability = providers.testAvailability(ProviderID(providerId), model, apiKey)

    /**
     * Used for Unit-valued results, where only failure matters. A Failure throws IOException with
     * its message, and a Success returns normally.
     */
    private fun EngineResult<Unit>.requireSuccess() {
        if (this is EngineResult.Failure) throw IOException(message)
    }
}
