package app.harp.engine

import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.Role
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ReplyStreamMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ContextCapabilities
import app.harp.statekit.Store
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the class ChatSession: continuing a reply, stopping,
// switching between sibling branches, and renaming. The members used here that
// are declared in other parts are listed below.
//
// val phase: SessionPhaseMachine.State
// val historyState: HistoryLoadMachine.State
// private suspend fun <T> command(block: suspend () -> T): T
// private suspend fun historyCommand(operation: HistoryLoadMachine.Operation, block: suspend () -> Unit)
// private fun emit(change: Change)
// suspend fun write(operation: String, block: suspend () -> Unit)
// private suspend fun attachmentsOf(node: MessageNode): List<PendingAttachment>
// private suspend fun captureGeneration(): GenerationContext?
// private suspend fun applyRename(title: String)
// private suspend fun startAssistant(after: MessageNode, attachments: List<PendingAttachment>, prefixFrom: MessageNode, generation: GenerationContext)
// interface Change
// private class GenerationContext
class ChatSession(conversation: Conversation, tree: ConversationTree, env: AppEnvironment) {

    internal val env: AppEnvironment = env

    private val historyStore = Store<HistoryLoadMachine.State, HistoryLoadMachine.Event<PreparedSession>, HistoryLoadMachine.Effect<PreparedSession>>(
        initialState = HistoryLoadMachine.State.Loading,
        reduce = HistoryLoadMachine::reduce,
    )

    private var conversation: Conversation = conversation

    var tree: ConversationTree = tree
        private set

    /** Guards access to the reply store and its finalize task. */
    private val commands = Mutex()
    private var store: Store<
        ReplyStreamMachine.State,
        ReplyStreamMachine.Event,
        ReplyStreamMachine.Effect,
    >? = null
    private var finalizeTask: Job? = null

    /** Continues a stopped or failed assistant reply from its visible text. */
    suspend fun continueGenerating(assistant: String) = historyCommand(HistoryLoadMachine.Operation.CONTINUE) {
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        val generation = captureGeneration() ?: return@historyCommand
        // Checked again with the captured provider, so the capability test matches the provider
        // this generation will actually use.
        if (!canContinue(assistant, generation.provider)) return@historyCommand
        val node = tree.get(assistant) ?: return@historyCommand
        val parentID = node.parentID ?: return@historyCommand
        val parent = tree.get(parentID) ?: return@historyCommand
        // The reply restarts after the parent, with the stopped node passed as the text prefix to
        // continue from.
        startAssistant(parent, attachmentsOf(parent), node, generation)
    }

    fun canContinue(assistant: String): Boolean = canContinue(assistant, null)

    private fun canContinue(assistant: String, captured: ChatProvider?): Boolean {
        val node = tree.get(assistant) ?: return false
        // Only the current leaf can be continued, and imported replies are excluded.
        if (node.role == Role.ASSISTANT && !node.isImported && assistant == conversation.currentLeafID) {
            val capabilities: ContextCapabilities = captured?.capabilities
                ?: env.registry.capabilities(conversation.defaults.providerId)
                ?: return false
            if (!capabilities.supportsPrefixContinuation) return false
            if (node.status != MessageStatus.STOPPED && node.status != MessageStatus.FAILED) return false
            // Replies carrying tool parts cannot be continued as a plain text prefix.
            if (node.parts.any { it is Part.Search || it is Part.ReadLink || it is Part.Template }) return false
            // An empty reply has no prefix to continue from.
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
        // A pending history wait is cancelled on its own, and the active reply is left running.
        if (historyState is HistoryLoadMachine.State.Waiting) {
            historyStore.send(HistoryLoadMachine.Event.CancelWait)
            return
        }
        // Only the task is read under the lock; it is joined outside it, so the mutex is not held
        // while the reply finalizes.
        val finalizeTask = commands.withLock {
            store?.send(ReplyStreamMachine.Event.UserStop)
            finalizeTask
        }
        finalizeTask?.join()
    }

    fun backgroundTimeExpired() {
        // Runs without the lock and does nothing when there is no active reply.
        store?.send(ReplyStreamMachine.Event.BackgroundTimeExpired)
    }

    /** Selects the sibling `offset` places away from `of`. */
    suspend fun switchBranch(of: String, offset: Int) = historyCommand(HistoryLoadMachine.Operation.SWITCH_BRANCH) {
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        val siblings = tree.siblings(of)
        // An offset past either end finds nothing and does nothing; there is no wraparound. With
        // ids [a, b, c] at index 2, offset +1 gives index 3, which is null.
        val target = siblings.ids.getOrNull(siblings.index + offset) ?: return@historyCommand
        selectBranch(target)
    }

    private suspend fun selectBranch(id: String) {
        tree = tree.select(id)
        // The snapshot is saved rather than the field, so the write does not see any later change
        // to `conversation`.
        val conversationSnapshot = conversation.copy(currentLeafID = tree.leaf(id)).also { conversation = it }
        // Saves the parent as it stands in the newly selected tree, before the conversation that
        // points at the new leaf.
        tree.get(id)?.parentID?.let { tree.get(it) }?.let { parent -> write("save_parent_message") { env.repository.save(parent) } }
        write("save_conversation") { env.repository.save(conversationSnapshot) }
        emit(Change.Structure)
    }

    suspend fun rename(title: String) = command { applyRename(title) }
}
