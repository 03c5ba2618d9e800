package app.harp.engine

import app.harp.domain.ChatDefaults
import app.harp.domain.ContextLength
import app.harp.domain.Conversation
import app.harp.domain.ProviderID
import app.harp.enginecore.ConversationRetention
import app.harp.enginecore.ThinkingEffortPolicy
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One opened conversation and the per-conversation settings that drive it
 * (model choice, web search, thinking effort, context length, pinned state).
 */
class ChatSession internal constructor(
    internal val env: AppEnvironment,
    /** How this session's conversation is stored — see
     * [ConversationRetention]. */
    private val retention: ConversationRetention,
    conversation: Conversation,
    private val writes: Mutex,
) {
    var conversation: Conversation = conversation
        private set

    /** Conversation-level chat defaults (model / web search / thinking
     * effort / context length / provider). Persisted unless the conversation
     * is still empty. */
    suspend fun setDefaults(defaults: ChatDefaults) = command {
        conversation = conversation.copy(defaults = defaults)
        if (!isEmpty) {
            // Persist the conversation as it is right now.
            val snapshot = conversation
            write("save_conversation") { env.store.save(snapshot) }
        }
    }

    /** Apply the folder routing chosen at a new conversation's creation. */
    internal fun applyProjectID(projectID: String?) {
        // No save and no change event here; it only adjusts the in-memory conversation.
        conversation = conversation.copy(projectID = projectID)
    }

    /**
     * Switch this chat to `modelId` and apply the model's defaults (highest
     * thinking effort, highest context length, own provider) with them
     * persisted. Returns `false` if the model can't be resolved against the
     * catalogue (the loaded providers).
     */
    suspend fun selectModel(providerId: ProviderID, modelId: String): Boolean = command {
        // An unresolved model returns before anything changes, so a false result leaves defaults,
        // provider selection and preferences untouched.
        val choice = env.registry.availableModels().firstOrNull {
            it.providerId == providerId && it.model.id == modelId
        } ?: return@command false
        val currentDefaults = conversation.defaults
        val defaults = currentDefaults.copy(
            modelID = modelId,
            thinkingEffort = ThinkingEffortPolicy.highest(choice.model.supportedThinkingEfforts),
            // Web search is only kept for DeepSeek or when a DeepSeek key is available.
            webSearch = (providerId == ProviderID.deepseek || env.hasDeepSeekKey) && currentDefaults.webSearch,
            contextLength = ContextLength.highestSupported(
                choice.model.maxContextTokens
                    ?: env.registry.capabilities(providerId)?.maxContextTokens,
            ),
            providerID = providerId,
        )
        conversation = conversation.copy(defaults = defaults)
        env.providers.select(providerId, modelId)
        // Keep cross-conversation memory in sync with what this conversation
        // just adopted.
        env.preferences.thinkingEffort = defaults.thinkingEffort
        env.preferences.contextLength = defaults.contextLength
        env.preferences.webSearch = defaults.webSearch
        if (!isEmpty) {
            val snapshot = conversation
            write("save_conversation") { env.store.save(snapshot) }
        }
        // Emitted whether or not the conversation was persisted.
        emit(Change.Structure)
        true
    }

    /** Flip the pinned state. */
    internal suspend fun togglePinned() = command { applyPinned(!conversation.pinned) }

    /** Set an explicit pinned state. A no-op if already there. */
    internal suspend fun setPinned(pinned: Boolean) {
        // The comparison skips a store write when the state already matches.
        command { if (conversation.pinned != pinned) applyPinned(pinned) }
    }

    private suspend fun applyPinned(target: Boolean) {
        if (retention == ConversationRetention.TEMPORARY) {
            // Temporary conversations are not persisted; apply locally.
            conversation = conversation.copy(pinned = target)
            return
        }
        // The store write and the local update run under the shared write lock and cannot be
        // cancelled in between, so a saved pin is always reflected in memory.
        writes.withLock {
            withContext(NonCancellable) {
                val toWrite = conversation.copy(pinned = target)
                val saved = env.onIo("set_pin") { env.store.save(toWrite) }
                // Memory changes only when the save yields a non-null result, so the local pinned
                // state never runs ahead of the stored one.
                if (saved != null) conversation = conversation.copy(pinned = target)
            }
        }
    }

    /** Apply a new title, persist it and announce the change. */
    private suspend fun applyRename(title: String) {
        conversation = conversation.copy(title = title)
        writeConversation("save_conversation")
        emit(Change.Title(title))
    }

}
