package app.harp.engine

import app.harp.domain.ChatDefaults
import app.harp.domain.ContextLength
import app.harp.domain.Conversation
import app.harp.domain.Project
import app.harp.domain.ProviderID
import app.harp.domain.trimSwift
import app.harp.engine.account.HarpAccountException
import app.harp.engine.account.HarpAccountService
import app.harp.engine.account.HarpSyncService
import app.harp.enginecore.AppLaunchMachine
import app.harp.enginecore.ConversationRetention
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.enginecore.ThinkingEffortPolicy
import app.harp.enginecore.account.HarpAccountMachine
import app.harp.importing.ArchiveIO
import app.harp.importing.ImportedConversation
import app.harp.persistence.SearchHit
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The single authority for everything multiple chats share.
 *
 * Conversations and their sessions are keyed by id; the provider, secret store and repository come
 * from [AppEnvironment]. Work that outlives the screen runs on [AppEnvironment.scope].
 */
class ChatEngine(val env: AppEnvironment) {

    var conversations: List<Conversation> = emptyList()
        private set

    private val listObservers = LinkedHashMap<UUID, (List<Conversation>) -> Unit>()
    private val listMutex = Mutex()
    private val sessionMutex = Mutex()
    private val sessions = LinkedHashMap<String, ChatSession>()
    private val sessionTokens = LinkedHashMap<String, ObservationToken>()

    /** The app's launch state, starting at `Booting`. */
    val launch: Store<AppLaunchMachine.State, AppLaunchMachine.Event, AppLaunchMachine.Effect> =
        Store(AppLaunchMachine.State.Booting, AppLaunchMachine) { _, _ -> }

    init {
        // The launch machine learns whether an account session is stored; the list loads on its own.
        launch.send(AppLaunchMachine.Event.AccountLoaded(accountService.hasStoredSession()))
        // The list starts empty; this first load fills it and notifies any observers registered
        // meanwhile.
        env.scope.launch(CoroutineName("reload_list")) { reloadList() }
    }

    val accountService: HarpAccountService get() = env.accountService
    val syncService: HarpSyncService get() = env.syncService

    /** Failures reported by the environment. */
    val failures: Flow<EngineFailure> get() = env.failures

    /** Restores the Harp account and follows its state. */
    fun startAccount() {
        env.scope.launch {
            // The account is restored before its state is followed, so the first state seen
            // already reflects the stored session.
            env.onIo("restore_harp_account") { accountService.restore() }
            // Sign-in and sign-out move the launch state and load or clear the managed models.
            launch(CoroutineName("follow_sign_in")) {
                ProfileStateFlow(accountService.state).collect(SignInStateCollector(this@ChatEngine, Ref.ObjectRef()))
            }
            var syncJob: Job? = null
            accountService.state
                .map { it is HarpAccountMachine.State.SignedIn }
                .distinctUntilChanged()
                .collect { signedIn ->
                    syncJob?.cancel()
                    // Only sign-in flips reach here, so a sync starts once per sign-in and the
                    // previous one is cancelled on each flip. It runs on its own job so collection
                    // is never blocked by it.
                    syncJob = if (signedIn) env.scope.launch { syncAccount() } else null
                }
        }
    }

    /** Syncs the account, then reloads the open sessions the sync changed and the list. */
    @Throws(HarpAccountException.InvalidResponse::class, HarpAccountException.Sync::class)
    suspend fun syncAccount() {
        syncService.sync { changedConversationIDs ->
            sessionMutex.withLock {
                for (id in changedConversationIDs) {
                    val session = sessions[id] ?: continue
                    // A session whose conversation the sync removed has its token cancelled before
                    // it leaves the map, so its own change events no longer trigger list reloads;
                    // it is told of the deletion last.
                    if (session.reloadAfterSync() == ChatSession.CloudReload.REMOVED) {
                        sessionTokens.remove(id)?.cancel()
                        sessions.remove(id)
                        session.notifyCloudDeletion()
                    }
                }
            }
            // Runs after the session lock is released, so the list lock is never taken while the
            // session lock is held.
            reloadList()
        }
    }

    /** Re-checks the stored key without blocking a synchronous caller. */
    fun backgroundVerifyKey() {
        val key = env.apiKey ?: return
        env.scope.launch(CoroutineName("verify_key")) {
            try {
                env.provider.verify(key)
            } catch (e: ProviderError) {
                // The key is removed only if it is still the active one, so a key switched in
                // while verification ran is not deleted by this stale result.
                if (e.kind == ProviderErrorKind.UNAUTHORIZED && env.apiKey == key) {
                    removeKey()
                }
            }
        }
    }

