package app.harp.engine

import app.harp.enginecore.ReplyStreamMachine
import app.harp.providerkit.ProviderError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatSession(internal val env: AppEnvironment) {
    private var finalizeTask: Job? = null
    private var streamTask: Job? = null
    private val uploadTasks: MutableList<Job> = mutableListOf()

    /**
     * 依 reply-stream 状态机的 Effect 执行真实的 IO 与副作用，完成后以 [ReplyStreamMachine.Event] 回注。
     */
    private fun run(
        effect: ReplyStreamMachine.Effect,
        send: (ReplyStreamMachine.Event) -> Unit,
        request: GenerationRequest
    ) {
        when (effect) {
            ReplyStreamMachine.Effect.UploadAttachments ->
                uploadAttachments(request, send)
            ReplyStreamMachine.Effect.CompactContext ->
                compactContext(request, send)
            is ReplyStreamMachine.Effect.OpenStream ->
                openStream(effect, request, send)
            // Cancels pending uploads as well as the stream.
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
        val provider = request.provider
        val apiKey = request.apiKey
        val fileSlot = request.fileSlot
        // Cancels the previous batch so its tasks cannot send events after the new ones start.
        uploadTasks.forEach { it.cancel() }
        uploadTasks.clear()
        // Each pending upload sends exactly one UploadSucceeded or UploadFailed; with no pending
        // uploads, no event is sent at all.
        for (pending in request.pendingUploads) {
            val task = env.scope.launch {
                try {
                    val bytes = withContext(env.io) { loadAttachmentBytes(pending) }
                    val token = provider.upload(
                        bytes,
                        pending.record.actualUploadName,
                        pending.record.actualUploadMime,
                        apiKey
                    )
                    val updateResult = withContext(env.io) {
                        recordUpload(pending, fileSlot, token)
                    }
                    // Upload tasks run concurrently, and each rebuilds the whole attachments list,
                    // so without the lock one task's replacement could overwrite another's.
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
                    throw error
                } catch (error: ProviderError) {
                    send(ReplyStreamMachine.Event.UploadFailed(error.message))
                } catch (error: Exception) {
                    // A failure with a null message is reported as an empty string.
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
        // Cancels any running stream so only one stream job sends events.
        streamTask?.cancel()
        streamTask = env.scope.launch {
            streamReply(provider, request, effect, send)
        }
    }

}
