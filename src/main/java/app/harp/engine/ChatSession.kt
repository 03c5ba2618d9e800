/*
 * Keeps one conversation in memory and drives every change to it: sending, editing, regenerating,
 * continuing and stopping replies, switching branches, reply revisions, title, pin and model
 * settings. User commands run one at a time under the `commands` mutex, and most of them first
 * wait for the full message history through a `HistoryLoadMachine` store. A generation gets its
 * own `ReplyStreamMachine` store. `run` interprets that store's effects as uploads, compaction,
 * streaming and finalisation, which feed events back into the store. Repository writes go through
 * `write`, which holds the `writes` mutex on the IO context and is skipped for temporary
 * conversations. Observers learn what changed through `Change` values passed to `emit`.
 */
package app.harp.engine

import app.harp.contextkit.ContextAssembler
import app.harp.contextkit.ContextPlan
import app.harp.contextkit.ImportStrategy
import app.harp.deepseek.DeepSeekUserArtifacts
import app.harp.domain.ChatDefaults
import app.harp.domain.ContextLength
import app.harp.domain.ContextSummary
import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.Provenance
import app.harp.domain.ProviderArtifactHistory
import app.harp.domain.ProviderID
import app.harp.domain.ReplyHistory
import app.harp.domain.Role
import app.harp.domain.TemplateKind
import app.harp.domain.ThinkingEffort
import app.harp.domain.recordingSelectedReplyArtifacts
import app.harp.domain.replyVersions
import app.harp.domain.selectedReplyRevisionID
import app.harp.domain.trimSwift
import app.harp.domain.withCurrentArtifact
import app.harp.engine.account.HarpManagedModels
import app.harp.enginecore.ConversationRetention
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ReplyAccumulator
import app.harp.enginecore.ReplyHistoryListMachine
import app.harp.enginecore.ReplyHistoryMachine
import app.harp.enginecore.ReplyStreamMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.enginecore.ThinkingEffortPolicy
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextCapabilities
import app.harp.providerkit.ContextTurn
import app.harp.providerkit.Grounding
import app.harp.providerkit.GroundingSnapshot
import app.harp.providerkit.ModelInfo
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.ProviderFileRef
import app.harp.providerkit.SafetyCheckLevel
import app.harp.providerkit.ServerToolActivity
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent
import app.harp.providerkit.UserContext
import app.harp.statekit.ObservationToken
import app.harp.statekit.StateKitDiagnostics
import app.harp.statekit.Store
import app.harp.statekit.Transition
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException


/**
 * `prepared` supplies the starting conversation, tree, summaries, history state and any stale
 * stopped nodes. With `retention` TEMPORARY, `write` and `writeConversation` return at once,
 * `applyPinned` changes only memory, and `finalize` saves nothing.
 */
