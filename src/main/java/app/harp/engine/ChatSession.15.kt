package app.harp.engine

import app.harp.contextkit.ContextPlan
import app.harp.domain.ContextLength
import app.harp.domain.ContextSummary
import app.harp.domain.ThinkingEffort
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ReplyStreamMachine
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ModelInfo
import java.time.Duration

class ChatSession {
    /// Describes which part of the session changed, so observers can update just that slice.
    sealed interface Change {
        data class Generation(val state: ReplyStreamMachine.State) : Change
        data class History(val state: HistoryLoadMachine.State) : Change
        data class Content(val messageID: String) : Change
        data class Title(val title: String) : Change
        data object Structure : Change
        data class Error(val message: String) : Change
        data object DeletedRemotely : Change
    }

    enum class CloudReload {
        UPDATED,
        REMOVED,
        DEFERRED,
    }

    private data class GenerationContext(
        val provider: ChatProvider,
        val apiKey: String,
        val model: ModelInfo,
        val fileSlot: String,
    ) {
        val modelID: String
            get() = model.id
    }

    private class GenerationRequest(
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
         * Starts from the plan: a Ready plan supplies its summary, a Compact plan its previous
         * one. The when is an expression, so adding a ContextPlan case stops this from compiling
         * until it is handled here.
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

    private companion object {
        val PERSIST_INTERVAL: Duration = Duration.ofMillis(500)
        val URL_PATTERN = Regex("""https?://[\w\-.~:/?#\[\]@!$&'()*+,;=%]+""", RegexOption.IGNORE_CASE)
    }
}