    /** Removes the active key from the vault and the secret store. */
    fun removeKey() {
        val key = env.apiKey ?: return
        // The vault changes while the key is still active; readVault may add it first, and the
        // same write removes it again.
        updateVault { it.removeKey(key) }
        env.secrets.delete(env.apiKeyAccount)
    }

    /** Replaces the active key with [key]. */
    suspend fun replaceKey(key: String) {
        // The previous key stays in the vault and can be activated again.
        addKey(key)
    }

    /** The active key, masked for display. */
    val maskedKey: String
        get() = env.apiKey?.let { SavedKey(key = it).masked } ?: ""

    // ─── Saved API keys ───
    //
    // Reading the vault adds the key currently in use when it is missing.

    /** The secret account holding the provider's vault. */
    private val vaultAccount get() = SecretAccount.apiKeyVault(env.provider.id.rawValue)

    private fun readVault(): KeyVault {
        // Reading the vault can write to it: an active key missing from the vault is added and
        // saved, so even the savedKeys and activeKeyID getters may change secret storage.
        val vault = KeyVault.decode(env.secrets.read(vaultAccount))
        val current = env.apiKey ?: return vault
        if (vault.keys.any { it.key == current }) return vault
        vault.add(current)
        env.secrets.write(vault.encoded(), vaultAccount)
        return vault
    }

    private fun updateVault(change: (KeyVault) -> Unit) {
        val vault = readVault()
        change(vault)
        env.secrets.write(vault.encoded(), vaultAccount)
    }

    /** Every saved key for the active provider. */
    val savedKeys: List<SavedKey>
        get() = readVault().keys

    /** The saved key currently in use, if any is. */
    val activeKeyID: String?
        get() {
            val current = env.apiKey ?: return null
            return readVault().keys.firstOrNull { it.key == current }?.id
        }

    /** Verifies and saves a key, then makes it the active one. */
    suspend fun addKey(key: String): SavedKey {
        val trimmed = key.trimSwift()
        // Verification comes before any write, so a rejected key leaves both the active key and
        // the vault unchanged.
        env.provider.verify(trimmed)
        env.secrets.write(trimmed, env.apiKeyAccount)
        val vault = readVault()
        val saved = vault.add(trimmed)
        env.secrets.write(vault.encoded(), vaultAccount)
        return saved
    }

    /** Switches the active key to a saved one. */
    fun activateKey(id: String) {
        val saved = readVault().find(id) ?: return
        // Activation does not wait for verification; the background check removes the key only if
        // the provider answers unauthorized.
        env.secrets.write(saved.key, env.apiKeyAccount)
        backgroundVerifyKey()
    }

    /** Deletes a saved key. The active key is never deleted. */
    fun deleteSavedKey(id: String) {
        // Deleting the active key is refused without notice.
        if (id == activeKeyID) return
        updateVault { it.remove(id) }
    }

    // ─── Projects ───

    /** Every project. */
    fun allProjects(): List<Project> = env.repository.allProjects()

    /** The project with this id, or null when there is none. */
    fun project(id: String): Project? = env.repository.project(id)

    /** Creates an empty project and returns it. */
    fun createProject(name: String, instructions: String = ""): Project {
        val project = Project(name = name.trimSwift(), instructions = instructions.trimSwift())
        env.repository.saveProject(project)
        env.scope.launch(CoroutineName("reload_list")) { reloadList() }
        return project
    }

    /** Edits a project. */
    fun updateProject(id: String, name: String, instructions: String): Project? {
        val existing = project(id) ?: return null
        val updated = existing.copy(
            name = name.trimSwift(),
            instructions = instructions.trimSwift(),
            updatedAt = Instant.now(),
        )
        env.repository.saveProject(updated)
        env.scope.launch(CoroutineName("reload_list")) { reloadList() }
        return updated
    }

    /** Deletes a project, freeing its open conversations into the loose list. */
    fun deleteProject(id: String) {
        env.repository.deleteProject(id)
        // Open sessions are updated in memory as well, since they would otherwise keep the deleted
        // project's id.
        sessions.values.filter { it.conversation.projectID == id }.forEach { it.applyProjectID(null) }
        env.scope.launch(CoroutineName("reload_list")) { reloadList() }
    }

    /** Moves several conversations at once, to a project or back out of one. */
    fun moveConversations(ids: Collection<String>, to: String?) {
        env.repository.moveConversations(ids, to)
        // Only open sessions need updating here; closed ones read the new project from the store
        // when loaded.
        ids.forEach { sessions[it]?.applyProjectID(to) }
        env.scope.launch(CoroutineName("reload_list")) { reloadList() }
    }

    /** How many conversations each project holds. */
    fun conversationCountsByProject(): Map<String, Int> = env.repository.conversationCountsByProject()

