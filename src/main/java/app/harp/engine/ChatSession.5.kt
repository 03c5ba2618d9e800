package app.harp.engine

import app.harp.domain.ContextSummary
import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.Provenance
import app.harp.domain.ProviderArtifactHistory
import app.harp.domain.Role
import app.harp.domain.replyVersions
import app.harp.domain.selectedReplyRevisionID
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ReplyHistoryMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.statekit.StateKitDiagnostics
import app.harp.statekit.Transition
import java.time.Instant
import kotlinx.serialization.SerializationException

class ChatSession(
    private val conversationID: String,
    private val env: AppEnvironment,
) {
    private var conversation = Conversation(id = conversationID, providerName = "")
    var tree = ConversationTree(emptyList())
        private set
    var summaries: Map<String, ContextSummary> = emptyMap()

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
            val historyProvider =
                if (change.mutation == ReplyHistoryMachine.Mutation.EDITED)
                    (node.provenance as? Provenance.Native)?.provider?.let { providerID ->
                        when (providerID) {
                            // The active provider instance is preferred when its id matches. Other
                            // ids go through the registry, which may resolve to nothing.
                            env.provider.id -> env.provider
                            else -> env.registry.resolve(providerID)?.provider
                        }
                    }
                else null
            val historyProviderID = (node.provenance as? Provenance.Native)?.provider
            // Carry each provider's artifact history over to the next reply revision.
            try {
                change.previous.providerArtifacts.forEach { (key, typed) ->
                    val history = ProviderArtifactHistory.decode(typed)
                    val versions = history.versions.toMutableMap()
                    val previousReply = change.previous.selectedReplyRevisionID
                    // When the outgoing revision has no stored entry and its recorded parts still
                    // match the live parts, the current artifacts belong to it. Saving them here
                    // lets a later selection restore them. If the parts differ, nothing is stored,
                    // because the artifacts describe other content.
                    if (previousReply !in versions) {
                        val previousRevision =
                            change.previous.replyVersions.firstOrNull { it.id == previousReply }
                        if (previousRevision?.parts == change.previous.parts)
                            history.current?.let { versions[previousReply] = it }
                    }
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
                    if (updated != null) {
                        // This keeps an entry already stored for the target revision. Selecting
                        // back to it never overwrites it.
                        versions.putIfAbsent(change.next.selectedReplyRevisionID, updated)
                    }
                    artifacts[key] = ProviderArtifactHistory(updated, versions).encoded()
                }
            } catch (error: SerializationException) {
                env.reportFailure(EngineFailure("edit_reply_artifacts", error))
                return
            }
            val nextNode = change.next.copy(providerArtifacts = artifacts)
            tree = tree.upsert(nextNode)
            // The reply content changed, so the cached summaries are dropped here and deleted from
            // storage below.
            summaries = emptyMap()
            conversation = conversation.copy(updatedAt = Instant.now())
            // These snapshots give the deferred write this change's node and timestamp, even if
            // the fields are reassigned before it runs.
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
            // Imported replies and root nodes cannot be regenerated. Generation restarts from the
            // parent with the parent's attachments.
            if (node.role != Role.ASSISTANT || node.isImported) return@historyCommand
            val parentID = node.parentID ?: return@historyCommand
            val parent = tree[parentID] ?: return@historyCommand
            val generationContext = captureGeneration() ?: return@historyCommand
            startAssistant(
                parent,
                attachmentsOf(parent),
                prefixFrom = null,
                generation = generationContext,
            )
        }
}
