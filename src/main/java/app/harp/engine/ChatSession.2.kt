package app.harp.engine

import app.harp.domain.ContextSummary
import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ReplyStreamMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.statekit.Store
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

class ChatSession(internal val env: AppEnvironment) {
    enum class CloudReload { UPDATED, REMOVED, DEFERRED }

    var conversation: Conversation
        private set
    var tree: ConversationTree
        private set
    private var summaries: Map<String, ContextSummary>
    private var generationState: ReplyStreamMachine.State
    private val writes = Mutex()
    /**
     * A CompletableDeferred completes only once, so later CompleteReady or CompleteUnavailable
     * effects do nothing and every later await returns the first result.
     */
    private val historyCompletion = CompletableDeferred<Boolean>()
    private val historyStore = Store(HistoryLoadMachine(), ::runHistory)
    private var historyTask: Job? = null
    private var pendingHistoryCommand: Job? = null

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
                // Records the waiting caller's job so the CancelPending effect can cancel this
                // command while it is suspended on the history.
                pendingHistoryCommand = coroutineContext[Job]
                try {
                    historyCompletion.await()
                } finally {
                    pendingHistoryCommand = null
                    // Runs on cancellation as well. If the machine is still Waiting, it is told
                    // the wait ended so it does not stay stuck in that state.
                    if (historyState is HistoryLoadMachine.State.Waiting) {
                        historyStore.send(HistoryLoadMachine.Event.CancelWait)
                    }
                }
            }
            else -> error("history wait must be serialized by the command lock")
        }
    }

    internal fun closeHistory() {
        historyStore.send(HistoryLoadMachine.Event.Close)
    }

    private fun runHistory(
        effect: HistoryLoadMachine.Effect<PreparedSession>,
        send: (HistoryLoadMachine.Event<PreparedSession>) -> Unit,
    ) {
        when (effect) {
            HistoryLoadMachine.Effect.Load -> {
                // Captured before launching, so the load uses the conversation as it was when
                // loading began, even if it is reassigned later.
                val captured = conversation
                historyTask =
                    env.scope.launch(
                        CoroutineName("load_complete_history"),
                    ) {
                        when (val result = env.onIoResult { loadHistoryResult(captured) }) {
                            is EngineResult.Success -> send(HistoryLoadMachine.Event.Loaded(result.value))
                            is EngineResult.Failure -> send(HistoryLoadMachine.Event.Failed(result.message))
                        }
                    }
            }
            is HistoryLoadMachine.Effect.Install -> {
                tree = effect.history.tree
                summaries = effect.history.summaries
                // A leaf that is missing from the installed tree is cleared, so the visible path
                // never points at an absent node.
                conversation.currentLeafID?.let { leaf ->
                    if (tree[leaf] == null) {
                        conversation = conversation.copy(currentLeafID = null)
                    }
                }
                if (effect.history.stoppedNodes.isNotEmpty()) {
                    writeInBackground("stop_stale_message") { stopStaleMessages(effect.history) }
                }
            }
            HistoryLoadMachine.Effect.CancelLoad -> historyTask?.cancel()
            HistoryLoadMachine.Effect.CompleteReady -> historyCompletion.complete(true)
            HistoryLoadMachine.Effect.CompleteUnavailable -> historyCompletion.complete(false)
            HistoryLoadMachine.Effect.CancelPending -> pendingHistoryCommand?.cancel()
            is HistoryLoadMachine.Effect.ReportFailure -> {
                emit(
                    Change.Error(
                        effect.message,
                    ),
                )
            }
            HistoryLoadMachine.Effect.Notify -> emit(Change.History(historyState))
            HistoryLoadMachine.Effect.Discard -> Unit
        }
    }

    internal suspend fun reloadAfterSync(): CloudReload =
        command {
            if (phase != SessionPhaseMachine.State.Idle) return@command CloudReload.DEFERRED
            // The snapshot is taken only after the history load settles, so a late Install cannot
            // replace the snapshot's tree and summaries. The Boolean result is ignored.
            if (historyState == HistoryLoadMachine.State.Loading) {
                awaitCompleteHistory(HistoryLoadMachine.Operation.SYNC)
            }
            val conversationID = conversation.id
            // Holding the write lock keeps the snapshot from being read in the middle of a
            // background write.
            when (val result = writes.withLock { env.onIoResult { snapshotConversation(conversationID) } }) {
                is EngineResult.Failure -> {
                    emit(Change.Error(result.message))
                    CloudReload.DEFERRED
                }
                is EngineResult.Success -> {
                    val snapshot = result.value
                    // A null snapshot means the conversation is gone. Local state is left as it
                    // was.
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

    internal fun notifyCloudDeletion() {
        closeHistory()
        emit(Change.DeletedRemotely)
    }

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

    fun getVisiblePath(): List<MessageNode> = tree.path(conversation.currentLeafID)

    val isEmpty: Boolean get() = conversation.currentLeafID == null

    private val observers = linkedMapOf<Long, (Change) -> Unit>()
    private var nextObserverID = 0L

    fun observe(observer: (Change) -> Unit): ObservationToken {
        // IDs are never reused, so an old token cannot remove a newer observer.
        val observerID = nextObserverID
        nextObserverID += 1
        observers[observerID] = observer
        return ObservationToken { observers.remove(observerID) }
    }

    internal val observerCount: Int get() = observers.size

    private fun emit(change: Change) {
        // Iterates over a copy, so an observer may cancel its token during delivery.
        observers.values.toList().forEach { it(change) }
    }
}