    /** Registers a list observer and hands it the current list at once. */
    fun observeList(observer: (List<Conversation>) -> Unit): ObservationToken {
        val id = UUID.randomUUID()
        listObservers[id] = observer
        // Before the first load finishes, the observer is handed the initial empty list and is
        // called again once the list loads.
        observer(conversations)
        return ObservationToken { listObservers.remove(id) }
    }

    /** Reloads the list from the store and notifies the observers. */
    suspend fun reloadList() {
        listMutex.withLock {
            // When the load yields nothing, the list and observers are left as they are.
            val all = env.onIo("list_conversations") { env.repository.allConversations() } ?: return
            // Conversations without any message yet are left out of the list.
            conversations = all.filter { it.currentLeafID != null }
        }
        // Observers run outside the list lock on a copied collection, so an observer may register
        // or unregister during notification.
        val snapshot = conversations
        listObservers.values.toList().forEach { it(snapshot) }
    }

    // ─── Sessions ───

    /** The defaults a fresh conversation should start from, right now. */
    fun newSessionDefaults(): ChatDefaults {
        val preferences = env.preferences
        val selection = env.registry.defaultSelection(preferences.activeProvider, preferences.model)
            .orDeepSeekDefault()
        // The model's own limit is preferred over the provider-wide one; both may be missing.
        val context = selection.model.maxContextTokens
            ?: env.registry.capabilities(selection.providerId)?.maxContextTokens
        // Web search stays off unless the provider is DeepSeek or a DeepSeek key is stored, even
        // when the preference asks for it.
        val webSearch = preferences.webSearch &&
            (selection.providerId == ProviderID.deepseek || env.hasDeepSeekKey)
        val providerID = selection.providerId
        val model = selection.model.id
        val thinkingEffort = ThinkingEffortPolicy.highest(selection.model.supportedThinkingEfforts)
        val contextLimit = ContextLength.highestSupported(context)
        return ChatDefaults(
            model = model,
            thinkingEffort = thinkingEffort,
            webSearch = webSearch,
            contextLength = contextLimit,
            providerId = providerID,
        )
    }

    fun newSession(retention: ConversationRetention): ChatSession {
        val conversation = Conversation(defaults = newSessionDefaults())
        val session = ChatSession(conversation, emptyList(), env, retention = retention)
        sessions[conversation.id] = session
        track(session)
        return session
    }

    /** The keep-alive's time has run out: every open session's reply stops. */
    fun backgroundTimeExpired() = sessions.values.toList().forEach { it.backgroundTimeExpired() }

    /** A saved session, filed under [projectID] when one is given. */
    fun newSession(projectID: String? = null): ChatSession {
        val session = newSession(ConversationRetention.SAVED)
        session.applyProjectID(projectID)
        return session
    }

    /** The live session for a conversation id, rehydrated from the store if it is not yet open. */
    suspend fun session(id: String): ChatSession? = sessionMutex.withLock {
        // Returning from inside withLock still releases the lock.
        sessions[id]?.let { return it }
        val prepared = env.onIo("load_session") {
            val conversation = env.repository.conversation(id) ?: return@onIo null
            // Only the most recent messages of the current branch are loaded up front.
            val ancestry = env.repository.recentMessages(id, conversation.currentLeafID, 50)
            PreparedSession.prepare(
                conversation,
                ancestry.nodes,
                env.repository.summaries(id),
                if (ancestry.nodes.size == ancestry.totalCount) {
                    HistoryLoadMachine.State.Ready
                } else {
                    HistoryLoadMachine.State.Recent
                },
            )
        } ?: return null
        val session = ChatSession(prepared, env)
        sessions[id] = session
        track(session)
        return session
    }

    /** Reloads the list whenever a session's structure or title changes. */
    private fun track(session: ChatSession) {
        val id = session.conversation.id
        // Any earlier token for this id is cancelled first, so tracking a session again never
        // doubles its notifications.
        sessionTokens.remove(id)?.cancel()
        sessionTokens[id] = session.observe { change ->
            if (change is ChatSession.Change.Structure || change is ChatSession.Change.Title) {
                // Each structure or title change launches its own reload; the list lock makes them
                // run one at a time.
                env.scope.launch(CoroutineName("reload_list")) { reloadList() }
            }
        }
    }

    /** Rename a conversation, whether or not it is currently open. */
    suspend fun rename(id: String, title: String) {
        sessionMutex.withLock {
            val open = sessions[id]
            if (open != null) {
                // An open session renames itself, so its in-memory copy and the store stay in
                // agreement.
                open.rename(title)
            } else {
                env.onIo("rename_conversation") {
                    env.repository.conversation(id)?.let { env.repository.save(it.copy(title = title)) }
                }
            }
        }
        reloadList()
    }

