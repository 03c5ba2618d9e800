/*
 * Keeps custom chat provider profiles in preferences and each provider's key list in the secret
 * store, and records the active provider and model. Writes take one coroutine mutex and save
 * profiles through upsertProfileLocked, which stamps updatedAt and marks the models Untested when
 * the stored connection fingerprint changes. Key changes that alter the enabled credential reset
 * availability the same way. Network calls for discovery, reachability and availability run
 * outside the lock. Availability results are saved only if, when re-checked under the lock, the
 * fingerprint taken before the call still matches. validateCustomDraft builds an unsaved profile
 * from a draft, and storeCustom saves it and makes it active.
 */
package app.harp.engine

import app.harp.domain.ProviderID
import app.harp.domain.trimSwift
import app.harp.enginecore.ProviderPreset
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderClient
import app.harp.providerkit.CustomProviderDraft
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.CustomProviderSetup
import app.harp.providerkit.ModelAvailability
import app.harp.providerkit.ModelDiscoveryError
import app.harp.providerkit.ModelDiscoveryResult
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderKey
import app.harp.providerkit.ReachabilityResult
import app.harp.providerkit.enabledKey
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID

/**
 * Owns custom provider profiles, their keys, connections and models, and the active selection.
 */
class ProviderConfigurationService(
    private val preferences: Preferences,
    private val secrets: SecretStore,
    private val client: CustomProviderClient,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newID: () -> String = { UUID.randomUUID().toString() },
) {
    // kotlinx Mutex is not reentrant. The *Locked helpers expect the caller to hold it already,
    // and calling a public suspend mutator from inside withLock would suspend forever. Read
    // methods such as profiles() and keys() do not take it.
    private val lock = Mutex()

    fun profiles(): List<CustomProviderProfile> = preferences.customProviders

    fun profile(providerId: ProviderID): CustomProviderProfile? =
        profiles().firstOrNull { it.id == providerId.rawValue }

    // Decodes the whole key list from the provider's secret account on every call. Nothing is
    // cached, so each helper that calls this reads the store again.
    fun keys(providerId: ProviderID): List<ProviderKey> =
        ProviderKeyCodec.decode(secrets.read(SecretAccount.providerKeys(providerId.rawValue)))

    fun enabledKey(providerId: ProviderID): ProviderKey? = keys(providerId).enabledKey()

    fun selection(): ProviderSelection = ProviderSelection(
        providerId = preferences.activeProvider,
        modelId = preferences.model,
    )

    // The built-in provider counts as soon as any value is stored under its API key account. The
    // value itself is not checked.
    fun hasUsableProvider(): Boolean =
        secrets.read(SecretAccount.apiKey(ProviderID.deepseek.rawValue)) != null || hasUsableCustomProvider()

    // A profile counts only if all three hold: it is enabled, its stored keys include an enabled
    // one, and at least one model is enabled.
    fun hasUsableCustomProvider(): Boolean = profiles().any { profile ->
        profile.enabled &&
            ProviderKeyCodec.decode(secrets.read(SecretAccount.providerKeys(profile.id))).enabledKey() != null &&
            profile.models.any { it.enabled }
    }

    // The built-in provider accepts any model id. For a custom profile, modelId is matched against
    // CustomModelConfig.id, not the model name, and the profile, its key and that model must all
    // be enabled.
    fun isModelSelectable(providerId: ProviderID, modelId: String): Boolean {
        if (providerId == ProviderID.deepseek) return true
        val profile = profile(providerId) ?: return false
        return profile.enabled && enabledKey(providerId) != null && profile.models.any {
            it.enabled && it.id == modelId
        }
    }

    fun chatProvider(profile: CustomProviderProfile): ChatProvider =
        client.chatProvider(profile)

    // Writes the pair without checking isModelSelectable, so the caller decides whether the pair
    // is valid.
    suspend fun select(providerId: ProviderID, modelId: String) {
        lock.withLock {
            preferences.activeProvider = providerId
            preferences.model = modelId
        }
    }

    // The id is "custom." plus a fresh id. The preset id is kept except for the preset whose id is
    // "custom". Because no stored profile has this id yet, upsertProfileLocked skips the
    // fingerprint comparison and appends it.
    suspend fun createProfile(preset: ProviderPreset, displayName: String): CustomProviderProfile =
        lock.withLock {
            val now = clock()
            upsertProfileLocked(
                CustomProviderProfile(
                    id = "custom.${newID()}",
                    name = displayName,
                    presetId = preset.id.takeIf { it != "custom" },
                    enabled = true,
                    connection = ProviderConnection(preset.baseUrl, preset.protocol, preset.authHeader),
                    createdAt = now,
                    updatedAt = now,
                ),
            )
        }

    suspend fun upsertProfile(profile: CustomProviderProfile): CustomProviderProfile =
        lock.withLock { upsertProfileLocked(profile) }

    suspend fun setProfileEnabled(providerId: ProviderID, enabled: Boolean): EngineResult<Unit> =
        lock.withLock {
            val profile = profile(providerId)
                ?: return@withLock EngineResult.Failure("provider_not_found")
            // enabled is not part of the fingerprint, so toggling a profile keeps its models'
            // availability.
            upsertProfileLocked(profile.copy(enabled = enabled))
            EngineResult.Success(Unit)
        }

    suspend fun removeProfile(providerId: ProviderID): EngineResult<Unit> = lock.withLock {
        val updated = profiles().filterNot { it.id == providerId.rawValue }
        // Removal is detected by comparing list sizes: an unchanged size means no profile had this
        // id.
        if (updated.size == profiles().size) return EngineResult.Failure("provider_not_found")
        preferences.customProviders = updated
        // The provider's key list is deleted along with the profile. If it was active, the
        // selection falls back to the built-in provider and its fixed model id.
        secrets.delete(SecretAccount.providerKeys(providerId.rawValue))
        if (preferences.activeProvider == providerId) {
            preferences.activeProvider = ProviderID.deepseek
            preferences.model = "deepseek-flash"
        }
        EngineResult.Success(Unit)
    }

    // At most one key per provider may be enabled. Adding an enabled key fails while any stored
    // key is enabled, but disabled keys can always be added. Both credential and name are trimmed,
    // and a credential that is blank after trimming is rejected.
    suspend fun addKey(
        providerId: ProviderID,
        name: String,
        credential: String,
        enabled: Boolean = true,
    ): EngineResult<ProviderKey> = lock.withLock {
        val profile = profile(providerId)
            ?: return@withLock EngineResult.Failure("provider_not_found")
        val normalized = credential.trimSwift()
        if (normalized.isEmpty()) return@withLock EngineResult.Failure("provider_key_empty")
        val existing = keys(providerId)
        if (enabled && existing.any { it.enabled }) {
            return@withLock EngineResult.Failure("provider_key_single_enabled")
        }
        val now = clock()
        val key = ProviderKey(
            id = newID(),
            name = name.trimSwift(),
            credential = normalized,
            enabled = enabled,
            createdAt = now,
            updatedAt = now,
        )
        writeKeys(providerId, existing + key)
        // Availability is tested with the enabled key, so only a newly enabled key invalidates
        // earlier results.
        if (enabled) resetAvailabilityLocked(profile)
        EngineResult.Success(key)
    }

    // updatedAt is replaced with the clock. The other fields, including createdAt, come from the
    // caller's key.
    suspend fun updateKey(providerId: ProviderID, key: ProviderKey): EngineResult<ProviderKey> =
        lock.withLock {
            val profile = profile(providerId)
                ?: return@withLock EngineResult.Failure("provider_not_found")
            val existing = keys(providerId)
            val previous = existing.firstOrNull { it.id == key.id }
                ?: return@withLock EngineResult.Failure("provider_key_not_found")
            val credential = key.credential.trimSwift()
            if (credential.isEmpty()) {
                return@withLock EngineResult.Failure("provider_key_empty")
            }
            // The key being edited is excluded, so re-saving the already-enabled key passes.
            if (key.enabled && existing.any { it.enabled && it.id != key.id }) {
                return@withLock EngineResult.Failure("provider_key_single_enabled")
            }
            val normalized = key.copy(credential = credential, updatedAt = clock())
            writeKeys(providerId, existing.map { if (it.id == normalized.id) normalized else it })
            // Renaming a key keeps availability. Changing its credential or its enabled flag marks
            // every model Untested.
            if (previous.credential != normalized.credential ||
                previous.enabled != normalized.enabled
            ) {
                resetAvailabilityLocked(profile)
            }
            EngineResult.Success(normalized)
        }

    suspend fun deleteKey(providerId: ProviderID, keyID: String): EngineResult<Unit> = lock.withLock {
        val profile = profile(providerId)
            ?: return@withLock EngineResult.Failure("provider_not_found")
        val existing = keys(providerId)
        val removed = existing.firstOrNull { it.id == keyID }
            ?: return@withLock EngineResult.Failure("provider_key_not_found")
        writeKeys(providerId, existing.filterNot { it.id == keyID })
        // Removing the enabled key leaves the provider with no enabled key, so earlier results no
        // longer apply.
        if (removed.enabled) resetAvailabilityLocked(profile)
        EngineResult.Success(Unit)
    }

    suspend fun replaceKeys(providerId: ProviderID, replacement: List<ProviderKey>): EngineResult<Unit> =
        lock.withLock {
            val profile = profile(providerId)
                ?: return@withLock EngineResult.Failure("provider_not_found")
            // Only the count of enabled keys is checked here. Credentials in the replacement are
            // stored without trimming or an emptiness check.
            if (replacement.count { it.enabled } > 1) {
                return@withLock EngineResult.Failure("provider_key_single_enabled")
            }
            val previous = keys(providerId).enabledKey()
            writeKeys(providerId, replacement)
            val next = replacement.enabledKey()
            // Resets when the enabled key changes identity or credential, including a change from
            // none to some. Example: A was enabled and the replacement enables B instead, so the
            // ids differ and models go Untested. If neither list has an enabled key, nothing is
            // reset.
            if (previous?.id != next?.id || previous?.credential != next?.credential) {
                resetAvailabilityLocked(profile)
            }
            EngineResult.Success(Unit)
        }

    suspend fun replaceModels(
        providerId: ProviderID,
        models: List<CustomModelConfig>,
        defaultModelId: String?,
    ): EngineResult<CustomProviderProfile> = lock.withLock {
        val profile = profile(providerId)
            ?: return@withLock EngineResult.Failure("provider_not_found")
        // The default is normalized against the new list. Example: models [a enabled, b disabled]
        // with default "b" store default "a", and an all-disabled list stores null.
        return@withLock EngineResult.Success(
            upsertProfileLocked(
                profile.copy(
                    models = models,
                    defaultModelId = normalizeDefault(models, defaultModelId),
                ),
            ),
        )
    }

    suspend fun addModels(providerId: ProviderID, modelIDs: List<String>): EngineResult<List<CustomModelConfig>> =
        lock.withLock {
            val profile = profile(providerId)
                ?: return@withLock EngineResult.Failure("provider_not_found")
            // Duplicates are judged by model name, not config id.
            val existing = profile.models.map { it.model }.toSet()
            // Names are trimmed, and blanks, names already present and repeats are dropped.
            // Example: existing {"m"} with input [" m ", "x", "x", ""] adds only "x", with a fresh
            // id and displayName "x".
            val additions = modelIDs
                .map { it.trim() }
                .filter { it.isNotEmpty() && it !in existing }
                .distinct()
                .map { CustomModelConfig(id = newID(), model = it, displayName = it) }
            if (additions.isNotEmpty()) {
                val models = profile.models + additions
                upsertProfileLocked(
                    profile.copy(models = models, defaultModelId = normalizeDefault(models, profile.defaultModelId)),
                )
            }
            // Returns only the new configs. An empty list is still Success and writes nothing.
            EngineResult.Success(additions)
        }

    suspend fun updateModel(providerId: ProviderID, model: CustomModelConfig): EngineResult<CustomModelConfig> =
        lock.withLock {
            val profile = profile(providerId)
                ?: return@withLock EngineResult.Failure("provider_not_found")
            if (profile.models.none { it.id == model.id }) {
                return@withLock EngineResult.Failure("model_not_found")
            }
            // The caller's config replaces the stored one whole, including its availability.
            val models = profile.models.map { if (it.id == model.id) model else it }
            upsertProfileLocked(
                profile.copy(models = models, defaultModelId = normalizeDefault(models, profile.defaultModelId)),
            )
            EngineResult.Success(model)
        }

    suspend fun addModel(providerId: ProviderID, model: CustomModelConfig): EngineResult<CustomModelConfig> =
        lock.withLock {
            val profile = profile(providerId)
                ?: return@withLock EngineResult.Failure("provider_not_found")
            // Duplicates are judged by config id only, so a second config with an existing model
            // name is accepted here, unlike in addModels.
            if (profile.models.any { it.id == model.id }) {
                return@withLock EngineResult.Failure("model_exists")
            }
            val models = profile.models + model
            upsertProfileLocked(
                profile.copy(models = models, defaultModelId = normalizeDefault(models, profile.defaultModelId)),
            )
            EngineResult.Success(model)
        }

    suspend fun setModelEnabled(
        providerId: ProviderID,
        modelID: String,
        enabled: Boolean,
    ): EngineResult<Unit> = lock.withLock {
        val profile = profile(providerId)
            ?: return@withLock EngineResult.Failure("provider_not_found")
        if (profile.models.none { it.id == modelID }) {
            return@withLock EngineResult.Failure("model_not_found")
        }
        val models = profile.models.map {
            if (it.id == modelID) it.copy(enabled = enabled) else it
        }
        // Disabling the current default moves the default to the first remaining enabled model, or
        // to null if none remain.
        upsertProfileLocked(
            profile.copy(models = models, defaultModelId = normalizeDefault(models, profile.defaultModelId)),
        )
        EngineResult.Success(Unit)
    }

    suspend fun removeModel(providerId: ProviderID, modelID: String): EngineResult<Unit> = lock.withLock {
        val profile = profile(providerId)
            ?: return@withLock EngineResult.Failure("provider_not_found")
        if (profile.models.none { it.id == modelID }) {
            return@withLock EngineResult.Failure("model_not_found")
        }
        val models = profile.models.filterNot { it.id == modelID }
        upsertProfileLocked(
            profile.copy(models = models, defaultModelId = normalizeDefault(models, profile.defaultModelId)),
        )
        EngineResult.Success(Unit)
    }

    // Passes the given connection and key straight to the client. Nothing is locked or stored.
    suspend fun discoverModels(connection: ProviderConnection, apiKey: String): ModelDiscoveryResult =
        client.discoverModels(connection, apiKey)

    // Checks run in this order: missing profile, blank base URL, then no enabled key. A missing
    // profile is reported as REQUEST_FAILED with the "provider_not_found" message.
    suspend fun discoverModels(providerId: ProviderID): ModelDiscoveryResult {
        val profile = profile(providerId)
            ?: return ModelDiscoveryResult.Failure(ModelDiscoveryError.REQUEST_FAILED, "provider_not_found")
        if (profile.connection.baseUrl.isBlank()) {
            return ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_BASE_URL, "")
        }
        val key = enabledKey(providerId)
            ?: return ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_API_KEY, "")
        return client.discoverModels(profile.connection, key.credential)
    }

    suspend fun testReachability(
        providerId: ProviderID,
        connection: ProviderConnection,
        apiKey: String,
    ): ReachabilityResult {
        // The probe runs without the lock, so other edits may land while it is in flight.
        val result = client.testReachability(connection, apiKey)
        val detected = (result as? ReachabilityResult.Reachable)?.detectedAuthHeader
        // The detected auth header is adopted only when the endpoint was reachable and the
        // detected header differs from the one tested.
        if (detected != null && detected != connection.authHeader) {
            lock.withLock {
                // Re-read under the lock, the stored profile must still point at the same base
                // URL, protocol and query params, and must not already use the detected header. If
                // the resolved header changes, upsertProfileLocked's fingerprint changes and the
                // models go Untested.
                profile(providerId)?.let { profile ->
                    if (profile.connection.sameEndpoint(connection) &&
                        profile.connection.authHeader != detected
                    ) {
                        upsertProfileLocked(
                            profile.copy(connection = profile.connection.copy(authHeader = detected)),
                        )
                    }
                }
            }
        }
        return result
    }

    suspend fun testAvailability(providerId: ProviderID, modelID: String): ModelAvailability {
        // A missing profile is reported as NO_BASE_URL, and an unknown config id as NO_MODEL.
        val profile = profile(providerId) ?: return ModelAvailability.Failed("NO_BASE_URL")
        val model = profile.models.firstOrNull { it.id == modelID }
            ?: return ModelAvailability.Failed("NO_MODEL")
        return testAvailability(providerId, model)
    }

    suspend fun testAvailability(
        providerId: ProviderID,
        model: CustomModelConfig,
        apiKey: String? = null,
    ): ModelAvailability {
        val profile = profile(providerId)
            ?: return ModelAvailability.Failed("NO_BASE_URL")
        if (profile.connection.baseUrl.isBlank()) {
            return ModelAvailability.Failed("NO_BASE_URL")
        }
        // An explicit apiKey takes precedence over the stored enabled key.
        val candidate = apiKey ?: enabledKey(providerId)?.credential
            ?: return ModelAvailability.Failed("NO_API_KEY")
        // The fingerprint is taken before the network call. storeAvailability then drops the
        // result if the connection or enabled key changed while the test ran.
        val before = fingerprint(profile, enabledKey(providerId))
        val result = client.testAvailability(profile.connection, candidate, model)
        // Unsaved candidate credential tests must not accidentally update stored availability.
        if (apiKey == null) {
            storeAvailability(providerId, model.id, result, before)
        }
        return result
    }

    // Builds the profile without the lock and saves nothing. The result must be passed to
    // storeCustom to take effect.
    suspend fun validateCustomDraft(draft: CustomProviderDraft): CustomDraftValidation {
        val baseUrl = draft.baseUrl.trimSwift()
        val apiKey = draft.apiKey.trimSwift()
        if (baseUrl.isEmpty()) {
            return CustomDraftValidation.Invalid(
                ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_BASE_URL, ""),
            )
        }
        if (apiKey.isEmpty()) {
            return CustomDraftValidation.Invalid(
                ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_API_KEY, ""),
            )
        }

        val connection = ProviderConnection(
            baseUrl = baseUrl,
            protocol = draft.protocol,
        )
        // With auth fallback allowed, the probe may report the header style that worked. That
        // header is written into the profile's connection.
        val discovery = client.probeModels(connection, apiKey, allowAuthFallback = true)
        val models = when (val result = discovery.result) {
            is ModelDiscoveryResult.Failure -> return CustomDraftValidation.Invalid(result)
            is ModelDiscoveryResult.Success -> result.modelIds
        }
        // A non-blank draft model is used alone and is not checked against the discovered list.
        // Otherwise the first MAX_ONBOARDING_MODELS discovered ids are used. Example: no draft
        // model and 120 discovered ids give 50 configs.
        val selected = draft.model?.trim().orEmpty().takeIf { it.isNotEmpty() }
            ?.let { listOf(it) } ?: models.take(MAX_ONBOARDING_MODELS)
        if (selected.isEmpty()) {
            return CustomDraftValidation.Invalid(
                ModelDiscoveryResult.Failure(ModelDiscoveryError.NO_MODELS, ""),
            )
        }
        val now = clock()
        // Each config gets a fresh id and uses the model name as its display name. The first
        // config becomes the default.
        val configs = selected.map { CustomModelConfig(newID(), it, it) }
        val profile = CustomProviderProfile(
            id = "custom.${newID()}",
            name = providerName(baseUrl),
            presetId = null,
            enabled = true,
            connection = connection.copy(
                authHeader = discovery.detectedAuthHeader ?: connection.authHeader,
            ),
            models = configs,
            defaultModelId = configs.first().id,
            createdAt = now,
            updatedAt = now,
        )
        return CustomDraftValidation.Valid(
            CustomProviderSetup(profile, apiKey),
            detectedAuthHeader = discovery.detectedAuthHeader,
        )
    }

    // The default is the profile's own default or the first enabled model, normalized against the
    // enabled models. If no model is enabled, the method returns without storing anything or
    // changing the selection.
    suspend fun storeCustom(setup: CustomProviderSetup) = lock.withLock {
        val now = clock()
        val defaultModelID = setup.profile.defaultModelId ?: setup.profile.models.firstOrNull { it.enabled }?.id
        val resolvedDefaultModelID = normalizeDefault(setup.profile.models, defaultModelID) ?: return@withLock
        val orderedProfile = setup.profile.copy(defaultModelId = resolvedDefaultModelID, updatedAt = now)
        val existingKeys = keys(orderedProfile.providerID)
        // A stored key whose credential matches exactly is reused and re-enabled. Otherwise a new
        // unnamed key is created.
        val existingKey = existingKeys.firstOrNull { it.credential == setup.apiKey }
        val enabledKey = existingKey?.copy(enabled = true, updatedAt = now)
            ?: ProviderKey(newID(), "", setup.apiKey, enabled = true, createdAt = now, updatedAt = now)
        // Every other key is disabled and the chosen key is moved to the end, keeping the
        // single-enabled-key rule. Keys are written before the profile, so upsertProfileLocked
        // compares fingerprints using this key.
        writeKeys(orderedProfile.providerID, existingKeys.filterNot { it.id == enabledKey.id }
            .map { it.copy(enabled = false) } + enabledKey)
        upsertProfileLocked(orderedProfile)
        preferences.activeProvider = orderedProfile.providerID
        preferences.model = resolvedDefaultModelID
    }

    internal fun fingerprint(profile: CustomProviderProfile, key: ProviderKey?): String {
        // Query params are sorted by key, so map order does not change the result. Example: {b=2,
        // a=1} gives "a=1&b=2".
        val queryText = profile.connection.queryParams.toSortedMap().entries
            .joinToString("&") { "${it.key}=${it.value}" }
        // The parts are base URL, protocol wire name, the auth header as resolved for the
        // protocol, the enabled credential (empty without a key) and the query text, joined with
        // "|". Name, enabled flags and models are excluded, so editing those never resets
        // availability.
        return listOf(
            profile.connection.baseUrl,
            profile.connection.protocol.wireName,
            profile.connection.authHeader.resolve(profile.connection.protocol).wireName,
            key?.credential.orEmpty(),
            queryText,
        ).joinToString("|")
    }

    // Caller must hold the lock. The stored and new profiles are fingerprinted with the same
    // current enabled key, so only connection changes mark models Untested here. Key changes rely
    // on resetAvailabilityLocked. updatedAt is always overwritten. A new id is appended and an
    // existing one is replaced in place, keeping list order, and the saved copy is returned.
    private fun upsertProfileLocked(profile: CustomProviderProfile): CustomProviderProfile {
        val providers = preferences.customProviders
        val existing = providers.firstOrNull { it.id == profile.id }
        val enabledKey = enabledKey(profile.providerID)
        val changedIdentity = existing != null &&
            fingerprint(existing, enabledKey) != fingerprint(profile, enabledKey)
        val now = clock()
        val models = if (changedIdentity) {
            profile.models.map { it.copy(availability = ModelAvailability.Untested) }
        } else {
            profile.models
        }
        val updated = profile.copy(models = models, updatedAt = now)
        preferences.customProviders = if (existing == null) providers + updated
        else providers.map { if (it.id == updated.id) updated else it }
        return updated
    }

    // Caller must hold the lock. Forces every model to Untested through the normal save path,
    // which also stamps updatedAt.
    private fun resetAvailabilityLocked(profile: CustomProviderProfile) {
        upsertProfileLocked(
            profile.copy(models = profile.models.map { it.copy(availability = ModelAvailability.Untested) }),
        )
    }

    // Replaces the provider's whole key list in the secret store with the encoded list.
    private fun writeKeys(providerId: ProviderID, keys: List<ProviderKey>) {
        secrets.write(ProviderKeyCodec.encode(keys), SecretAccount.providerKeys(providerId.rawValue))
    }

    private suspend fun storeAvailability(
        providerId: ProviderID,
        modelID: String,
        availability: ModelAvailability,
        expectedFingerprint: String,
    ) {
        // The bare returns inside withLock leave storeAvailability, and withLock still releases
        // the lock on the way out.
        lock.withLock {
            val profile = profile(providerId) ?: return
            val current = fingerprint(profile, enabledKey(providerId))
            // Drops the result if the connection or enabled key changed since the test began, or
            // if the model was removed. Example: if the base URL was edited mid-test, the
            // fingerprints differ and the result is discarded.
            if (current != expectedFingerprint || profile.models.none { it.id == modelID }) return
            val models = profile.models.map {
                if (it.id == modelID) it.copy(availability = availability) else it
            }
            upsertProfileLocked(profile.copy(models = models))
        }
    }

    // The auth header is left out, so two connections that differ only in header style count as
    // the same endpoint.
    private fun ProviderConnection.sameEndpoint(other: ProviderConnection): Boolean =
        baseUrl == other.baseUrl &&
            protocol == other.protocol &&
            queryParams == other.queryParams

    // Keeps the requested default if it is still enabled, otherwise falls back to the first enabled model.
    private fun normalizeDefault(models: List<CustomModelConfig>, current: String?): String? {
        // Example: models [a disabled, b enabled] with current "a" return "b". With no enabled
        // model the result is null.
        val enabled = models.filter { it.enabled }
        if (current != null && enabled.any { it.id == current }) return current
        return enabled.firstOrNull()?.id
    }

    // Uses the URL host as the display name, or the raw URL when no host can be parsed.
    private fun providerName(baseUrl: String): String {
        // A string without a scheme, such as "host/path", parses as a relative URI with a null
        // host, so the raw string becomes the name.
        val host = try {
            URI(baseUrl).host
        } catch (e: URISyntaxException) {
            null
        }
        return host?.takeIf { it.isNotBlank() } ?: baseUrl
    }

    private companion object {
        /**
         * Caps how many discovered models validateCustomDraft imports when the draft names none.
         */
        const val MAX_ONBOARDING_MODELS: Int = 50
    }
}
