package app.harp.engine

import app.harp.contextkit.ContextPlan
import app.harp.domain.ContextSummary
import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Provenance
import app.harp.domain.Role
import app.harp.domain.trimSwift
import app.harp.enginecore.ReplyAccumulator
import app.harp.enginecore.ReplyStreamMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.enginecore.ThinkingEffortPolicy
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class ChatSession internal constructor(
    private val env: AppEnvironment,
    conversation: Conversation,
) {
    private var conversation: Conversation = conversation

    /** The conversation tree (every message and branch). */
    private var tree: ConversationTree = ConversationTree()

    /** Context summaries handed to the context planner. */
    private var summaries: Map<String, ContextSummary> = emptyMap()

    // The session lifecycle as a statekit machine.
    private val sessionPhase = Store<SessionPhaseMachine.State, SessionPhaseMachine.Event, SessionPhaseMachine.Effect>(
        SessionPhaseMachine.State.Idle,
        SessionPhaseMachine,
        interpreter = { _, _ -> },
    )

    private var finalizeTask: Job? = null

    private var store: Store<ReplyStreamMachine.State, ReplyStreamMachine.Event, ReplyStreamMachine.Effect>? = null

    private var storeToken: ObservationToken? = null

    private var generationState: ReplyStreamMachine.State = ReplyStreamMachine.State.Idle

    private var accumulator: ReplyAccumulator = ReplyAccumulator()

    // ================================================================ Send

    private suspend fun startAssistant(
        from: MessageNode,
        attachments: List<PendingAttachment>,
        prefixFrom: MessageNode?,
        gen: GenerationContext,
    ) {
        val defaults = conversation.defaults
        val node: MessageNode

        // A non-null prefixFrom means a continuation: the accumulator starts from the node's
        // existing parts and artifact, so the new segment is appended instead of replacing them.
        if (prefixFrom != null) {
            // Continue: extend the same node with another segment.
            accumulator = ReplyAccumulator(prefixFrom.parts, prefixFrom.artifact(gen.provider.id))
            // Keeps the same id, so the upsert below replaces the existing node rather than adding
            // a sibling.
            node = prefixFrom.copy(status = MessageStatus.STREAMING)
        } else {
            // Fresh reply: a new assistant node under the triggering message.
            accumulator = ReplyAccumulator()
            node = MessageNode(
                conversationID = conversation.id,
                parentID = from.id,
                role = Role.ASSISTANT,
                status = MessageStatus.STREAMING,
                provenance = Provenance.Native(gen.provider.id, gen.modelID, null),
                parts = emptyList(),
            )
        }
        // Selecting the reply makes its branch the active one; activeLeafID is then taken from
        // that branch.
        tree = tree.upsert(node).select(node.id)

        conversation = conversation.copy(
            updatedAt = Instant.now(),
            activeLeafID = tree.leaf(node.id),
        )

        // Persist the triggering message, the conversation and the new reply.
        val question = tree.get(from.id)
        // Captured here because the write closure may run after `conversation` has been
        // reassigned, and it must still save this version.
        val conversationSnapshot = conversation
        // If the triggering message is not in the tree, only the conversation and the reply are
        // saved.
        if (question != null) {
            write("save_question") { env.repository.save(question) }
        }
        write("save_conversation") { env.repository.save(conversationSnapshot) }
        write("save_assistant_message") { env.repository.save(node) }

        // Plan the context and check for missing uploads on the io dispatcher.
        val history = tree.path(from.parentID)
        // Read once before switching dispatcher, so the plan and the missing-upload check both
        // work from the summaries as they are at send time.
        val existingSummaries = summaries
        val (plan, projectInstructions, attachmentResults) = withContext(env.io) {
            val project = getConversation().projectID?.let { id -> env.repository.project(id) }
            // Blank or whitespace-only instructions become null, so they are never sent.
            val projectInstructions = project?.instructions?.trimSwift()?.takeIf { it.isNotEmpty() }
            val plan = assembler(gen.provider, gen.model).plan(
                history = history,
                excluding = from.id,
                input = from.contextText,
                budget = defaults.contextLength,
                existingSummaries = existingSummaries,
                projectInstructions = projectInstructions,
            )
            // The summary this plan is based on.
            val appliedSummary = when (plan) {
                is ContextPlan.Ready -> plan.summary
                is ContextPlan.Compact -> plan.previous
            }
            // Compaction plans skip the missing-upload check.
            val results = if (plan is ContextPlan.Compact) {
                // With a compaction plan this list is empty, so Start reports zero attachment
                // results.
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

        // Built once and captured by the store's interpreter, so every effect of this reply uses
        // the same request.
        val request = GenerationRequest(
            assistantID = node.id,
            triggerID = from.id,
            attachments = attachments,
            attachmentResults = attachmentResults,
            isContinuation = prefixFrom != null,
            effort = ThinkingEffortPolicy.clamp(defaults.thinkingEffort, gen.model.supportedThinkingEfforts),
            webSearch = defaults.webSearch,
            modelId = gen.modelID,
            model = gen.model,
            provider = gen.provider,
            apiKey = gen.apiKey,
            fileSlot = gen.fileSlot,
            contextLength = defaults.contextLength,
            projectInstructions = projectInstructions,
            plan = plan,
        )

        // The reply stream is a statekit machine; the store's interpreter runs the generate effects,
        // and each transition is mirrored to the observable state and a generation change.
        sessionPhase.send(SessionPhaseMachine.Event.Begin(node.id))
        finalizeTask = null
        emit(Change.Structure)
        // Stops the previous store's observer before it is replaced, so its late transitions no
        // longer overwrite generationState or emit changes.
        storeToken?.cancel()
        val newStore = Store<ReplyStreamMachine.State, ReplyStreamMachine.Event, ReplyStreamMachine.Effect>(
            ReplyStreamMachine.State.Idle,
            ReplyStreamMachine,
            interpreter = { eff, send -> run(eff, send, request) },
        )
        store = newStore
        storeToken = newStore.observe {
            generationState = it
            emit(Change.Generation(it))
        }
        // Start carries the attachment result count, whether any earlier message is imported, and
        // whether this run is a compaction.
        newStore.send(
            ReplyStreamMachine.Event.Start(
                attachmentResults.size,
                history.any { it.isImported() },
                plan is ContextPlan.Compact,
            ),
        )
    }
}