    /** Pins or unpins a conversation, whether or not it is currently open. */
    suspend fun togglePin(id: String) {
        sessionMutex.withLock {
            val open = sessions[id]
            if (open != null) {
                // An open session without messages is left unpinned.
                if (!open.isEmpty) open.togglePinned()
            } else {
                env.onIo("toggle_pin") {
                    env.repository.conversation(id)?.let { env.repository.save(it.copy(pinned = !it.pinned)) }
                }
            }
        }
        reloadList()
    }

    /**
     * Sets the pinned state regardless of its current value.
     *
     * Unlike [togglePin] this is idempotent.
     */
    suspend fun setPinned(id: String, pinned: Boolean) {
        sessionMutex.withLock {
            val open = sessions[id]
            if (open != null) {
                if (!open.isEmpty) open.setPinned(pinned)
            } else {
                env.onIo("set_pin") {
                    val conversation = env.repository.conversation(id) ?: return@onIo
                    // Nothing is written when the stored value already matches.
                    if (conversation.pinned != pinned) env.repository.save(conversation.copy(pinned = pinned))
                }
            }
        }
        reloadList()
    }

    /**
     * Drops a session from the engine without deleting its conversation.
     *
     * A generating session is stopped before it is removed.
     */
    suspend fun discard(session: ChatSession) {
        val id = session.conversation.id
        // Only a generating session is stopped; deleteAll stops every session regardless of phase.
        if (session.phase is SessionPhaseMachine.State.Generating) session.stop()
        session.closeHistory()
        sessionTokens.remove(id)?.cancel()
        sessions.remove(id)
    }

    suspend fun delete(id: String) {
        sessionMutex.withLock {
            sessions[id]?.let {
                if (it.phase is SessionPhaseMachine.State.Generating) it.stop()
                it.closeHistory()
            }
            sessionTokens.remove(id)?.cancel()
            sessions.remove(id)
            // The repository delete runs inside the session lock, so a concurrent session(id)
            // cannot rehydrate the conversation between its removal from the map and its deletion
            // from the store.
            env.onIo("delete_conversation") { env.repository.delete(id) }
        }
        reloadList()
    }

    suspend fun deleteAll() {
        sessionMutex.withLock {
            sessions.values.forEach {
                it.stop()
                it.closeHistory()
            }
            sessions.clear()
            sessionTokens.values.forEach { it.cancel() }
            sessionTokens.clear()
            env.onIo("delete_all") { env.repository.deleteAll() }
        }
        reloadList()
    }

    suspend fun search(query: String): List<SearchHit>? =
        env.onIo("search") { env.repository.search(query) }

    /** Stores an already-decoded import and reloads the list on success. */
    suspend fun commitImport(imported: ImportedConversation): EngineResult<String> {
        val outcome = env.onIoResult {
            env.repository.insert(imported.conversation, imported.nodes)
            imported.conversation.id
        }
        // The list is reloaded only when the insert succeeded.
        if (outcome is EngineResult.Success) reloadList()
        return outcome
    }

    /** Writes the entire history to a zip in the temp directory and returns the file. */
    suspend fun exportArchive(): EngineResult<File> = env.onIoResult {
        // The file name carries the current epoch second.
        val file = File(System.getProperty("java.io.tmpdir"), "harp_export_${Instant.now().epochSecond}.zip")
        // Every conversation and all its messages are read before any archive byte is written.
        val histories = env.repository.allConversations().map { it to env.repository.messages(it.id) }
        ArchiveIO.write(histories, file)
        file
    }

    /**
     * Reads [file] in batches and stores them as they arrive.
     *
     * Progress is reported in whole percents, each value once.
     */
    suspend fun importArchive(file: File, progress: (Double) -> Unit = {}): EngineResult<Int> {
        var lastPercent = -1
        fun report(fraction: Double) {
            // The fraction is clamped and truncated. For example, 0.4567 gives 45 and is reported
            // as 0.45; further values in the same percent are dropped. Starting at -1 ensures 0%
            // is reported.
            val percent = (fraction.coerceIn(0.0, 1.0) * 100).toInt()
            if (percent == lastPercent) return
            lastPercent = percent
            // Progress is delivered on the engine scope, not on the IO worker.
            env.scope.launch { progress(percent / 100.0) }
        }
        val inserted = env.onIoResult {
            env.repository.insertStreaming { insert ->
                ArchiveIO.readBatches(file, { report(it) }) { batch ->
                    insert(batch.map { it.conversation to it.nodes })
                }
            }
        }
        if (inserted is EngineResult.Success) reloadList()
        return inserted
    }
}
