package app.harp.engine

import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.TemplateKind
import app.harp.enginecore.ConversationRetention
import app.harp.enginecore.ReplyAccumulator
import app.harp.enginecore.ReplyStreamMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent
import app.harp.statekit.Store

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 一轮对话的状态：阶段、消息树、节流保存、流收尾。
 * 持有加载好的 [conversation] + [tree]，把每步变更通过 emit 广播出去。
 */
@Suppress("TooManyFunctions")
class ChatSession internal constructor(
    private var conversation: Conversation,
    private var tree: ConversationTree,
    private val retention: ConversationRetention,
    private val env: AppEnvironment,
) {
    private companion object { val PERSIST_INTERVAL: Duration = Duration.ofMillis(900) }

    private var streamTask: Job? = null
    private val phaseStore = Store(
        initialState = SessionPhaseMachine.initialState(),
        reduce = ::reduce,
        perform = ::perform,
    )
    private var accumulator = ReplyAccumulator { kind, content ->
        appendTemplate(kind, content, failed = false)
    }
    private val uploadTasks = mutableListOf<Job>()
    private var lastPersist = Instant.EPOCH
    private val writes = Mutex()

    /**
     * 把一个流事件折入累加器；会话尚无标题时采用流给出的标题并保存；
     * 按 [PERSIST_INTERVAL] 节流保存生成中的节点。
     */
    private fun applyEvent(event: StreamEvent, request: GenerationRequest) {
        accumulator.apply(event)
        when (event) {
            is StreamEvent.Title -> if (conversation.title.isEmpty()) {
                conversation = conversation.copy(title = event.text)
                env.scope.launch {
                    writeConversation("save_title")
                    emit(Change.Title(event.text))
                }
            }

            else -> Unit
        }
        updateGeneratingNode(request, MessageStatus.STREAMING)?.let { node ->
            val now = Instant.now()
            // lastPersist starts at EPOCH, so the first streaming node is saved at once; later
            // saves happen at most once per 900 ms, and nodes in between stay in memory until the
            // next save or the final one.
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
        // Settle before the status is chosen, because hasMeaningfulText and parts are read below
        // and must reflect the folded stream.
        accumulator.settle(ending == ReplyStreamMachine.Ending.Refused)

        val status = when (ending) {
            is ReplyStreamMachine.Ending.Completed ->
                if (ending.reason == StopReason.MAX_TOKENS) MessageStatus.STOPPED else MessageStatus.FINISHED

            ReplyStreamMachine.Ending.Stopped -> MessageStatus.STOPPED
            ReplyStreamMachine.Ending.Refused -> MessageStatus.REFUSED
            ReplyStreamMachine.Ending.EmptyResponse -> {
                // A prefix request that already holds text is kept as STOPPED instead of being
                // marked as an empty failure.
                if (request.prefix && accumulator.hasMeaningfulText) {
                    MessageStatus.STOPPED
                } else {
                    accumulator.appendTemplate(TemplateKind.ERROR, "empty_response")
                    emit(Change.Error("empty_response"))
                    MessageStatus.FAILED
                }
            }

            is ReplyStreamMachine.Ending.Failed -> {
                // Read before appending the error template, so the choice between STOPPED and
                // FAILED depends only on text that came from the stream.
                val hadText = accumulator.hasMeaningfulText
                if (!hadText) {
                    accumulator.appendTemplate(TemplateKind.ERROR, ending.displayCode)
                }
                emit(Change.Error(ending.displayCode))
                if (hadText) MessageStatus.STOPPED else MessageStatus.FAILED
            }
        }

        val hasTemplateParts = accumulator.parts.any { it is app.harp.domain.Part.Template }
        // A refusal hint is added only when no template part exists yet, so an existing template
        // is not joined by a second one.
        if (ending == ReplyStreamMachine.Ending.Refused && !hasTemplateParts) {
            accumulator.appendTemplate(TemplateKind.REFUSAL, "refused")
        }

        var endedFailure: Exception? = null
        updateGeneratingNode(request, status)?.let { node ->
            val now = Instant.now()
            if (retention == ConversationRetention.TEMPORARY) {
                // 临时会话纯内存：不落盘，只刷新 updatedAt。
                conversation = conversation.copy(updatedAt = now)
            } else {
                conversation = conversation.copy(updatedAt = now)
                try {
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
                    endedFailure = e
                }
            }
        }

        // With no stream title, the question text is used; if it is blank, the first attachment
        // name is used, cut to 30 code points.
        if (conversation.title.isEmpty()) {
            tree.get(request.questionID)?.let { question ->
                val title = question.text.trim().ifEmpty {
                    (question.parts.firstOrNull { it is Part.Attachment } as? Part.Attachment)?.name ?: ""
                }
                applyRename(prefixCodePoints(title, 30))
            }
        }
        phaseStore.send(
            endedFailure?.let { SessionPhaseMachine.Event.PersistenceFailed("save_reply", it) }
                ?: SessionPhaseMachine.Event.End,
        )
        // Uploads are cancelled only after the phase event has been sent.
        uploadTasks.forEach { it.cancel() }
        uploadTasks.clear()
        streamTask = null
        emit(Change.Structure)
    }

}
