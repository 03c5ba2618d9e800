package app.harp.engine

import app.harp.contextkit.ContextAssembler
import app.harp.contextkit.ImportStrategy
import app.harp.deepseek.DeepSeekUserArtifacts
import app.harp.domain.MessageNode
import app.harp.domain.Part
import app.harp.domain.ProviderID
import app.harp.domain.ThinkingEffort
import app.harp.domain.trimSwift
import app.harp.engine.account.HarpManagedModels
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextTurn
import app.harp.providerkit.Grounding
import app.harp.providerkit.GroundingSnapshot
import app.harp.providerkit.ModelInfo
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.SafetyCheckLevel
import app.harp.providerkit.UserContext
import java.util.Base64
import java.util.Locale

class ChatSession(internal val env: AppEnvironment) {

    /** Assembles the turn list and per-request options for a generation request. */
    fun buildRequest(
        request: GenerationRequest,
        fold: Boolean,
        requestTitle: Boolean,
        groundings: List<Grounding>,
    ): BuiltRequest {
        val assembler = assembler(request)
        val safety = safetyCheck(request.provider.id)
        val projectText = conversation.projectID?.let { env.repository.project(it)?.instructions }
            ?.trimSwift()?.takeIf { it.isNotEmpty() }
        val chatProfile = Locale.getDefault().language.startsWith("zh")
        val userContext = UserContext(
            chinese = chatProfile,
        )
        // If the question node is missing, the request carries no turns and never asks for a
        // title. There are no new artifacts either.
        val question = tree.get(request.questionID) ?: return BuiltRequest(
            ChatRequest(
                request.model, emptyList(), request.thinkingEffort, request.webSearch,
                requestTitle = false, safetyCheck = safety,
                groundings = groundings,
                projectContext = projectText,
            ), null,
        )
        val path = tree.path(question.parentID)
        val userTurn = userTurnSnapshot(request, question, groundings, userContext)
        val questionTurn = ContextTurn.User(
            question.contextText, fileRefs(request, request.attachments), userTurn.artifacts,
        )
        val assembly = assembler.assemble(
            path, questionTurn, fold.takeIf { it }?.let { ImportStrategy.FOLD_INTO_USER },
            attachments = { node -> fileRefs(request, attachmentsOfBlocking(node)) },
            contextLength = request.contextLength,
            summary = request.summary,
            projectContext = projectText,
        )
        // A prefill turn is sent only for prefix requests, and is skipped if the assistant node is
        // gone.
        val prefillTurn = if (request.prefix) {
            tree.get(request.assistantID)?.let {
                ContextTurn.Assistant(it.contextText, it.artifact(request.provider.id))
            }
        } else null
        return BuiltRequest(
            ChatRequest(
                request.model, assembly.turns, request.thinkingEffort, request.webSearch,
                requestTitle = requestTitle, safetyCheck = safety,
                prefillContent = prefillTurn, context = userContext, groundings = groundings,
                projectContext = projectText,
            ), userTurn.newArtifacts,
        )
    }

    private fun userTurnSnapshot(
        request: GenerationRequest,
        question: MessageNode,
        groundings: List<Grounding>,
        userContext: UserContext,
    ): UserTurnSnapshot =
        if (request.provider.id == ProviderID.deepseek && request.model != "deepseek-v4-pro") {
            // A stored artifact is reused only if it still decodes. The second field is null then,
            // so the caller has nothing new to save. Otherwise a fresh artifact is returned in
            // both fields.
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

    suspend fun recordUserArtifacts(request: GenerationRequest, artifacts: ByteArray?) {
        val question = tree.get(request.questionID) ?: return
        // This replaces any earlier entry for the same provider, and a null artifact is stored as
        // a null entry.
        val updated = question.copy(
            providerArtifacts = question.providerArtifacts + (request.provider.id to artifacts),
        )
        // The in-memory tree is updated before the repository write.
        tree = tree.upsert(updated)
        write("save_user_artifacts") { env.repository.save(updated) }
    }

    fun frozenGroundings(request: GenerationRequest): List<Grounding>? {
        val question = tree.get(request.questionID)
        return GroundingSnapshot.decode(question?.artifact(request.provider.id))?.groundings
    }

    /** The user's safety preference, applied only for the environment's own provider. */
    private fun safetyCheck(providerId: ProviderID): SafetyCheckLevel =
        if (providerId == env.provider.id) env.preferences.safetyCheck else SafetyCheckLevel.LOW

    /** The assembler for the request's provider and model. */
    private fun assembler(request: GenerationRequest): ContextAssembler =
        assembler(request.provider, request.modelInfo)

    private fun assembler(provider: ChatProvider, model: ModelInfo): ContextAssembler =
        ContextAssembler(
            providerId = provider.id,
            capabilities = provider.capabilities,
            contextWindowTokens = model.maxContextTokens ?: provider.capabilities.maxContextTokens,
        )

    /** Pending attachments for the node's stored attachment parts, read synchronously from the repository. */
    private fun attachmentsOfBlocking(node: MessageNode): List<PendingAttachment> =
        node.parts.mapNotNull { (it as? Part.Attachment)?.localFileID?.takeIf(String::isNotEmpty)?.let(env.repository::attachment)?.let(::PendingAttachment) }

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
        // The selection is recorded only after both provider and model have resolved.
        env.providers.select(defaults.providerId, defaults.model)
        return GenerationContext(
            selected.provider,
            selected.apiKey,
            model,
            ProviderFileSlot.key(selected.provider.id, selected.apiKey),
        )
    }

    /**
     * Only errors from HarpManagedModels are rewritten. Network errors keep their kind with the
     * key "network", the listed kinds become PROTOCOL with a Harp key, and any other error is
     * returned unchanged.
     */
    private fun ProviderError.forProvider(id: ProviderID): ProviderError {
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

    private fun linksIn(text: String): List<String> =
        URL_PATTERN.findAll(text).map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}') }
            .filter(String::isNotEmpty)
            .distinct()
            .take(3)
            .toList()

    /**
     * For mime "image/png" and bytes 1, 2, 3 this gives "data:image/png;base64,AQID".
     */
    private fun dataUrl(mime: String, bytes: ByteArray): String =
        "data:$mime;base64,${Base64.getEncoder().encodeToString(bytes)}"

    data class BuiltRequest(val request: ChatRequest, val newUserArtifacts: ByteArray?)
}
