/*
 * Exposes the Harp-managed provider's models while an account is signed in, and wraps chat streams
 * with the account's bearer credentials. load() builds a CompatChatProvider catalog from the
 * account client's model ids, and clear() drops it. Every catalog assignment bumps a counter that
 * observers read through changes. choices, capabilities and resolve read the catalog only in the
 * SignedIn or Refreshing account states. resolve wraps the catalog in AuthenticatedProvider, which
 * routes each stream through accounts.authorized for the pinned account and turns account errors
 * into provider errors.
 */
package app.harp.engine.account

import app.harp.domain.ProviderID
import app.harp.engine.ModelChoice
import app.harp.engine.ResolvedProvider
import app.harp.enginecore.account.HarpAccountMachine
import app.harp.openaicompat.CompatChatProvider
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextCapabilities
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.ModelInfo
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderError
import app.harp.providerkit.StreamEvent
import app.harp.providerkit.UploadedFile

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

import okhttp3.OkHttpClient

/** Catalog and authenticated chat transport for the Harp-managed provider. */
class HarpManagedModels(
    private val accounts: HarpAccountService,
    private val io: CoroutineDispatcher,
) {
    /**
     * The null initializer sets the backing field directly, so the setter does not touch
     * catalogChanges, which is declared below, during construction.
     */
    @Volatile
    private var catalog: CompatChatProvider? = null
        set(value) { field = value; catalogChanges.value++ }
    private val catalogChanges = MutableStateFlow(0)

    /** Counts the catalog's loads and clears; the open chat reloads its model list on each. */
    val changes: StateFlow<Int> = catalogChanges.asStateFlow()
    /**
     * Redirects are not followed, so a redirect response reaches the transport as-is.
     */
    private val http = OkHttpClient.Builder().followRedirects(false).build()
    private val connection = ProviderConnection(accounts.client.modelBaseUrl)

    /** Rebuilds the catalog from the model ids the account client reports. */
    suspend fun load() {
        val ids = accounts.client.modelIds()
        // The same id fills all three config fields, so the model id "m1" becomes
        // CustomModelConfig("m1", "m1", "m1").
        val models = ids.map { CustomModelConfig(it, it, it) }
        catalog = CompatChatProvider(id, connection, models, http, io)
    }

    fun clear() { catalog = null }

    fun choices(): List<ModelChoice> =
        selectableProvider()?.models.orEmpty().map { ModelChoice(id, "Harp", it) }

    /** Pins the signed-in account id for the returned provider's streams. */
    suspend fun resolve(): ResolvedProvider? {
        // This returns null when the account is in neither selectable state or when no catalog has
        // been loaded.
        val provider = selectableProvider() ?: return null
        try {
            val account = accounts.accountId()
            val credential = accounts.credentials.credential()
            return ResolvedProvider(AuthenticatedProvider(provider, account), credential.apiKey)
        } catch (error: HarpAccountException) {
            // Account failures leave this method as provider errors, so callers handle only one
            // error type.
            throw error.asProviderError()
        }
    }

    fun capabilities(): ContextCapabilities? = selectableProvider()?.capabilities

    /**
     * Any other account state hides the catalog, even one that has already loaded.
     */
    private fun selectableProvider(): CompatChatProvider? = when (accounts.state.value) {
        is HarpAccountMachine.State.SignedIn, is HarpAccountMachine.State.Refreshing -> catalog
        else -> null
    }

    private inner class AuthenticatedProvider(
        private val transport: CompatChatProvider,
        private val account: String,
    ) : ChatProvider {
        override val id: ProviderID get() = transport.id
        override val models: List<ModelInfo> get() = transport.models
        override val capabilities: ContextCapabilities get() = transport.capabilities

        /**
         * The apiKey argument is not used here. The bearer passed to the transport comes from
         * accounts.authorized for the account pinned at resolve time.
         */
        override fun stream(request: ChatRequest, apiKey: String): Flow<StreamEvent> = flow {
            try {
                accounts.authorized(account) { bearer ->
                    try {
                        emitAll(transport.stream(request, bearer))
                    } catch (error: ProviderError) {
                        val serviceCode = error.serviceCode
                        val traceId = error.traceId
                        // A 401 that carries both serviceCode and traceId is rethrown as an
                        // account error, so authorized sees it as one. The outer catch then
                        // converts it back into a provider error.
                        if (error.status == 401 && serviceCode != null && traceId != null) {
                            throw HarpAccountException.Http(
                                401,
                                HarpApiError(serviceCode, error.message),
                                traceId
                            )
                        }
                        throw error
                    }
                }
            } catch (error: HarpAccountException) {
                throw error.asProviderError()
            }
        }

        /**
         * Artifacts, uploads and verification go to the transport unchanged, and unlike stream
         * they use the apiKey they are given.
         */
        override fun artifacts(data: ByteArray, replacingTextWith: String): ByteArray? =
            transport.artifacts(data, replacingTextWith)

        override suspend fun upload(
            data: ByteArray,
            fileName: String,
            mimeType: String,
            apiKey: String
        ): UploadedFile = transport.upload(data, fileName, mimeType, apiKey)

        override suspend fun verify(apiKey: String) = transport.verify(apiKey)
    }

    /**
     * The catalog, each ModelChoice and the wrapped provider all share this id.
     */
    companion object { val id: ProviderID = ProviderID("harp") }
}
