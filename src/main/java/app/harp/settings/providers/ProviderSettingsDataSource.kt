/*
 * Splits provider settings access into synchronous reads (profiles, keys, the stored DeepSeek key
 * state) and suspending writes and network probes. The screens use it as follows: the add fragment
 * calls createProvider and catches IOException to show an alert, and the model list view model
 * calls saveModels and turns an IOException into a SaveFailed event. saveModels is the only member
 * declared to throw, which matters for Java callers since Kotlin has no checked exceptions.
 */
package app.harp.settings.providers

import app.harp.enginecore.ProviderPreset
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.ModelAvailability
import app.harp.providerkit.ModelDiscoveryResult
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderKey
import app.harp.providerkit.ReachabilityResult
import java.io.IOException

/**
 * Data access used by the provider settings screens. Kept as an interface so a fake can be
 * injected in place of the application's data source.
 */
interface ProviderSettingsDataSource {
    /** The stored provider profiles. */
    fun profiles(): List<CustomProviderProfile>

    /**
     * Looks up one profile by id. The nullable result means callers must handle an id with no
     * stored profile.
     */
    fun profile(providerId: String): CustomProviderProfile?

    /** The stored keys of a provider. */
    fun keys(providerId: String): List<ProviderKey>

    /** The masked DeepSeek key, or null. */
    fun deepSeekMaskedKey(): String?

    /** True when a DeepSeek key is stored. */
    fun hasDeepSeekKey(): Boolean

    /** Persist a created or updated profile. */
    suspend fun saveProfile(profile: CustomProviderProfile)

    /** Replace the whole key list of a provider. */
    suspend fun saveKeys(providerId: String, keys: List<ProviderKey>)

    /**
     * Replace the models and the default model of a provider and return the updated profile.
     * Throws [IOException] when saving fails.
     */
    @Throws(IOException::class)
    suspend fun saveModels(
        providerID: String,
        models: List<CustomModelConfig>,
        defaultModelId: String?,
    ): CustomProviderProfile

    /** Create a new profile from a preset, persist it, return it. */
    suspend fun createProvider(preset: ProviderPreset, displayName: String): CustomProviderProfile

    /** Remove a provider. */
    suspend fun deleteProvider(providerId: String)

    /** Probe a connection for the models it offers. */
    suspend fun discoverModels(
        connection: ProviderConnection,
        apiKey: String,
    ): ModelDiscoveryResult

    /** Check whether a connection of a provider can be reached. */
    suspend fun testReachability(
        providerId: String,
        connection: ProviderConnection,
        apiKey: String,
    ): ReachabilityResult

    /** Check whether a single model is available. */
    suspend fun testAvailability(
        providerId: String,
        apiKey: String,
        model: CustomModelConfig,
    ): ModelAvailability
}
