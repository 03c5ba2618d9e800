package app.harp.engine

import app.harp.domain.ContextSummary
import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import app.harp.enginecore.ConversationRetention
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ReplyAccumulator
import app.harp.enginecore.ReplyStreamMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.Duration
import java.time.Instant

class ChatSession internal constructor(
    prepared: PreparedSession,
    internal val env: AppEnvironment,
    val retention: ConversationRetention = ConversationRetention.SAVED,
) {
    private companion object {
        const val MAX_READ_LINKS = 3
        const val SEARCH_QUERY_CODE_POINTS = 200
        const val TITLE_PREFIX_CODE_POINTS = 30
        val PERSIST_INTERVAL: Duration = Duration.ofSeconds(1)
        /**
         * A match ends at whitespace, an angle bracket or a quote.
         */
        val URL_PATTERN = Regex("https?://[^\\s<>\"']+")
    }

    var conversation: Conversation = prepared.conversation
        private set
    var tree: ConversationTree = prepared.tree
        private set
    internal var summaries: Map<String, ContextSummary> = prepared.summaries
    var generationState: ReplyStreamMachine.State = ReplyStreamMachine.State.Idle
        private set
    val phase: SessionPhaseMachine.State get() = phaseStore.state
    val historyState: HistoryLoadMachine.State get() = historyStore.state

    // Completed as soon as the prepared session already holds the full history.
    private val historyCompletion = CompletableDeferred<Boolean>().also {
        if (prepared.historyState == HistoryLoadMachine.State.Ready) it.complete(true)
    }
    private var historyTask: Job? = null
    private val historyStore: Store<HistoryLoadMachine.State, HistoryLoadMachine.Event<PreparedSession>, HistoryLoadMachine.Effect<PreparedSession>> =
        Store(prepared.historyState, HistoryLoadMachine()) { effect, send -> runHistory(effect, send) }

    private var pendingHistoryCommand: Job? = null
    private val phaseStore = Store(SessionPhaseMachine.State.Idle, SessionPhaseMachine) { effect, _ ->
        when (effect) {
            is SessionPhaseMachine.Effect.ReportFailure -> env.reportFailure(
                EngineFailure(effect.operation, effect.cause)
            )
        }
    }

    private var finalizeTask: Job? = null
    private var store: Store<ReplyStreamMachine.State, ReplyStreamMachine.Event, ReplyStreamMachine.Effect>? = null
    private var storeToken: ObservationToken? = null
    private var streamTask: Job? = null

    constructor(
        conversation: Conversation,
        nodes: List<MessageNode>,
        env: AppEnvironment,
        summaries: List<ContextSummary> = emptyList(),
        retention: ConversationRetention = ConversationRetention.SAVED,
    ) : this(PreparedSession.prepare(conversation, nodes, summaries), env, retention)

    private var accumulator = ReplyAccumulator()
    private val uploadTasks = mutableListOf<Job>()
    /**
     * EPOCH makes the first persist check see more than PERSIST_INTERVAL elapsed, so the first
     * write is not delayed.
     */
    private var lastPersist: Instant = Instant.EPOCH
    private val writes = Mutex()
    // Runs commands one at a time.
    private val commands = Mutex()

    /**
     * Insertion order keeps observers notified in the order they registered; the ID key allows
     * removing one.
     */
    private val observers = LinkedHashMap<Long, (Change) -> Unit>()
    private var nextObserverID = 0L

    init {
        // Saved in the background so construction never suspends on the database.
        if (prepared.stoppedNodes.isNotEmpty()) {
            writeInBackground("stop_stale_message") {
                env.database.saveNodes(prepared.stoppedNodes)
            }
        }
        // A Recent session holds only the latest messages, so loading of the rest starts at once;
        // a Ready session already completed historyCompletion.
        if (prepared.historyState == HistoryLoadMachine.State.Recent) {
            historyStore.send(HistoryLoadMachine.Event.Start)
        }
    }

    /**
     * Kotlin's Mutex is not reentrant, so calling command, awaitHistory or historyCommand from
     * inside a block that already holds this lock suspends forever.
     */
    private suspend fun <T> command(block: suspend () -> T): T = commands.withLock { block() }

    /**
     * Holds the command lock while waiting, so no other command starts until the history outcome
     * for a send is known.
     */
    suspend fun awaitHistory(): Boolean = commands.withLock { awaitCompleteHistory(HistoryLoadMachine.Operation.SEND) }

    /** Runs the block under the command lock once the history needed for the operation is complete. */
    private suspend fun historyCommand(
        operation: HistoryLoadMachine.Operation,
        block: suspend () -> Unit,
    ) = commands.withLock { if (awaitCompleteHistory(operation)) block() }

}
