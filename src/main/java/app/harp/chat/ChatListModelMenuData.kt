/*
 * Carries the model menu's state: provider groups, the current provider and model, and the chosen
 * thinking effort and context length.
 */
package app.harp.chat

import app.harp.domain.ContextLength
import app.harp.domain.ThinkingEffort
import app.harp.enginecore.ThinkingEffortPolicy

/**
 * effortOptions is recomputed on each read and drops any supported effort missing from cycleOrder.
 */
data class ChatListModelMenuData(
    val groups: List<ChatListModelGroup>,
    val selectedProviderId: String,
    val selectedModel: String,
    /** Efforts the current model supports. */
    val supportedEfforts: List<ThinkingEffort>,
    val selectedEffort: ThinkingEffort,
    val selectedLength: ContextLength,
) {
    /** Supported efforts in ThinkingEffortPolicy.cycleOrder order. */
    val effortOptions: List<ThinkingEffort>
        get() = ThinkingEffortPolicy.cycleOrder.filter { it in supportedEfforts }
}