class ChatSession internal constructor(
    prepared: PreparedSession,
    internal val env: AppEnvironment,
    val retention: ConversationRetention = ConversationRetention.SAVED,
) {
    /**
     * Limits shared by grounding, titles and streaming saves. Counts are in Unicode code points,
     * not UTF-16 chars, because `prefixCodePoints` cuts on code point boundaries.
     */
    private companion object {
        const val MAX_READ_LINKS = 3
        const val SEARCH_QUERY_CODE_POINTS = 200
        const val TITLE_PREFIX_CODE_POINTS = 30
        /**
         * `applyEvent` saves the streaming node only when more than this has passed since
         * `lastPersist`. Events at 0 ms, 400 ms and 1000 ms after a save produce one more save, at
         * 1000 ms.
         */
        val PERSIST_INTERVAL: Duration = Duration.ofMillis(900)
        /**
         * A match runs from the scheme to the first whitespace, angle bracket or quote. Trailing
         * punctuation is stripped later by `linksIn`.
         */
        val URL_PATTERN = Regex("https?://[^\\s<>\"']+")
    }

    /**
     * Replaced only with copies, never changed in place. Each code path that persists it captures
     * a snapshot value before handing it to `write`, so the saved value is the one from that
     * moment.
     */
    var conversation: Conversation = prepared.conversation
        private set
    /**
     * An immutable tree. Each change assigns the result of `upsert`, `select` or `removeSubtree`,
     * so a command that fails part way leaves the old tree in place unless it already assigned.
     */
    var tree: ConversationTree = prepared.tree
        private set
    /**
     * Used by the context assembler in `startAssistant`. It is emptied in memory, and deleted in
     * the repository, whenever `applyReplyHistory` stores a new reply revision.
     */
    internal var summaries: Map<String, ContextSummary> = prepared.summaries
    /**
     * Mirrors the latest state of the current reply store. The observation set up in
     * `startAssistant` assigns it and then emits `Change.Generation`.
     */
    var generationState: ReplyStreamMachine.State = ReplyStreamMachine.State.Idle
        private set
    val phase: SessionPhaseMachine.State get() = phaseStore.state
    val historyState: HistoryLoadMachine.State get() = historyStore.state

    // Completed as soon as the prepared session already holds the full history.
    private val historyCompletion = CompletableDeferred<Boolean>().also {
        // Waiters resolve to true when history is complete and false when it can't be. `complete`
        // on a `CompletableDeferred` that already holds a value does nothing, so only the first
        // outcome counts.
        if (prepared.historyState == HistoryLoadMachine.State.Ready) it.complete(true)
    }
    /**
     * The job loading the full history. The `CancelLoad` effect cancels it.
     */
    private var historyTask: Job? = null
    /**
     * Its effects are run by `runHistory`. Events come from `init`, `awaitCompleteHistory`,
     * `stop`, `closeHistory` and the load job.
     */
    private val historyStore: Store<HistoryLoadMachine.State, HistoryLoadMachine.Event<PreparedSession>, HistoryLoadMachine.Effect<PreparedSession>> =
        Store(prepared.historyState, HistoryLoadMachine()) { effect, send -> runHistory(effect, send) }

    /**
     * The job of the command now suspended in `awaitCompleteHistory`. The `CancelPending` effect
     * cancels it, so that command ends with a cancellation instead of running its block.
     */
    private var pendingHistoryCommand: Job? = null
    /**
     * Tracks whether a reply is generating. Its only effect forwards a failure, such as a failed
     * save reported by `finalize` through `PersistenceFailed`, to `env.reportFailure`.
     */
    private val phaseStore = Store(SessionPhaseMachine.State.Idle, SessionPhaseMachine) { effect, _ ->
        when (effect) {
            is SessionPhaseMachine.Effect.ReportFailure -> env.reportFailure(
                EngineFailure(effect.operation, effect.cause)
            )
        }
    }

    /**
     * The job running `finalize` for the latest reply. `stop` joins it, and `startAssistant`
     * resets it so a new reply never waits on an old finalisation.
     */
    private var finalizeTask: Job? = null
    /**
     * One reply stream store per generation. It is replaced in `startAssistant` and stays null
     * until the first generation, so `stop` and `backgroundTimeExpired` do nothing before then.
     */
    private var store: Store<ReplyStreamMachine.State, ReplyStreamMachine.Event, ReplyStreamMachine.Effect>? = null
    private var storeToken: ObservationToken? = null
    /**
     * One job at a time for either the model stream or the compaction call. Each new launch
     * cancels the previous one first.
     */
    private var streamTask: Job? = null

    /**
     * Builds the prepared state from raw nodes and summaries, then delegates to the primary
     * constructor.
     */
    constructor(
        conversation: Conversation,
        nodes: List<MessageNode>,
        env: AppEnvironment,
        summaries: List<ContextSummary> = emptyList(),
        retention: ConversationRetention = ConversationRetention.SAVED,
    ) : this(PreparedSession.prepare(conversation, nodes, summaries), env, retention)

    /**
     * Folds stream events into the reply's parts, artifacts and model. It is replaced per
     * generation, and seeded with the existing reply when continuing.
     */
    private var accumulator = ReplyAccumulator()
    /**
     * One job per pending upload. It is emptied on `CancelStream`, on a new upload round and at
     * the end of `finalize`.
     */
    private val uploadTasks = mutableListOf<Job>()
    /**
     * Starts at the epoch, so the first streaming event of a session is always saved.
     */
    private var lastPersist: Instant = Instant.EPOCH
    /**
     * Every repository write of this session holds this mutex, so two writes never run at once.
     * `reloadAfterSync` and `finalize` hold it too, so a read or a paired save can't interleave
     * with another write.
     */
    private val writes = Mutex()
    // Runs commands one at a time.
    private val commands = Mutex()

    /**
     * Keyed by an ever-increasing ID, so tokens remove exactly their own observer. `LinkedHashMap`
     * makes `emit` call observers in registration order.
     */
    private val observers = LinkedHashMap<Long, (Change) -> Unit>()
    private var nextObserverID = 0L

    /**
     * Nodes left in a stopped state by an earlier run are saved in the background. A session
     * prepared with only recent history starts loading the rest at once.
     */
    init {
        if (prepared.stoppedNodes.isNotEmpty()) {
            writeInBackground("stop_stale_message") {
                SaveStoppedNodes(prepared, this@ChatSession)()
            }
        }
        if (prepared.historyState == HistoryLoadMachine.State.Recent) {
            historyStore.send(HistoryLoadMachine.Event.Start)
        }
    }

    /**
     * Serialises a command without waiting for history. It is used where a partial history is
     * enough, such as rename, defaults, model choice, pinning and sync reload.
     */
    private suspend fun <T> command(block: suspend () -> T): T = commands.withLock { block() }

    /**
     * Returns true only once the full history is installed. It takes the command lock so no other
     * command can be waiting at the same moment.
     */
    suspend fun awaitHistory(): Boolean = commands.withLock { awaitCompleteHistory(HistoryLoadMachine.Operation.SEND) }

    /** Runs the block under the command lock once the history needed for the operation is complete. */
    private suspend fun historyCommand(
        operation: HistoryLoadMachine.Operation,
        block: suspend () -> Unit,
    ) = commands.withLock { if (awaitCompleteHistory(operation)) block() }


    /**
     * Returns at once for Ready (true), Closed or Failed (false). While Loading it tells the
     * machine a command is waiting and suspends until `historyCompletion` resolves. Any other
     * state throws `IllegalStateException`, because the command lock should keep a second waiter
     * out. Callers must therefore hold `commands`.
     */
    private suspend fun awaitCompleteHistory(operation: HistoryLoadMachine.Operation): Boolean {
        return when (historyState) {
            HistoryLoadMachine.State.Ready -> true
            HistoryLoadMachine.State.Closed, is HistoryLoadMachine.State.Failed -> false
            HistoryLoadMachine.State.Loading -> {
                historyStore.send(
                    HistoryLoadMachine.Event.Wait(
                        operation,
                    ),
                )
                // Recorded so the `CancelPending` effect can cancel this exact waiting command.
                pendingHistoryCommand = coroutineContext[Job]
                try {
                    historyCompletion.await()
                } finally {
                    pendingHistoryCommand = null
                    // Runs on normal return and on cancellation. If the machine still says
                    // Waiting, it is told the wait ended so it does not keep a dead waiter.
                    if (historyState is HistoryLoadMachine.State.Waiting) {
                        historyStore.send(HistoryLoadMachine.Event.CancelWait)
                    }
                }
            }
            else -> error("history wait must be serialized by the command lock")
        }
    }

    /**
     * Sends Close. Once the state is Closed, `awaitCompleteHistory` returns false and
     * history-gated commands skip their block.
     */
    internal fun closeHistory() {
        historyStore.send(HistoryLoadMachine.Event.Close)
    }

    /**
     * Interprets history effects. Load launches the IO load and feeds the result back through
     * `send`. Install swaps in the loaded tree. The Complete effects resolve waiters, and Notify
     * and ReportFailure reach observers.
     */
    private fun runHistory(
        effect: HistoryLoadMachine.Effect<PreparedSession>,
        send: (HistoryLoadMachine.Event<PreparedSession>) -> Unit,
    ) {
        when (effect) {
            HistoryLoadMachine.Effect.Load -> {
                // The load works on the conversation as it stood when loading began, even if a
                // command changes it in the meantime.
                val captured = conversation
                historyTask =
                    env.scope.launch(
                        CoroutineName("load_complete_history"),
                    ) {
                        // Success becomes `Loaded` with the prepared history, and failure becomes
                        // `Failed` with its message. The machine then decides whether to install,
                        // complete waiters or report.
                        when (val result = env.onIoResult { loadPreparedSession(captured, this@ChatSession) }) {
                            is EngineResult.Success -> send(HistoryLoadMachine.Event.Loaded(result.value))
                            is EngineResult.Failure -> send(HistoryLoadMachine.Event.Failed(result.message))
                        }
                    }
            }
            is HistoryLoadMachine.Effect.Install -> {
                // The loaded tree and summaries replace the partial ones. If the current leaf is
                // not in the loaded tree, it is cleared. `isEmpty` then reports true and
                // `visiblePath` starts from no leaf.
                tree = effect.history.tree
                summaries = effect.history.summaries
                conversation.currentLeafID?.let { leaf ->
                    if (tree[leaf] == null) {
                        conversation = conversation.copy(currentLeafID = null)
                    }
                }
                // Stale stopped nodes found only in the full history are saved the same way as in
                // `init`.
                if (effect.history.stoppedNodes.isNotEmpty()) {
                    writeInBackground("stop_stale_message") { saveStoppedNodes(effect, this@ChatSession) }
                }
            }
            HistoryLoadMachine.Effect.CancelLoad -> historyTask?.cancel()
            // These three effects end a wait. Ready resolves waiters with true, Unavailable with
            // false, and CancelPending cancels the waiting command's job outright.
            HistoryLoadMachine.Effect.CompleteReady -> historyCompletion.complete(true)
            HistoryLoadMachine.Effect.CompleteUnavailable -> historyCompletion.complete(false)
            HistoryLoadMachine.Effect.CancelPending -> pendingHistoryCommand?.cancel()
            is HistoryLoadMachine.Effect.ReportFailure -> {
                // The load failure message goes to observers as an error change.
                emit(
                    Change.Error(
                        effect.message,
                    ),
                )
            }
            // Observers receive the history state as it is after the transition that produced this
            // effect.
            HistoryLoadMachine.Effect.Notify -> emit(Change.History(historyState))
            HistoryLoadMachine.Effect.Discard -> Unit
        }
    }

    /**
     * Returns DEFERRED while a reply is generating or when the read fails, REMOVED when storage no
     * longer has the conversation, and UPDATED after replacing conversation, tree and summaries. A
     * history load in progress is awaited first, but its result is not checked. The read holds
     * `writes` so it sees every queued save of this session.
     */
    internal suspend fun reloadAfterSync(): CloudReload =
        command {
            if (phase != SessionPhaseMachine.State.Idle) return@command CloudReload.DEFERRED
            if (historyState == HistoryLoadMachine.State.Loading) {
                awaitCompleteHistory(HistoryLoadMachine.Operation.SYNC)
            }
            val conversationID = conversation.id
            when (val result = writes.withLock { env.onIoResult { reloadSnapshotBlock(this@ChatSession, conversationID) } }) {
                is EngineResult.Failure -> {
                    emit(Change.Error(result.message))
                    CloudReload.DEFERRED
                }
                is EngineResult.Success -> {
                    val snapshot = result.value
                    // A missing snapshot leaves the in-memory state as it was. The caller decides
                    // what REMOVED means.
                    if (snapshot == null) {
                        CloudReload.REMOVED
                    } else {
                        conversation = snapshot.conversation
                        tree = snapshot.tree
                        summaries = snapshot.summaries
                        emit(Change.Structure)
                        CloudReload.UPDATED
                    }
                }
            }
        }

    /**
     * Stops history loading before telling observers, so commands issued in response no longer
     * wait on a load.
     */
    internal fun notifyCloudDeletion() {
        closeHistory()
        emit(Change.DeletedRemotely)
    }

    /**
     * When the registry has no capabilities for the provider, continuation is reported as
     * unsupported.
     */
    fun presentationSnapshot(): SessionSnapshot {
        val capabilities = env.registry.capabilities(conversation.defaults.providerId)
        return SessionSnapshot(
            conversation,
            tree,
            phase,
            generationState,
            capabilities?.supportsPrefixContinuation == true,
            historyState,
        )
    }

    /**
     * The nodes from the root down to the current leaf, as `tree.path` builds them.
     */
    val visiblePath: List<MessageNode> get() = tree.path(conversation.currentLeafID)

    /**
     * True until the first message sets a leaf. `setDefaults` and `selectModel` use it to skip
     * saving, and the append paths use it to stamp `updatedAt` first.
     */
    val isEmpty: Boolean get() = conversation.currentLeafID == null

    /**
     * IDs are never reused, so a token from an observer that has already been removed can't remove
     * a newer observer.
     */
    fun observe(observer: (Change) -> Unit): ObservationToken {
        val observerID = nextObserverID
        nextObserverID += 1
        observers[observerID] = observer
        return ObservationToken { observers.remove(observerID) }
    }

    internal val observerCount: Int get() = observers.size

    private fun emit(change: Change) {
        // The observer list is copied first, so an observer may remove itself or others while
        // being called without breaking the iteration.
        observers.values.toList().forEach { it(change) }
    }

    // ---- Commands ----------------------------------------------------

    /**
     * Commit [text] + optional [attachments] as a new user node, then generate.
     *
     * Does nothing unless the session is idle and a generation context can be
     * captured.
     */
    suspend fun send(text: String, attachments: List<PendingAttachment>) = historyCommand(
        HistoryLoadMachine.Operation.SEND,
    ) {
        // A second send while a reply is generating is dropped, not queued.
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        // `captureGeneration` already emitted the reason for a failure, so the return here stays
        // silent.
        val generation = captureGeneration() ?: return@historyCommand

        // Attachments come first, then the text. With empty text the node holds only attachment
        // parts.
        val parts = mutableListOf<Part>()
        for (pa in attachments) {
            parts += Part.Attachment(pa.record.id, pa.record.name, pa.record.mime, pa.record.byteCount)
        }
        if (text.isNotEmpty()) parts += Part.Text(text)

        // The parent is the current leaf, so the new message continues the visible branch. In an
        // empty conversation the parent is null and the node becomes a root.
        val user = MessageNode(
            conversationID = conversation.id,
            parentID = conversation.currentLeafID,
            role = Role.USER,
            provenance = Provenance.Native(generation.provider.id, generation.modelID),
            parts = parts,
        )
        appendUserAndGenerate(user, attachments, generation)
    }

    /**
     * Edit [userMessage]: branch at its parent, append the edited user node,
     * then regenerate the assistant. The edited user node is a sibling of the
     * original under the same parent, not a child of the original. Without a
     * generation context the edited node is only appended.
     *
     * [attachments] omitted means carry over the original turn's attachment
     * parts unchanged; a non-null value replaces the set.
     */
    suspend fun edit(
        userMessage: String,
        newText: String,
        attachments: List<PendingAttachment>? = null,
    ) = historyCommand(HistoryLoadMachine.Operation.EDIT) {
        // An edit while generating, an unknown ID or a non-user node is ignored.
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        val original = tree[userMessage] ?: return@historyCommand
        if (original.role != Role.USER) return@historyCommand
        // Unlike `send`, a missing generation context does not stop the edit. The edited node is
        // still appended below.
        val generation = captureGeneration()

        // A null list keeps the original attachment parts. An empty list removes all of them, and
        // any other list replaces them.
        val attachmentParts: List<Part.Attachment> = if (attachments != null) {
            attachments.map { pa ->
                Part.Attachment(pa.record.id, pa.record.name, pa.record.mime, pa.record.byteCount)
            }
        } else {
            original.parts.filterIsInstance<Part.Attachment>()
        }

        val editedUser = MessageNode(
            conversationID = conversation.id,
            // Climb one level: sibling of the original, so the tree forks
            // rather than the original gaining another child.
            parentID = original.parentID,
            role = Role.USER,
            provenance = Provenance.Native(
                conversation.defaults.providerId,
                conversation.defaults.model,
            ),
            parts = attachmentParts + if (newText.isEmpty()) emptyList() else listOf(Part.Text(newText)),
        )

        // The edited message is saved and made current, but no reply is requested.
        if (generation == null) {
            appendUserOnly(editedUser)
            return@historyCommand
        }

        // Carried-over attachments are loaded on the IO path before
        // generating; a missing result falls back to no attachments.
        val preloaded = attachments ?: env.onIo("load_attachments") {
            editPendingAttachments(attachmentParts, this@ChatSession)
        } ?: emptyList()
        // A carried-over attachment list comes from the repository load above, while explicit
        // `attachments` are used as given.
        appendUserAndGenerate(editedUser, preloaded, generation)
    }

    // MARK: - Reply editing/versioning

    suspend fun editReply(assistant: String, newText: String) = historyCommand(
        HistoryLoadMachine.Operation.EDIT_REPLY,
    ) {
        // A new revision ID and timestamp are made for every edit, so two edits with the same text
        // are still two revisions.
        if (!canEditReply(assistant)) return@historyCommand
        val now = Instant.now()
        applyReplyHistory(assistant, ReplyHistoryMachine.Event.Edited(newText, UUID.randomUUID().toString(), now))
    }

    suspend fun selectReplyVersion(assistant: String, revisionID: String) = historyCommand(
        HistoryLoadMachine.Operation.SELECT_REPLY,
    ) {
        // Switching revisions needs no generation context, only an idle session and an editable
        // reply.
        if (!canSelectReplyVersion(assistant)) return@historyCommand
        applyReplyHistory(assistant, ReplyHistoryMachine.Event.Selected(revisionID))
    }


    /**
     * Makes `revisionID` the shown revision of `assistant` and then makes that reply's branch
     * current. If the revision is already selected and its parts are shown, the selection step is
     * skipped and only the branch switches.
     */
    suspend fun selectReplyHistory(assistant: String, revisionID: String) {
      historyCommand(HistoryLoadMachine.Operation.SELECT_REPLY) {
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        val node = tree.get(assistant) ?: return@historyCommand
        if (node.role != Role.ASSISTANT) return@historyCommand
        val revision = node.replyVersions.firstOrNull { it.id == revisionID }
            ?: return@historyCommand
        // The selection is applied when either the selected ID or the shown parts differ from the
        // revision, so a node whose parts drifted from its selected revision is brought back in
        // line.
        if (node.selectedReplyRevisionID != revisionID || node.parts != revision.parts) {
          if (!canSelectReplyVersion(assistant)) return@historyCommand
          applyReplyHistory(assistant, ReplyHistoryMachine.Event.Selected(revisionID))
        }
        // Only switch branches once the requested revision actually landed.
        if (tree.get(assistant)?.selectedReplyRevisionID != revisionID) return@historyCommand
        if (tree.get(assistant)?.parts != revision.parts) return@historyCommand
        // Runs only after both checks above confirm that the selection landed. A refused or
        // ignored transition leaves the branch unchanged.
        selectBranch(assistant)
      }
    }

    /**
     * Deletes the chosen reply revisions among the anchor reply and its sibling replies, then
     * returns a fresh list snapshot for the anchor. It returns null when history is unavailable,
     * the session is generating, the anchor is missing or not an assistant, artifact decoding
     * fails, or the anchor is gone afterwards.
     */
    suspend fun deleteReplyHistory(
        anchor: String, selections: Set<ReplyHistoryListMachine.Selection>,
    ): ReplyHistoryListMachine.Snapshot? {
      return command {
        // Never mutate over a load in progress.
        if (historyState == HistoryLoadMachine.State.Loading) {
          // Unlike history commands, only a Loading state is awaited. Any state other than Ready
          // or a completed load returns null.
          if (!awaitCompleteHistory(HistoryLoadMachine.Operation.SELECT_REPLY)) return@command null
        } else if (historyState != HistoryLoadMachine.State.Ready) {
          return@command null
        }
        if (phase != SessionPhaseMachine.State.Idle) return@command null
        val node = tree.get(anchor) ?: return@command null
        if (node.role != Role.ASSISTANT) return@command null

        // The list machine sees the anchor together with its siblings, the children of its parent.
        // Only selections it lists as deletable are kept, so a request outside that set is
        // dropped.
        val snapshot = ReplyHistoryListMachine.snapshotFor(node, tree.children(node.parentID))
        val openState = ReplyHistoryListMachine.State.Browsing(snapshot)
        val allowed = ReplyHistoryListMachine.deletableSelections(openState)
        val requested = selections.intersect(allowed)
          // With nothing deletable, the current snapshot comes back and nothing is written.
          if (requested.isEmpty()) return@command snapshot

          // Changes build up in a local tree and are assigned only after the loop. A decode
          // failure returning null in the middle therefore leaves `tree` and storage untouched.
          var nextTree = tree
          val deletedNodeIDs = mutableSetOf<String>()
          val revised = mutableListOf<MessageNode>()
          val parentsToSync = mutableMapOf<String, MessageNode>()
          // Grouping by message means each reply is handled once with all of its revision IDs to
          // delete.
          for ((assistantID, targets) in requested.groupBy { it.messageID }) {
              val current = nextTree.get(assistantID) ?: continue
              if (current.role != Role.ASSISTANT) continue
              val targetIDs = targets.mapTo(HashSet()) { it.revisionID }
              val remaining = current.replyVersions.filter { it.id !in targetIDs }

              // Every revision of a non-anchor reply went: drop its whole subtree.
              if (remaining.isEmpty()) {
                  // A sibling reply that loses every revision is removed with its whole subtree,
                  // and its parent is queued for saving. The anchor is never removed this way: it
                  // is skipped unchanged.
                  if (assistantID != anchor) {
                      val removal = nextTree.removeSubtree(assistantID)
                      nextTree = removal.tree
                      deletedNodeIDs.addAll(removal.removedIDs)
                      current.parentID?.let { parentID -> nextTree.get(parentID)?.let { parentsToSync[parentID] = it } }
                  }
                  continue
              }

              // The selected revision is kept if it survives, otherwise the last remaining one is
              // used. With revisions [a, b, c], b selected and b deleted, c becomes selected and
              // the node shows c's parts.
              val selectedID = current.selectedReplyRevisionID
              val replacement = remaining.firstOrNull { it.id == selectedID }
                  ?: remaining.last()
              val selectedWasDeleted = remaining.none { it.id == selectedID }
              val replacementParts = if (selectedWasDeleted) replacement.parts else current.parts
              // History is dropped when one revision remains and it matches the shown parts.
              // Deleting b from [a, b] with a shown leaves a plain reply with no history.
              val history = if (remaining.size == 1 && replacement.parts == replacementParts) null
                  else ReplyHistory(remaining, replacement.id)
              val artifacts = current.providerArtifacts.toMutableMap()
              // For each provider, artifacts of deleted revisions are removed. The active artifact
              // is the replacement's stored one when the selection was deleted, otherwise the
              // existing current one. Without history, the raw active artifact is stored, or the
              // provider entry is removed when there is none.
              try {
                current.providerArtifacts.forEach { (provider, encoded) ->
                    val existing = ProviderArtifactHistory.decode(encoded)
                    val versions = existing.versions.toMutableMap()
                    targetIDs.forEach(versions::remove)
                    val active = if (selectedWasDeleted) versions[replacement.id] else existing.current
                    when {
                        history == null && active != null -> artifacts[provider] = active
                        history == null -> artifacts.remove(provider)
                        else -> artifacts[provider] = ProviderArtifactHistory(active, versions).encoded()
                    }
                }
              } catch (error: SerializationException) {
                  // Decoding is all-or-nothing for the command. The failure is reported and shown,
                  // and the method returns before `tree` is assigned or anything is written.
                  env.reportFailure(EngineFailure("delete_reply_history_artifacts", error))
                  emit(Change.Error(error.message ?: "delete_reply_history_artifacts"))
                  return@command null
              }
              val updated = current.copy(
                  parts = replacementParts, providerArtifacts = artifacts,
                  replyHistory = history)
              nextTree = nextTree.upsert(updated)
              revised += updated
          }
          // The new tree is committed once, after every reply has been processed.
          tree = nextTree
          if (deletedNodeIDs.isNotEmpty() || revised.isNotEmpty()) {
              // `updatedAt` is bumped and captured before the write. The write receives deleted
              // node IDs, parents to resave and revised nodes in one block, so they are saved
              // together under the write lock.
              conversation = conversation.copy(updatedAt = Instant.now()); val writeConversation = conversation; write("delete_reply_history") {
                  deleteReplyHistoryBlock(deletedNodeIDs, this@ChatSession, parentsToSync, revised, writeConversation)
              }
              emit(Change.Structure)
          }
          // The snapshot is rebuilt from the committed tree, so it reflects removed siblings and
          // the new selection.
          val remainingNode = tree.get(anchor) ?: return@command null
          return@command ReplyHistoryListMachine.snapshotFor(remainingNode, tree.children(remainingNode.parentID))
      }
    }

    /**
     * Editing additionally needs non-empty text, which revision selection does not. Imported and
     * streaming replies can't be edited.
     */
    fun canEditReply(assistant: String): Boolean {
      val node = tree.get(assistant) ?: return false
      return phase == SessionPhaseMachine.State.Idle &&
          node.role == Role.ASSISTANT &&
          !node.isImported &&
          node.status != MessageStatus.STREAMING &&
          node.text.isNotEmpty()
    }

    /**
     * The same gate as `canEditReply` minus the text check, so an empty reply can still switch
     * revisions.
     */
    fun canSelectReplyVersion(assistant: String): Boolean {
      val node = tree.get(assistant) ?: return false
      return phase == SessionPhaseMachine.State.Idle &&
          node.role == Role.ASSISTANT &&
          !node.isImported &&
          node.status != MessageStatus.STREAMING
    }

    /**
     * Turns a revision event into a saved node. The machine computes the next node, and each Apply
     * effect also rebuilds the per-provider artifact histories. The result is then written
     * together with summary deletion and the conversation. Ignored events return quietly, and
     * invalid ones are reported to `StateKitDiagnostics` only.
     */
    private suspend fun applyReplyHistory(assistant: String, event: ReplyHistoryMachine.Event) {
        if (phase != SessionPhaseMachine.State.Idle) return
        val node = tree[assistant] ?: return
        if (node.role != Role.ASSISTANT) return
        val state = ReplyHistoryMachine.stateFor(node)
        val move = when (val transition = ReplyHistoryMachine.transition(state, event)) {
            Transition.Ignore -> return
            is Transition.Invalid -> {
                StateKitDiagnostics.onInvalid(transition.reason)
                return
            }
            is Transition.Move -> transition
        }
        for (command in move.effects) if (command is ReplyHistoryMachine.Effect.Apply) command.change.let { change ->
            val artifacts = change.previous.providerArtifacts.toMutableMap()
            // Only an edit needs a provider, to derive artifacts for the new text. It is the
            // provider named by the reply's native provenance: the environment's own provider
            // directly, any other through the registry. Imported provenance yields none.
            val historyProvider =
                if (change.mutation == ReplyHistoryMachine.Mutation.EDITED)
                    (node.provenance as? Provenance.Native)?.provider?.let { providerID ->
                        when (providerID) {
                            env.provider.id -> env.provider
                            else -> env.registry.resolve(providerID)?.provider
                        }
                    }
                else null
            val historyProviderID = (node.provenance as? Provenance.Native)?.provider
            // Carry each provider's artifact history over to the next reply revision.
            try {
                // Before moving on, the current artifact is stored under the previous selected
                // revision if that revision has no entry yet. This happens only when the
                // revision's parts equal the node's shown parts, so an artifact is never filed
                // under text it did not produce.
                change.previous.providerArtifacts.forEach { (key, typed) ->
                    val history = ProviderArtifactHistory.decode(typed)
                    val versions = history.versions.toMutableMap()
                    val previousReply = change.previous.selectedReplyRevisionID
                    if (previousReply !in versions) {
                        val previousRevision =
                            change.previous.replyVersions.firstOrNull { it.id == previousReply }
                        if (previousRevision?.parts == change.previous.parts)
                            history.current?.let { versions[previousReply] = it }
                    }
                    // GENERATED keeps the current artifact. SELECTED takes the stored artifact of
                    // the newly selected revision, or none. EDITED asks the owning provider to
                    // rebuild artifacts for the new text, and only for that provider's key; every
                    // other provider gets none.
                    val updated =
                        when (change.mutation) {
                            ReplyHistoryMachine.Mutation.GENERATED -> history.current
                            ReplyHistoryMachine.Mutation.SELECTED ->
                                versions[change.next.selectedReplyRevisionID]
                            ReplyHistoryMachine.Mutation.EDITED ->
                                if (key == historyProviderID?.rawValue && history.current != null)
                                    historyProvider?.artifacts(
                                        history.current,
                                        change.next.text,
                                    )
                                else null
                        }
                    // `putIfAbsent` keeps any artifact already filed for the new selection instead
                    // of overwriting it.
                    if (updated != null) {
                        versions.putIfAbsent(change.next.selectedReplyRevisionID, updated)
                    }
                    // A provider whose updated artifact is null keeps its version map but has no
                    // current artifact.
                    artifacts[key] = ProviderArtifactHistory(updated, versions).encoded()
                }
            } catch (error: SerializationException) {
                // On a decode failure nothing is applied or written, and observers get no error
                // change; the failure goes only to `env.reportFailure`.
                env.reportFailure(EngineFailure("edit_reply_artifacts", error))
                return
            }
            // Summaries are dropped in memory and in storage because the reply text they may cover
            // has changed. The node, the summary deletion and the conversation go in one write
            // block, in that order.
            val nextNode = change.next.copy(providerArtifacts = artifacts)
            tree = tree.upsert(nextNode)
            summaries = emptyMap()
            conversation = conversation.copy(updatedAt = Instant.now())
            val saved = nextNode
            val updatedConversation = conversation
            write("save_reply_version") {
                env.repository.save(saved)
                env.repository.deleteSummaries(updatedConversation.id)
                env.repository.save(updatedConversation)
            }
            emit(Change.Structure)
        }
    }

    suspend fun regenerate(assistant: String) =
        historyCommand(HistoryLoadMachine.Operation.REGENERATE) {
            if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
            val node = tree[assistant] ?: return@historyCommand
            // Imported replies and root-level assistants can't be regenerated. The new reply
            // becomes a sibling under the same user message.
            if (node.role != Role.ASSISTANT || node.isImported) return@historyCommand
            val parentID = node.parentID ?: return@historyCommand
            val parent = tree[parentID] ?: return@historyCommand
            val generationContext = captureGeneration() ?: return@historyCommand
            startAssistant(
                parent,
                attachmentsOf(parent),
                prefixFrom = null,
                gen = generationContext,
            )
        }

    /** Continues a stopped or failed assistant reply from its visible text. */
    suspend fun continueGenerating(assistant: String) = historyCommand(HistoryLoadMachine.Operation.CONTINUE) {
        // The generation context is captured before `canContinue`, so the check uses that
        // provider's capabilities, not a fresh registry lookup.
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        val generation = captureGeneration() ?: return@historyCommand
        if (!canContinue(assistant, generation.provider)) return@historyCommand
        val node = tree.get(assistant) ?: return@historyCommand
        val parentID = node.parentID ?: return@historyCommand
        val parent = tree.get(parentID) ?: return@historyCommand
        // The existing reply is passed as `prefixFrom`, so the same node is extended instead of a
        // sibling being created.
        startAssistant(parent, attachmentsOf(parent), node, generation)
    }

    /**
     * Without a captured provider, capabilities come from the registry for the conversation's
     * provider. A missing entry means false.
     */
    fun canContinue(assistant: String): Boolean = canContinue(assistant, null)

    private fun canContinue(assistant: String, captured: ChatProvider?): Boolean {
        val node = tree.get(assistant) ?: return false
        // Only the current leaf can be continued, so a reply with visible children never can.
        if (node.role == Role.ASSISTANT && !node.isImported && assistant == conversation.currentLeafID) {
            val capabilities: ContextCapabilities = captured?.capabilities
                ?: env.registry.capabilities(conversation.defaults.providerId)
                ?: return false
            if (!capabilities.supportsPrefixContinuation) return false
            // Only a reply that ended early is eligible. A finished or refused reply returns
            // false.
            if (node.status != MessageStatus.STOPPED && node.status != MessageStatus.FAILED) return false
            // Replies carrying tool parts cannot be continued as a plain text prefix.
            if (node.parts.any { it is Part.Search || it is Part.ReadLink || it is Part.Template }) return false
            return node.text.isNotEmpty()
        }
        return false
    }

    fun canRegenerate(assistant: String): Boolean {
        val node = tree.get(assistant) ?: return false
        return node.role == Role.ASSISTANT && !node.isImported &&
            phase == SessionPhaseMachine.State.Idle
    }

    /** Cancels a pending history wait, or stops the active reply and waits for it to finalize. */
    suspend fun stop() {
        // A command waiting for history holds the command lock, so the wait is cancelled without
        // taking it. Otherwise the stop is sent under the lock. `finalizeTask` is read after
        // sending and joined outside the lock, so `stop` returns once the reply is saved. If no
        // Finalize has started yet, it returns at once.
        if (historyState is HistoryLoadMachine.State.Waiting) {
            historyStore.send(HistoryLoadMachine.Event.CancelWait)
            return
        }
        val finalizeTask = commands.withLock {
            store?.send(ReplyStreamMachine.Event.UserStop)
            finalizeTask
        }
        finalizeTask?.join()
    }

    /**
     * Sent without the command lock. Before any generation there is no store, and nothing happens.
     */
    fun backgroundTimeExpired() {
        store?.send(ReplyStreamMachine.Event.BackgroundTimeExpired)
    }

    /** Selects the sibling `offset` places away from `of`. */
    suspend fun switchBranch(of: String, offset: Int) = historyCommand(HistoryLoadMachine.Operation.SWITCH_BRANCH) {
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        val siblings = tree.siblings(of)
        val target = siblings.ids.getOrNull(siblings.index + offset) ?: return@historyCommand
        selectBranch(target)
    }

    private suspend fun selectBranch(id: String) {
        // Selecting the node makes its branch current. The conversation's leaf then becomes the
        // deepest node `tree.leaf` finds below it.
        tree = tree.select(id)
        val conversationSnapshot = conversation.copy(currentLeafID = tree.leaf(id)).also { conversation = it }
        // The parent, if any, and the conversation are saved as two separate writes, in that
        // order.
        tree.get(id)?.parentID?.let { tree.get(it) }?.let { parent -> write("save_parent_message") { env.repository.save(parent) } }
        write("save_conversation") { env.repository.save(conversationSnapshot) }
        emit(Change.Structure)
    }

    suspend fun rename(title: String) = command { applyRename(title) }

    /** Conversation-level chat defaults (model / web search / thinking
     * effort / context length / provider). Persisted unless the conversation
     * is still empty. */
    suspend fun setDefaults(defaults: ChatDefaults) = command {
        // Defaults change in memory at once. An empty conversation is not saved here and emits no
        // change. Its first message later saves the conversation with these defaults.
        conversation = conversation.copy(defaults = defaults)
        if (!isEmpty) {
            // Persist the conversation as it is right now.
            val snapshot = conversation
            write("save_conversation") { saveDefaultsSnapshot(this@ChatSession, snapshot) }
        }
    }

    /** Apply the folder routing chosen at a new conversation's creation. */
    internal fun applyProjectID(projectID: String?) {
        // Changes memory only, with no lock and no write. The first message's conversation save
        // carries it to storage.
        conversation = conversation.copy(projectID = projectID)
    }

    /**
     * Switch this chat to `modelId` and apply the model's defaults (highest
     * thinking effort, highest context length, own provider) with them
     * persisted. Returns `false` if the model can't be resolved against the
     * catalogue (the loaded providers).
     */
    suspend fun selectModel(providerId: ProviderID, modelId: String): Boolean = command {
        // Only models the registry lists as available are accepted. An unknown pair returns false
        // and changes nothing.
        val choice = env.registry.availableModels().firstOrNull {
            it.providerId == providerId && it.model.id == modelId
        } ?: return@command false
        val currentDefaults = conversation.defaults
        // Thinking effort goes to the highest the model supports. Web search stays on only when it
        // was on and the provider is `ProviderID.deepseek` or a key for it exists. Context length
        // goes to the highest the model's or else the provider's token limit allows.
        val defaults = currentDefaults.copy(
            model = modelId,
            thinkingEffort = ThinkingEffortPolicy.highest(choice.model.supportedThinkingEfforts),
            // Web search is only kept for DeepSeek or when a DeepSeek key is available.
            webSearch = (providerId == ProviderID.deepseek || env.hasDeepSeekKey) && currentDefaults.webSearch,
            contextLength = ContextLength.highestSupported(
                choice.model.maxContextTokens
                    ?: env.registry.capabilities(providerId)?.maxContextTokens,
            ),
            providerId = providerId,
        )
        conversation = conversation.copy(defaults = defaults)
        // The provider selection and the shared preferences change even for an empty conversation,
        // which is not saved.
        env.providers.select(providerId, modelId)
        // Keep cross-conversation memory in sync with what this conversation
        // just adopted.
        env.preferences.thinkingEffort = defaults.thinkingEffort
        env.preferences.contextLength = defaults.contextLength
        env.preferences.webSearch = defaults.webSearch
        if (!isEmpty) {
            val snapshot = conversation
            write("save_conversation") { saveSelectedModelSnapshot(this@ChatSession, snapshot) }
        }
        // The structure change is emitted whether or not anything was saved.
        emit(Change.Structure)
        true
    }

    /** Flip the pinned state. */
    internal suspend fun togglePinned() = command { applyPinned(!conversation.pinned) }

    /** Set an explicit pinned state. A no-op if already there. */
    internal suspend fun setPinned(pinned: Boolean) {
        // Checking under the command lock means a call matching the current state does no write.
        command { if (conversation.pinned != pinned) applyPinned(pinned) }
    }

    private suspend fun applyPinned(target: Boolean) {
        // A temporary conversation only flips the flag in memory.
        if (retention == ConversationRetention.TEMPORARY) {
            // Temporary conversations are not persisted; apply locally.
            conversation = conversation.copy(pinned = target)
            return
        }
        // The save and the in-memory update run non-cancellably under the write lock, so a
        // cancelled caller can't leave them out of step. The flag changes only when `env.onIo`
        // returns a non-null result.
        writes.withLock {
            withContext(NonCancellable) {
                val toWrite = conversation.copy(pinned = target)
                val saved = env.onIo("set_pin") { SaveSnapshot(this@ChatSession, toWrite)() }
                if (saved != null) conversation = conversation.copy(pinned = target)
            }
        }
    }

    /** Apply a new title, persist it and announce the change. */
    private suspend fun applyRename(title: String) {
        // The title changes in memory before saving, so observers see it even when
        // `writeConversation` skips a temporary conversation.
        conversation = conversation.copy(title = title)
        writeConversation("save_conversation")
        emit(Change.Title(title))
    }


    /// Saves the user's message without generating an assistant reply and
    /// points the conversation at the leaf below that message.
    private suspend fun appendUserOnly(user: MessageNode) {
        // The first message of an empty conversation stamps it before anything else is saved.
        if (isEmpty) {
            // The first message of an empty conversation saves the conversation first, stamped
            // with the current time.
            val snapshot = conversation.copy(updatedAt = Instant.now())
            conversation = snapshot
            write("save_conversation") {
                env.repository.save(snapshot)
            }
        }

        // Only a message with a parent is selected in the tree. A root message is inserted without
        // `select`.
        tree = tree.upsert(user)
        val parentId = user.parentID
        if (parentId != null) {
            tree = tree.select(user.id)
            val parent = tree.get(parentId)
            if (parent != null) {
                write("save_parent_message") {
                    env.repository.save(parent)
                }
            }
        }
        // The user message is saved after its parent, which was saved just above when present.
        write("save_user_message") {
            env.repository.save(user)
        }

        // updatedAt changes again on every append, not only with the stamp on an empty
        // conversation.
        val updated = conversation.copy(currentLeafID = tree.leaf(user.id), updatedAt = Instant.now())
        // The new leaf is the deepest node below the user message, which for a fresh message is
        // the message itself.
        conversation = updated
        write("save_conversation") {
            env.repository.save(updated)
        }
        emit(Change.Structure)
    }

    /// Persists the user's message and starts the assistant reply below it.
    private suspend fun appendUserAndGenerate(
        user: MessageNode,
        attachments: List<PendingAttachment>,
        generation: GenerationContext
    ) {
        // Same stamping, insertion and saves as `appendUserOnly`. Moving the conversation's leaf
        // and bumping `updatedAt` are left to `startAssistant`, which sets the leaf to the new
        // reply.
        if (isEmpty) {
            val snapshot = conversation.copy(updatedAt = Instant.now())
            conversation = snapshot
            write("save_conversation") {
                env.repository.save(snapshot)
            }
        }

        tree = tree.upsert(user)
        val parentId = user.parentID
        if (parentId != null) {
            tree = tree.select(user.id)
            val parent = tree.get(parentId)
            if (parent != null) {
                write("save_parent_message") {
                    env.repository.save(parent)
                }
            }
        }
        write("save_user_message") {
            env.repository.save(user)
        }

        startAssistant(
            from = user,
            attachments = attachments,
            prefixFrom = null,
            gen = generation
        )
    }


    // ================================================================ Send

    private suspend fun startAssistant(
        from: MessageNode,
        attachments: List<PendingAttachment>,
        prefixFrom: MessageNode?,
        gen: GenerationContext,
    ) {
        // Defaults are read once, so a change made during planning does not alter this request.
        val defaults = conversation.defaults
        val node: MessageNode

        // Continuing reuses the existing node ID and seeds the accumulator with its parts and this
        // provider's artifact, so new stream output extends the old text.
        if (prefixFrom != null) {
            // Continue: extend the same node with another segment.
            accumulator = ReplyAccumulator(prefixFrom.parts, prefixFrom.artifact(gen.provider.id))
            node = prefixFrom.copy(status = MessageStatus.STREAMING)
        } else {
            // Fresh reply: a new assistant node under the triggering message.
            accumulator = ReplyAccumulator()
            // A fresh reply starts empty and streaming, under the triggering message, attributed
            // to the captured provider and model.
            node = MessageNode(
                conversationID = conversation.id,
                parentID = from.id,
                role = Role.ASSISTANT,
                status = MessageStatus.STREAMING,
                provenance = Provenance.Native(gen.provider.id, gen.modelID),
                parts = emptyList(),
            )
        }
        // Selecting the reply makes its branch the active one; currentLeafID is then taken from
        // that branch.
        tree = tree.upsert(node).select(node.id)

        // The conversation's leaf moves to the reply's branch and `updatedAt` is bumped before
        // anything is saved.
        conversation = conversation.copy(
            updatedAt = Instant.now(),
            currentLeafID = tree.leaf(node.id),
        )

        // Persist the triggering message, the conversation and the new reply.
        val question = tree.get(from.id)
        // Captured so the conversation write saves this state even if `conversation` changes
        // before the write runs.
        val conversationSnapshot = conversation
        if (question != null) {
            write("save_question") { env.repository.save(question) }
        }
        write("save_conversation") { env.repository.save(conversationSnapshot) }
        // The node is saved in its streaming state with empty parts. Later streaming saves and
        // `finalize` overwrite it.
        write("save_assistant_message") { env.repository.save(node) }

        // Plan the context and check for missing uploads on the io dispatcher.
        val history = tree.path(from.parentID)
        // The summaries are read before switching to IO, so planning uses the set present when the
        // reply began.
        val existingSummaries = summaries
        // Project instructions, context planning and the missing-upload check all read storage, so
        // they run together on the IO dispatcher.
        val (plan, projectInstructions, attachmentResults) = withContext(env.io) {
            val project = conversation.projectID?.let { id -> env.repository.project(id) }
            // Blank project instructions count as none, so no empty system prompt is sent.
            val projectInstructions = project?.instructions?.trimSwift()?.takeIf { it.isNotEmpty() }
            val plan = assembler(gen.provider, gen.model).plan(
                history = history,
                questionID = from.id,
                questionText = from.contextText,
                length = defaults.contextLength,
                summaries = existingSummaries,
                systemPrompt = projectInstructions,
            )
            // The summary this plan is based on.
            val appliedSummary = when (plan) {
                is ContextPlan.Ready -> plan.summary
                is ContextPlan.Compact -> plan.previous
            }
            // Compaction plans skip the missing-upload check.
            val results = if (plan is ContextPlan.Compact) {
                // A compaction plan needs a new summary first. The upload check is redone after
                // compaction by `preparePostCompactionUploads`.
                emptyList()
            } else {
                missingUploadsBlocking(
                    history,
                    from,
                    attachments,
                    gen.provider,
                    gen.model,
                    gen.fileSlot,
                    defaults.contextLength,
                    appliedSummary,
                    projectInstructions,
                )
            }
            Triple(plan, projectInstructions, results)
        }

        // The thinking effort is clamped to what the model supports. A conversation set to an
        // effort the model lacks sends the clamped value, while the stored defaults keep the
        // original.
        val request = GenerationRequest(
            assistantID = node.id,
            questionID = from.id,
            attachments = attachments,
            pendingUploads = attachmentResults,
            prefix = prefixFrom != null,
            thinkingEffort = ThinkingEffortPolicy.clamp(defaults.thinkingEffort, gen.model.supportedThinkingEfforts),
            webSearch = defaults.webSearch,
            model = gen.modelID,
            modelInfo = gen.model,
            provider = gen.provider,
            apiKey = gen.apiKey,
            fileSlot = gen.fileSlot,
            contextLength = defaults.contextLength,
            systemPrompt = projectInstructions,
            plan = plan,
        )

        // The reply stream is a statekit machine; the store's interpreter runs the generate effects,
        // and each transition is mirrored to the observable state and a generation change.
        phaseStore.send(SessionPhaseMachine.Event.Begin(node.id))
        // Cleared so `stop` does not join the previous reply's finalisation.
        finalizeTask = null
        emit(Change.Structure)
        // The old store's observation is cancelled so it can no longer overwrite `generationState`
        // or emit generation changes.
        storeToken?.cancel()
        // Each store's interpreter captures this request, so effects from an older store act on
        // their own request, not the new one.
        val newStore = Store<ReplyStreamMachine.State, ReplyStreamMachine.Event, ReplyStreamMachine.Effect>(
            ReplyStreamMachine.State.Idle,
            ReplyStreamMachine,
        ) { eff, send -> run(eff, send, request) }
        store = newStore
        storeToken = newStore.observe {
            generationState = it
            emit(Change.Generation(it))
        }
        // The start event tells the machine how many uploads are pending, whether any history node
        // is imported and whether compaction must come first.
        newStore.send(
            ReplyStreamMachine.Event.Start(
                attachmentResults.size,
                history.any { it.isImported },
                plan is ContextPlan.Compact,
            ),
        )
    }

    /**
     * 依 reply-stream 状态机的 Effect 执行真实的 IO 与副作用，完成后以 [ReplyStreamMachine.Event] 回注。
     */
    private fun run(
        effect: ReplyStreamMachine.Effect,
        send: (ReplyStreamMachine.Event) -> Unit,
        request: GenerationRequest
    ) {
        // Effects run synchronously, but the IO-bound ones only launch jobs, which later report
        // back through `send`.
        when (effect) {
            ReplyStreamMachine.Effect.UploadAttachments ->
                uploadAttachments(request, send)
            ReplyStreamMachine.Effect.CompactContext ->
                compactContext(request, send)
            is ReplyStreamMachine.Effect.OpenStream ->
                openStream(effect, request, send)
            // Uploads and the stream job are cancelled. A finalisation already launched is not.
            ReplyStreamMachine.Effect.CancelStream -> {
                uploadTasks.forEach { it.cancel() }
                uploadTasks.clear()
                streamTask?.cancel()
                streamTask = null
            }
            is ReplyStreamMachine.Effect.Apply ->
                applyEvent(effect.event, request)
            is ReplyStreamMachine.Effect.Finalize ->
                finalizeTask = env.scope.launch { finalize(request, effect.ending) }
        }
    }

    private fun uploadAttachments(
        request: GenerationRequest,
        send: (ReplyStreamMachine.Event) -> Unit
    ) {
        // The provider, key and file slot are read once, so every upload in this round uses the
        // same ones.
        val provider = request.provider
        val apiKey = request.apiKey
        val fileSlot = request.fileSlot
        // A new round cancels uploads left from a previous round before launching its own.
        uploadTasks.forEach { it.cancel() }
        uploadTasks.clear()
        // One job per pending attachment. Each reports success or failure on its own, so the
        // machine receives one event per upload.
        for (pending in request.pendingUploads) {
            val task = env.scope.launch {
                try {
                    val bytes = withContext(env.io) { readAttachmentData(this@ChatSession, pending) }
                    val token = provider.upload(
                        bytes,
                        pending.record.actualUploadName,
                        pending.record.actualUploadMime,
                        apiKey
                    )
                    // The provider's file token is recorded for this file slot, and the updated
                    // record comes back.
                    val updateResult = withContext(env.io) {
                        recordForFileSlot(this@ChatSession, pending, fileSlot, token)
                    }
                    // Upload jobs may finish concurrently and `preparePostCompactionUploads` reads
                    // the list, so the replacement happens under the request's monitor. The
                    // attachment with the matching ID is swapped for the updated record.
                    synchronized(request) {
                        request.attachments = request.attachments.map { attachment ->
                            if (attachment.record.id == updateResult.id) {
                                PendingAttachment(updateResult)
                            } else {
                                attachment
                            }
                        }
                    }
                    send(ReplyStreamMachine.Event.UploadSucceeded)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so a cancelled upload sends no failure event.
                    throw error
                } catch (error: ProviderError) {
                    send(ReplyStreamMachine.Event.UploadFailed(error.message))
                } catch (error: Exception) {
                    send(ReplyStreamMachine.Event.UploadFailed(error.message ?: ""))
                }
            }
            uploadTasks.add(task)
        }
    }

    private fun openStream(
        effect: ReplyStreamMachine.Effect.OpenStream,
        request: GenerationRequest,
        send: (ReplyStreamMachine.Event) -> Unit
    ) {
        val provider = request.provider
        // A stream already running for this session is cancelled before the new one starts.
        streamTask?.cancel()
        streamTask = env.scope.launch {
            openStreamBlock(provider, request, this@ChatSession, send, effect)
        }
    }


  /**
   * Collect the web grounding for this round before the model streams: a web
   * search on the question text, and a direct fetch of any link in the
   * question. Reported per step via the tool-activity model.
   */
  internal suspend fun collectGroundings(
      request: GenerationRequest,
      send: (ReplyStreamMachine.Event) -> Unit,
  ): List<Grounding> {
    // Returns no groundings when the question is gone or there is no key. The missing key is
    // reported as an error only when web search was requested.
    val question = tree.get(request.questionID) ?: return emptyList()
    val text = question.contextText
    val key = env.apiKey ?: run {
      if (request.webSearch) emit(Change.Error("deepseek_key_required"))
      return emptyList()
    }
    val collected = mutableListOf<Grounding>()
    // The query is the trimmed question cut to its first 200 code points, so an over-long question
    // still yields a bounded search.
    val query = prefixCodePoints(text.trim(), SEARCH_QUERY_CODE_POINTS)

    // A search failure is shown as a failed step and then rethrown, so it ends the round. Link
    // failures below are only shown.
    if (request.webSearch && query.isNotEmpty()) {
      send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.Searching(listOf(query)))))
      try {
        val results = env.webTools.search(query, key)
        send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.SearchResults(results))))
        collected += Grounding.SearchResults(query, results)
      } catch (e: ProviderError) {
        send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.Failed(e.errorDescription))))
        throw e
      }
    }

    // At most three distinct links are read, in the order they appear in the question.
    for (link in linksIn(text)) {
      send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.ReadingLink(link))))
      try {
        val page = env.webTools.fetch(link, key)
        send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.ReadLinkDone(link, page.title))))
        collected += page
      } catch (e: ProviderError) {
        // A link that fails to load degrades gracefully — the reply continues
        // without it, the failure shows in the steps.
        send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.Failed(e.errorDescription))))
      }
    }
    return collected
  }

  /** Summarise history before a round whose context no longer fits. */
  private fun compactContext(
      request: GenerationRequest,
      send: (ReplyStreamMachine.Event) -> Unit,
  ) {
    // This effect is valid only for a compaction plan. Any other plan makes the cast throw
    // `ClassCastException`.
    val compact = request.plan as ContextPlan.Compact
    val supportedThinkingEfforts = request.modelInfo.supportedThinkingEfforts
    val asm = assembler(request)
    // The summarising call asks for thinking off, clamped to the efforts the model supports.
    val effort = ThinkingEffortPolicy.clamp(ThinkingEffort.OFF, supportedThinkingEfforts)
    val level = safetyCheck(request.provider.id)
    // Compaction takes the stream slot, so any running stream job is cancelled first.
    streamTask?.cancel()
    streamTask =
        env.scope.launch {
            runCompactContext(compact, request, send, asm, effort, level, request.provider, request.apiKey)
        }
  }

  /**
   * After a successful compaction: work out, against the post-compaction
   * summary, which attachments of the active history and of the question still
   * have to be uploaded, and store them as the request's pending uploads.
   */
  internal suspend fun preparePostCompactionUploads(
      request: GenerationRequest,
      summary: ContextSummary?,
  ): List<PendingAttachment> {
    // When the question is gone, the pending uploads stay as they were and an empty list is
    // returned.
    val question = tree.get(request.questionID) ?: return emptyList()
    val path = tree.path(question.parentID)
    // Read under the request's monitor because upload jobs replace this list concurrently.
    val targetPath = synchronized(request) { request.attachments }
    // Blocking I/O — resolve the re-attachments off the main thread.
    val uploads = withContext(env.io) {
      missingUploadsBlocking(
          path,
          question,
          targetPath,
          request.provider,
          request.modelInfo,
          request.fileSlot,
          request.contextLength,
          summary,
          request.systemPrompt,
      )
    }
    // The new list replaces the request's pending uploads, so a following upload round uploads
    // exactly these.
    request.pendingUploads = uploads
    return uploads
  }

  private fun missingUploadsBlocking(
      path: List<MessageNode>,
      question: MessageNode,
      targetPath: List<PendingAttachment>,
      provider: ChatProvider,
      model: ModelInfo,
      slot: String,
      length: ContextLength,
      summary: ContextSummary?,
      systemPrompt: String?,
  ): List<PendingAttachment> {
    // Only the environment's own provider takes uploaded files. Other providers get images inline
    // through `fileRefs`, so they need no uploads.
    if (provider.id != env.provider.id) return emptyList()
    // Only rounds still inside the context window after applying the summary are checked, so
    // attachments summarised away are not uploaded again.
    val history =
        assembler(provider, model).activeHistoryRounds(
            history = path,
            questionText = question.contextText,
            length = length,
            summary = summary,
            systemPrompt = systemPrompt,
        )
    val inputs = mutableListOf<PendingAttachment>()
    for (round in history.rounds) {
      // attachmentsOfBlocking reads from the repository — blocking I/O.
      inputs += attachmentsOfBlocking(round.user)
    }
    // Records are reloaded from storage so a file ID recorded since the request was built counts
    // as already uploaded.
    for (item in targetPath) {
      val fresh = env.repository.attachment(item.record.id) ?: item.record
      inputs += PendingAttachment(fresh)
    }
    val seen = mutableSetOf<String>()
    val result = mutableListOf<PendingAttachment>()
    // Images are skipped for models without image input, files already uploaded to this slot are
    // skipped, and duplicates keep their first occurrence. Two rounds sharing attachment A, with A
    // not yet uploaded, yield A once.
    for (item in inputs) {
      if (!model.acceptsImages && item.record.isVisionImage) continue
      if (item.record.providerFileIDs[slot] != null) continue
      if (!seen.add(item.record.id)) continue
      result += item
    }
    return result
  }


    /**
     * 把一个流事件折入累加器；会话尚无标题时采用流给出的标题并保存；
     * 按 [PERSIST_INTERVAL] 节流保存生成中的节点。
     */
    private fun applyEvent(event: StreamEvent, request: GenerationRequest) {
        // The event is folded in first, so the node built below includes it.
        accumulator.apply(event)
        when (event) {
            is StreamEvent.Title -> if (conversation.title.isEmpty()) {
                // Only a conversation without a title adopts the stream's title. The save and the
                // title change run in a launched job, not inline.
                conversation = conversation.copy(title = event.text)
                env.scope.launch {
                    writeConversation("save_title")
                    emit(Change.Title(event.text))
                }
            }

            else -> Unit
        }
        // Returns null when the session is no longer generating, so late events neither change the
        // tree nor save.
        updateGeneratingNode(request, MessageStatus.STREAMING)?.let { node ->
            val now = Instant.now()
            // The node is saved at most once per interval. Events in between change memory only,
            // and `finalize` saves the final state.
            if (Duration.between(lastPersist, now) > PERSIST_INTERVAL) {
                lastPersist = now
                writeInBackground("save_streaming_message") { env.repository.save(node) }
            }
        }
    }

    /**
     * 按 [ending] 收尾生成节点：折叠流累加器、补上空回复 / 失败 / 拒答提示、
     * 落盘结果、必要时用问题补标题，再释放阶段循环。
     */
    private suspend fun finalize(request: GenerationRequest, ending: ReplyStreamMachine.Ending) {
        // Settling happens before status is chosen, so the meaningful-text checks below see the
        // folded result.
        accumulator.settle(ending == ReplyStreamMachine.Ending.Refused)

        // A reply cut off at the token limit counts as stopped, not finished, which lets
        // `canContinue` accept it.
        val status = when (ending) {
            is ReplyStreamMachine.Ending.Completed ->
                if (ending.reason == StopReason.MAX_TOKENS) MessageStatus.STOPPED else MessageStatus.FINISHED

            ReplyStreamMachine.Ending.Stopped -> MessageStatus.STOPPED
            ReplyStreamMachine.Ending.Refused -> MessageStatus.REFUSED
            ReplyStreamMachine.Ending.EmptyResponse -> {
                // An empty round while continuing a reply that already has text keeps that text
                // and stays continuable. Otherwise an error template is added.
                if (request.prefix && accumulator.hasMeaningfulText) {
                    MessageStatus.STOPPED
                } else {
                    accumulator.appendTemplate(TemplateKind.ERROR, "empty_response")
                    emit(Change.Error("empty_response"))
                    MessageStatus.FAILED
                }
            }

            is ReplyStreamMachine.Ending.Failed -> {
                // A failure after some text keeps the partial reply as stopped. A failure with no
                // text becomes failed with an error template. Observers see the error either way.
                val hadText = accumulator.hasMeaningfulText
                if (!hadText) {
                    accumulator.appendTemplate(TemplateKind.ERROR, ending.displayCode)
                }
                emit(Change.Error(ending.displayCode))
                if (hadText) MessageStatus.STOPPED else MessageStatus.FAILED
            }
        }

        val hasTemplateParts = accumulator.parts.any { it is Part.Template }
        // A refusal gets its template only when no template part is already present.
        if (ending == ReplyStreamMachine.Ending.Refused && !hasTemplateParts) {
            accumulator.appendTemplate(TemplateKind.REFUSAL, "refused")
        }

        var endedFailure: Exception? = null
        // The final node is built even for a temporary conversation, so the tree shows the result.
        // Only storage is skipped.
        updateGeneratingNode(request, status)?.let { node ->
            val now = Instant.now()
            if (retention == ConversationRetention.TEMPORARY) {
                // 临时会话纯内存：不落盘，只刷新 updatedAt。
                conversation = conversation.copy(updatedAt = now)
            } else {
                conversation = conversation.copy(updatedAt = now)
                try {
                    // Node and conversation are saved back to back under one hold of the write
                    // lock, so no other write lands between them.
                    writes.withLock {
                        // 在保存点快照：锁可能排队，一旦持有就用请求开始后最新值。
                        val snapshot = conversation
                        withContext(env.io) {
                            env.repository.save(node)
                            env.repository.save(snapshot)
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A save failure is kept, not thrown, so the title and phase steps below still
                    // run and the phase machine gets the failure.
                    endedFailure = e
                }
            }
        }

        // Without a title, the question's trimmed text is used, or else its first attachment's
        // name, cut to 30 code points.
        if (conversation.title.isEmpty()) {
            tree.get(request.questionID)?.let { question ->
                val title = question.text.trim().ifEmpty {
                    (question.parts.firstOrNull { it is Part.Attachment } as? Part.Attachment)?.name ?: ""
                }
                applyRename(prefixCodePoints(title, TITLE_PREFIX_CODE_POINTS))
            }
        }
        // Ends the generating phase, or reports the failed save. Until this point
        // `updateGeneratingNode` still finds the node ID from the phase.
        phaseStore.send(
            endedFailure?.let { SessionPhaseMachine.Event.PersistenceFailed("save_reply", it) }
                ?: SessionPhaseMachine.Event.End,
        )
        // Any uploads still running are cancelled and the stream job reference is dropped once the
        // reply has ended.
        uploadTasks.forEach { it.cancel() }
        uploadTasks.clear()
        streamTask = null
        emit(Change.Structure)
    }


    /** Write the conversation to the store under the session's write lock. */
    private suspend fun writeConversation(operation: String) {
        // Temporary conversations are never written.
        if (retention == ConversationRetention.TEMPORARY) return
        writes.withLock {
            // The snapshot is taken after the lock is acquired, so a queued write saves the newest
            // conversation, not the one from when it was queued.
            val snapshot = conversation
            env.onIo(operation) { env.repository.save(snapshot) }
        }
    }

    /** Run a repository write under the session's write lock on IO. Cancellation
     *  propagates; any other failure is reported so a failed store write is not
     *  silent. */
    internal suspend fun write(operation: String, block: suspend () -> Unit) {
        // Failures other than cancellation are reported and swallowed, so callers continue as if
        // the write succeeded. The in-memory state stays as the caller set it.
        if (retention == ConversationRetention.TEMPORARY) return
        try {
            writes.withLock { withContext(env.io) { block() } }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            env.reportFailure(EngineFailure(operation, e))
        }
    }

    /** Run a repository write in the background, under the session's write lock.
     *  Failures are reported by [write]. */
    private fun writeInBackground(operation: String, block: suspend () -> Unit) {
        // Launched on the environment scope, so the caller does not wait and the write is not tied
        // to the caller's job.
        env.scope.launch { write(operation, block) }
    }

    /**
     * Materialise the generating node's final state.
     */
    private fun updateGeneratingNode(
        request: GenerationRequest,
        status: MessageStatus,
    ): MessageNode? {
        // The node ID comes from the generating phase. Outside that phase, or when the node is
        // gone, nothing happens and null is returned.
        val nodeID = (phase as? SessionPhaseMachine.State.Generating)?.nodeID ?: return null
        val old = tree.get(nodeID) ?: return null
        // Parts are replaced wholesale with the accumulator's parts, which already include any
        // prefix when continuing.
        var node = old.copy(status = status, parts = accumulator.parts)
        if (accumulator.artifacts != null) {
            node = node.withCurrentArtifact(request.provider.id, accumulator.artifacts!!)
        }
        // Only a final status records a revision: the GenerationFinished event adds one with a new
        // ID, and the selected revision's artifacts are then recorded. Streaming updates skip
        // this.
        if (status != MessageStatus.STREAMING) {
            val history = ReplyHistoryMachine.stateFor(node)
            when (val result = ReplyHistoryMachine.transition(
                history,
                ReplyHistoryMachine.Event.GenerationFinished(
                    revisionID = UUID.randomUUID().toString(),
                    at = Instant.now(),
                ),
            )) {
                is Transition.Move ->
                    node = ReplyHistoryMachine.message(result.state)!!
                is Transition.Invalid -> StateKitDiagnostics.onInvalid(result.reason)
                Transition.Ignore -> Unit
            }
            node = node.recordingSelectedReplyArtifacts()
        }
        // A model reported by the stream replaces the provenance model, but only for native
        // provenance.
        accumulator.model?.let { model ->
            if (node.provenance is Provenance.Native) {
                node = node.copy(provenance = Provenance.Native(request.provider.id, model))
            }
        }
        tree = tree.upsert(node)
        // A content change names the node, so observers can redraw just that message.
        emit(Change.Content(nodeID))
        return node
    }

    /** Load the attachments of [node] on IO; empty when none are loaded. */
    private suspend fun attachmentsOf(node: MessageNode): List<PendingAttachment> =
        env.onIo("load_attachments") {
            // A null result from the IO call means no attachments.
            AttachmentsLoader(node, this@ChatSession)()
        } ?: emptyList()

    /**
     * The environment's own provider gets references to uploaded file IDs for this slot, from the
     * freshest stored record. Attachments not uploaded are left out. Other providers get vision
     * images inline as data URLs, and only when the model accepts images.
     */
    private fun fileRefs(request: GenerationRequest, attachments: List<PendingAttachment>): List<ProviderFileRef> {
        if (request.provider.id == env.provider.id) {
            return attachments.mapNotNull { attachment ->
                val record = env.repository.attachment(attachment.record.id) ?: attachment.record
                record.providerFileIDs[request.fileSlot]?.let { ref ->
                    ProviderFileRef(fileID = ref, isImage = record.isVisionImage)
                }
            }
        }
        if (!request.modelInfo.acceptsImages) return emptyList()

        return attachments.mapNotNull { attachment ->
            val bytes = if (attachment.record.isVisionImage) env.attachments.read(attachment.record.id) else null
            if (attachment.record.isVisionImage && bytes != null) {
                ProviderFileRef(
                    fileID = dataUrl(attachment.record.mime, bytes),
                    isImage = true,
                )
            } else {
                null
            }
        }
    }

    /** Assembles the turn list and per-request options for a generation request. */
    internal fun buildRequest(
        request: GenerationRequest,
        fold: Boolean,
        requestTitle: Boolean,
        groundings: List<Grounding>,
    ): BuiltRequest {
        // The assembler, safety level and project text are computed per call, so a change in
        // project instructions reaches the next request.
        val assembler = assembler(request)
        val safety = safetyCheck(request.provider.id)
        val projectText = conversation.projectID?.let { env.repository.project(it)?.instructions }
            ?.trimSwift()?.takeIf { it.isNotEmpty() }
        // Chinese is preferred when the default locale's language code starts with "zh".
        val chatProfile = Locale.getDefault().language.startsWith("zh")
        val userContext = UserContext(
            prefersChinese = chatProfile,
        )
        // When the question is gone, the request carries no turns and no title request, and no new
        // user artifacts are returned.
        val question = tree.get(request.questionID) ?: return BuiltRequest(
            ChatRequest(
                request.model, emptyList(), request.thinkingEffort, request.webSearch,
                requestTitle = false, safetyCheck = safety,
                groundings = groundings,
                systemPrompt = projectText,
            ), null,
        )
        val path = tree.path(question.parentID)
        // The question's stored artifact is reused when it decodes. Otherwise a new one is made
        // and returned for saving.
        val userTurn = userTurnSnapshot(request, question, groundings, userContext)
        val questionTurn = ContextTurn.User(
            question.contextText, fileRefs(request, request.attachments), userTurn.artifacts,
        )
        // Passing `fold` selects the fold-into-user import strategy. Otherwise the assembler gets
        // no strategy.
        val assembly = assembler.assemble(
            path, questionTurn, fold.takeIf { it }?.let { ImportStrategy.FOLD_INTO_USER },
            fileRefs = { node -> fileRefs(request, attachmentsOfBlocking(node)) },
            length = request.contextLength,
            summary = request.summary,
            systemPrompt = projectText,
        )
        // Only a continuation sends the existing reply text, with its artifact, as an assistant
        // prefix.
        val prefillTurn = if (request.prefix) {
            tree.get(request.assistantID)?.let {
                ContextTurn.Assistant(it.contextText, it.artifact(request.provider.id))
            }
        } else null
        return BuiltRequest(
            ChatRequest(
                request.model, assembly.turns, request.thinkingEffort, request.webSearch,
                requestTitle = requestTitle, safetyCheck = safety,
                prefix = prefillTurn, userContext = userContext, groundings = groundings,
                systemPrompt = projectText,
            ), userTurn.newArtifacts,
        )
    }

    /**
     * Returns the artifact to send and, when newly created, the same bytes to save. The
     * `ProviderID.deepseek` provider, with any model other than the one named in the condition,
     * gets its user-turn artifact type. Every other case stores a grounding snapshot, so the
     * groundings of a round are frozen with its question.
     */
    private fun userTurnSnapshot(
        request: GenerationRequest,
        question: MessageNode,
        groundings: List<Grounding>,
        userContext: UserContext,
    ): UserTurnSnapshot =
        if (request.provider.id == ProviderID.deepseek && request.model != "deepseek-v4-pro") {
            question.artifact(request.provider.id)?.let { bytes ->
                if (DeepSeekUserArtifacts.decode(bytes) != null) return UserTurnSnapshot(bytes, null)
            }
            val created = DeepSeekUserArtifacts(userContext.deepSeekReminder).encoded()
            UserTurnSnapshot(created, created)
        } else {
            question.artifact(request.provider.id)?.let { bytes ->
                if (GroundingSnapshot.decode(bytes) != null) return UserTurnSnapshot(bytes, null)
            }
            val created = GroundingSnapshot(groundings).encoded()
            UserTurnSnapshot(created, created)
        }

    internal suspend fun recordUserArtifacts(request: GenerationRequest, artifacts: ByteArray) {
        // When the question is gone, nothing is stored.
        val question = tree.get(request.questionID) ?: return
        // This replaces any earlier entry for the same provider.
        val updated = question.copy(
            providerArtifacts = question.providerArtifacts + (request.provider.id.rawValue to artifacts),
        )
        // The tree is updated before the write, so later requests in this session see the artifact
        // even if the save fails.
        tree = tree.upsert(updated)
        write("save_user_artifacts") { env.repository.save(updated) }
    }

    /**
     * Returns the groundings frozen in the question's artifact for this provider when that
     * artifact decodes as a grounding snapshot.
     */
    internal fun frozenGroundings(request: GenerationRequest): List<Grounding>? {
        val question = tree.get(request.questionID)
        return GroundingSnapshot.decode(question?.artifact(request.provider.id))?.groundings
    }

    /** The user's safety preference, applied only for the environment's own provider. */
    private fun safetyCheck(providerId: ProviderID): SafetyCheckLevel =
        if (providerId == env.provider.id) env.preferences.safetyCheck else SafetyCheckLevel.LOW

    /** The assembler for the request's provider and model. */
    private fun assembler(request: GenerationRequest): ContextAssembler =
        assembler(request.provider, request.modelInfo)

    /**
     * The model's own token limit wins over the provider's capability limit when both exist.
     */
    private fun assembler(provider: ChatProvider, model: ModelInfo): ContextAssembler =
        ContextAssembler(
            provider = provider.id,
            capabilities = provider.capabilities,
            maxContextTokens = model.maxContextTokens ?: provider.capabilities.maxContextTokens,
        )

    /** Pending attachments for the node's stored attachment parts, read synchronously from the repository. */
    private fun attachmentsOfBlocking(node: MessageNode): List<PendingAttachment> =
        node.parts.mapNotNull { (it as? Part.Attachment)?.localFileID?.takeIf(String::isNotEmpty)?.let(env.repository::attachment)?.let(::PendingAttachment) }

    /**
     * Resolves provider, key and model from the conversation's defaults, emitting an error and
     * returning null when resolution throws, finds no provider or finds no model. The
     * environment's own provider accepts a model ID it does not list, with every thinking effort
     * allowed. The file slot key combines provider and key, so uploads made with one key are not
     * reused with another.
     */
    private suspend fun captureGeneration(): GenerationContext? {
        val defaults = conversation.defaults
        val selected = try {
            env.registry.resolve(defaults.providerId)
        } catch (error: ProviderError) {
            emit(Change.Error(error.forProvider(defaults.providerId).message)); return null
        }
        if (selected == null) {
            emit(Change.Error("provider_unavailable")); return null
        }
        val model = selected.provider.models.firstOrNull { it.id == defaults.model }
            ?: if (selected.provider.id == env.provider.id) {
                ModelInfo(defaults.model, defaults.model, ThinkingEffort.entries.toList())
            } else null
        if (model == null) {
            emit(Change.Error("model_unavailable")); return null
        }
        // A successful capture also makes this provider and model the selected ones.
        env.providers.select(defaults.providerId, defaults.model)
        return GenerationContext(
            selected.provider,
            selected.apiKey,
            model,
            ProviderFileSlot.key(selected.provider.id, selected.apiKey),
        )
    }

    /**
     * Only errors from `HarpManagedModels.id` are rewritten. Unauthorized, balance and protocol
     * errors become protocol errors with their own keys, network errors keep their kind with the
     * "network" message, and any other kind is returned unchanged.
     */
    internal fun ProviderError.forProvider(id: ProviderID): ProviderError {
        if (id != HarpManagedModels.id) return this
        val key = when (kind) {
            ProviderErrorKind.UNAUTHORIZED -> "harp_session_ended"
            ProviderErrorKind.INSUFFICIENT_BALANCE -> "harp_balance_insufficient"
            ProviderErrorKind.NETWORK -> return ProviderError(kind, "network", status)
            ProviderErrorKind.PROTOCOL -> "harp_request_failed"
            else -> return this
        }
        return ProviderError(ProviderErrorKind.PROTOCOL, key, status)
    }

    /**
     * Trailing punctuation is stripped before removing duplicates, so a link written once plainly
     * and once followed by ")." counts once. Only the first three links are kept.
     */
    private fun linksIn(text: String): List<String> =
        URL_PATTERN.findAll(text).map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}') }
            .filter(String::isNotEmpty)
            .distinct()
            .take(MAX_READ_LINKS)
            .toList()

    /**
     * The bytes are Base64-encoded into a data URL with the record's MIME type.
     */
    private fun dataUrl(mime: String, bytes: ByteArray): String =
        "data:$mime;base64,${Base64.getEncoder().encodeToString(bytes)}"

    /**
     * The ChatRequest to send, plus user-turn artifacts that were created for this request and not
     * yet stored.
     */
    data class BuiltRequest(val request: ChatRequest, val newUserArtifacts: ByteArray?)

    /// Describes which part of the session changed, so observers can update just that slice.
    enum class CloudReload { UPDATED, REMOVED, DEFERRED }

    /**
     * Tells observers which slice of the session changed.
     */
    sealed interface Change {
        data class Generation(val state: ReplyStreamMachine.State) : Change
        data class History(val state: HistoryLoadMachine.State) : Change
        /**
         * Only this message's content changed. The tree's shape and selection are the same.
         */
        data class Content(val messageID: String) : Change
        data class Title(val title: String) : Change
        /**
         * The tree's shape, the selection or the conversation changed, so observers should redraw
         * the whole session.
         */
        data object Structure : Change
        data class Error(val message: String) : Change
        data object DeletedRemotely : Change
    }


    /**
     * The provider, key, model and file slot captured together by `captureGeneration`, so one
     * request never mixes values from two lookups.
     */
    private data class GenerationContext(
        val provider: ChatProvider,
        val apiKey: String,
        val model: ModelInfo,
        val fileSlot: String,
    ) {
        val modelID: String
            get() = model.id
    }

    /**
     * Shared by every effect of one generation. `attachments` is replaced by upload jobs under the
     * request's monitor, and `pendingUploads` is replaced after compaction.
     */
    internal class GenerationRequest(
        val assistantID: String,
        val questionID: String,
        var attachments: List<PendingAttachment>,
        var pendingUploads: List<PendingAttachment>,
        val prefix: Boolean,
        val thinkingEffort: ThinkingEffort,
        val webSearch: Boolean,
        val model: String,
        val modelInfo: ModelInfo,
        val provider: ChatProvider,
        val apiKey: String,
        val fileSlot: String,
        val contextLength: ContextLength,
        val systemPrompt: String?,
        val plan: ContextPlan,
    ) {
        /**
         * Starts as the summary the plan was based on: the ready summary, or the previous one for
         * a compaction plan.
         */
        var summary: ContextSummary? = when (plan) {
            is ContextPlan.Ready -> plan.summary
            is ContextPlan.Compact -> plan.previous
        }
    }

    /// Serialized artifact data captured for a user turn.
    private data class UserTurnSnapshot(
        val artifacts: ByteArray?,
        val newArtifacts: ByteArray?,
    )

}

/** The first [count] code points of [text]; the whole text when it has no more than that. */
private fun prefixCodePoints(text: String, count: Int): String =
    if (text.codePointCount(0, text.length) <= count) text
    else text.substring(0, text.offsetByCodePoints(0, count))
