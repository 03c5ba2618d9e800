package app.harp.engine

import app.harp.deepseek.DeepSeekProvider
import app.harp.deepseek.DeepSeekTools
import app.harp.engine.account.HarpAccountClient
import app.harp.engine.account.HarpAccountService
import app.harp.engine.account.HarpManagedModels
import app.harp.engine.account.HarpSyncService
import app.harp.openaicompat.CompatClient
import app.harp.persistence.AttachmentStore
import app.harp.persistence.ConversationRepository
import app.harp.persistence.HarpDatabase
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.SpeechProvider
import app.harp.providerkit.WebToolsProvider
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The composition root: the providers, the database, and the secret
 * store.
 */
class AppEnvironment(
    val provider: ChatProvider,
    val speech: SpeechProvider,
    val repository: ConversationRepository,
    val secrets: SecretStore,
    val attachments: AttachmentStore,
    val preferences: Preferences,
    /** The dispatcher the engine [scope] runs on. */
    main: CoroutineDispatcher,
    /** Blocking I/O hops here. */
    val io: CoroutineDispatcher,
    /** Web tools; unavailable by default. */
    val webTools: WebToolsProvider = UnavailableWebTools,
    /** Custom provider configurations. */
    val providers: ProviderConfigurationService =
        ProviderConfigurationService(
            preferences = preferences,
            secrets = secrets,
            client = UnavailableCustomProviderClient,
        ),
    /** Resolves the composer model to a concrete provider. When null,
     * a [ProviderRegistryImpl] over [provider] is built. */
    registry: ProviderRegistry? = null,
    /** Harp account identity. */
    val accountService: HarpAccountService =
        HarpAccountService(secrets = secrets, io = io),
) {
    /** Managed models; handed to the default registry. */
    internal val managedModels = HarpManagedModels(accountService, io)

    /** Resolves the current composer pick to a concrete provider, per
     * turn. */
    val registry: ProviderRegistry =
        registry ?: ProviderRegistryImpl(deepseek = provider, configuration = providers, secrets = secrets).also {
            // Only the default registry is given the managed models; a supplied registry is used
            // as is.
            it.managed = managedModels
        }

    /** Cloud sync over the Harp account. */
    val syncService: HarpSyncService = HarpSyncService(accountService, repository.cloudSync)

    /**
     * With no replay and no active collector, emitted failures are dropped rather than queued.
     * Once 64 are buffered for a slow collector, further tryEmit calls fail and those failures are
     * lost.
     */
    private val failureEvents = MutableSharedFlow<EngineFailure>(extraBufferCapacity = 64)

    /** Structured failures that had no awaiting caller. */
    val failures: Flow<EngineFailure> = failureEvents.asSharedFlow()

    /**
     * The engine's own scope: a SupervisorJob (one failing child never
     * cancels its siblings) plus an exception handler so that nothing
     * launched here is silently swallowed. Routed to [failures] under
     * the coroutine name of the launch, or "engine" when it has none.
     */
    val scope = CoroutineScope(
        SupervisorJob() + main + CoroutineExceptionHandler { context, error ->
            val trace = context[CoroutineName]?.name ?: "engine"
            // The handler is not a suspending context, so tryEmit is used. A full buffer drops the
            // failure instead of blocking.
            failureEvents.tryEmit(EngineFailure(trace, error))
        }
    )

    /** Emits a structured failure to the [failures] sink. */
    internal fun reportFailure(failure: EngineFailure) {
        failureEvents.tryEmit(failure)
    }

    /**
     * Runs [block] on [io] for unawaited calls: cancellation is
     * rethrown, any other error becomes a structured failure in the
     * [failures] sink and null is returned.
     *
     * Awaited UI operations use [onIoResult] instead, which hands the
     * caller a typed [EngineResult].
     */
    suspend fun <R> onIo(operation: String, block: suspend () -> R): R? =
        try {
            withContext(io) { block() }
        } catch (error: CancellationException) {
            // Catching Exception below would otherwise swallow cancellation and break structured
            // concurrency for the caller.
            throw error
        } catch (error: Exception) {
            // Only Exception subclasses are reported; an Error still propagates. When R is
            // nullable, a null return does not by itself signal failure.
            reportFailure(EngineFailure(operation, error))
            null
        }

    /** The awaited counterpart of [onIo]: same dispatch and
     * cancellation rules, with success/failure delivered as a typed
     * [EngineResult] rather than the [failures] sink. */
    suspend fun <R> onIoResult(block: suspend () -> R): EngineResult<R> =
        try {
            EngineResult.Success(withContext(io) { block() })
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A message-less exception is reported by class name, e.g. an IOException without a
            // message yields "IOException".
            EngineResult.Failure(error.message ?: error.javaClass.simpleName)
        }

    /** The secret-store account holding [provider]'s API key. */
    val apiKeyAccount: String get() = SecretAccount.apiKey(provider.id.rawValue)

    /**
     * Read from the secret store on every access; nothing is cached here.
     */
    val apiKey: String? get() = secrets.read(apiKeyAccount)

    /**
     * Reports that a key is stored, not that it is valid.
     */
    val hasDeepSeekKey: Boolean get() = apiKey != null

    companion object {
        /** System property naming the Harp account service's base address; unset keeps the client's own. */
        const val ACCOUNT_BASE_URL_PROPERTY = "harp.account.baseUrl"

        /**
         * Wires the supplied stores to the DeepSeek provider and tools
         * and the OpenAI-compatible custom provider client.
         */
        @Throws(IOException::class)
        fun live(
            databasePath: Path,
            attachmentsDirectory: Path,
            secrets: SecretStore,
            preferences: Preferences,
            main: CoroutineDispatcher = Dispatchers.Main,
            io: CoroutineDispatcher = Dispatchers.IO,
        ): AppEnvironment {
            // If opening throws, nothing else is constructed and the IOException reaches the
            // caller.
            val database = HarpDatabase.open(databasePath)
            val accountBaseUrl = System.getProperty(ACCOUNT_BASE_URL_PROPERTY)
            // The same instance serves as both the chat and the speech provider. It and the web
            // tools read their base address setting (DeepSeekProvider.BASE_URL_PROPERTY) themselves.
            val provider = DeepSeekProvider(ioDispatcher = io)
            // No registry is passed, so the default one is built and handed the managed models.
            return AppEnvironment(
                provider = provider,
                speech = provider,
                repository = ConversationRepository(database),
                secrets = secrets,
                attachments = AttachmentStore(attachmentsDirectory),
                preferences = preferences,
                main = main,
                io = io,
                webTools = DeepSeekTools(ioDispatcher = io),
                providers = ProviderConfigurationService(
                    preferences = preferences,
                    secrets = secrets,
                    client = CompatClient(ioDispatcher = io),
                ),
                accountService = HarpAccountService(
                    secrets = secrets,
                    client = accountBaseUrl?.let { HarpAccountClient(it) } ?: HarpAccountClient(),
                    io = io,
                ),
            )
        }
    }
}
