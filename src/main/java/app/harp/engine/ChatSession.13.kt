package app.harp.engine

import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Provenance
import app.harp.domain.recordingSelectedReplyArtifacts
import app.harp.domain.withCurrentArtifact
import app.harp.enginecore.ConversationRetention
import app.harp.enginecore.ReplyAccumulator
import app.harp.enginecore.ReplyHistoryMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.providerkit.ProviderFileRef
import app.harp.statekit.StateKitDiagnostics
import app.harp.statekit.Transition
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ChatSession(
    val env: AppEnvironment,
    initial: Conversation,
    private val retention: ConversationRetention,
) {
    private var conversation: Conversation = initial
    private var tree: ConversationTree = ConversationTree.from(initial)
    private var accumulator = ReplyAccumulator()

    /** Serialises repository writes within this session. */
    private val writes = Mutex()

    /** Write the conversation to the store under the session's write lock. */
    private suspend fun writeConversation(operation: String) {
        // Temporary conversations are never written to the store.
        if (retention == ConversationRetention.TEMPORARY) return
        writes.withLock {
            // Read inside the lock, so a queued save writes the latest conversation rather than
            // the one current when the save was requested.
            val snapshot = conversation
            env.onIo(operation) { env.repository.save(snapshot) }
        }
    }

    /** Run a repository write under the session's write lock on IO. Cancellation
     *  propagates; any other failure is reported so a failed store write is not
     *  silent. */
    private suspend fun write(operation: String, block: suspend () -> Unit) {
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
        // Not awaited; the caller never sees the outcome of the write.
        env.scope.launch { write(operation, block) }
    }

    /**
     * Materialise the generating node's final state.
     */
    private fun updateGeneratingNode(
        request: GenerationRequest,
        status: MessageStatus,
    ): MessageNode? {
        // Returns null without touching the tree unless a generation is in progress.
        val nodeID = (phase as? SessionPhaseMachine.State.Generating)?.nodeID ?: return null
        val old = tree.get(nodeID) ?: return null
        var node = old.copy(status = status, parts = accumulator.parts)
        if (accumulator.artifacts != null) {
            node = node.withCurrentArtifact(request.provider.id, accumulator.artifacts!!)
        }
        // Only a final status closes the reply history. Streaming updates only replace parts and
        // artifacts.
        if (status != MessageStatus.STREAMING) {
            val history = ReplyHistoryMachine.stateFor(node)
            when (val result = ReplyHistoryMachine.transition(
                history,
                ReplyHistoryMachine.Event.GenerationFinished(
                    generationID = UUID.randomUUID().toString(),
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
        accumulator.model?.let { model ->
            if (node.provenance is Provenance.Native) {
                node = node.copy(provenance = Provenance.Native(request.provider.id, model, null))
            }
        }
        // The tree is updated before the change is emitted, so listeners read the new node.
        tree = tree.upsert(node)
        emit(Change.Content(nodeID))
        return node
    }

    /** Load the attachments of [node] on IO; empty when none are loaded. */
    private suspend fun attachmentsOf(node: MessageNode): List<PendingAttachment> =
        env.onIo("load_attachments") {
            env.repository.attachments(node.id).map { PendingAttachment(it) }
        } ?: emptyList()

    private fun fileRefs(request: GenerationRequest, attachments: List<PendingAttachment>): List<ProviderFileRef> {
        // For the session's own provider, attachments are sent by stored file ID. The record is
        // re-read so IDs saved after the attachment was queued are used. Attachments with no ID
        // for this file slot are dropped.
        if (request.provider.id == env.provider.id) {
            return attachments.mapNotNull { attachment ->
                val record = env.repository.attachment(attachment.record.id) ?: attachment.record
                record.providerFileIDs[request.fileSlot]?.let { ref ->
                    ProviderFileRef(reference = ref, isImage = record.isVisionImage)
                }
            }
        }
        // For any other provider, only vision images are sent, inlined as data URLs. With a model
        // that takes no images, nothing is sent.
        if (!request.modelInfo.acceptsImages) return emptyList()

        return attachments.mapNotNull { attachment ->
            val bytes = if (attachment.record.isVisionImage) env.attachments.read(attachment.record.id) else null
            if (attachment.record.isVisionImage && bytes != null) {
                ProviderFileRef(
                    reference = dataUrl(attachment.record.mime, bytes),
                    isImage = true,
                )
            } else {
                null
            }
        }
    }
}
