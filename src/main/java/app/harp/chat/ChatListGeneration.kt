/*
 * Turns the model list and chat defaults into values the chat list shows: the efforts a model
 * supports, the effective effort after clamping, and a display name. It also maps effort levels
 * and context lengths to localized strings. Model lookups take the first entry whose id matches,
 * and an unknown id falls back to a neutral value rather than failing.
 */
package app.harp.chat

import android.content.Context
import app.harp.designsystem.L10n
import app.harp.domain.ChatDefaults
import app.harp.domain.ContextLength
import app.harp.domain.ThinkingEffort
import app.harp.enginecore.ThinkingEffortPolicy
import app.harp.providerkit.ModelInfo

/** Model and generation facts for rendering: supported efforts, display names
 * and localized labels. */
internal object ChatListGeneration {
    /**
     * When the id is not in the list, including an empty list, every effort level is offered, so
     * nothing is filtered out.
     */
    fun supportedEfforts(
        models: List<ModelInfo>,
        modelID: String,
    ): List<ThinkingEffort> =
        models.firstOrNull { it.id == modelID }?.supportedThinkingEfforts
            ?: ThinkingEffort.entries.toList()

    /**
     * The default effort is clamped against the efforts supported by the default model, not the
     * model currently shown.
     */
    fun effectiveEffort(
        models: List<ModelInfo>,
        defaults: ChatDefaults,
    ): ThinkingEffort =
        ThinkingEffortPolicy.clamp(defaults.thinkingEffort, supportedEfforts(models, defaults.model))

    /**
     * Falls back to the raw id when no model matches.
     */
    fun displayName(
        models: List<ModelInfo>,
        modelID: String,
    ): String = models.firstOrNull { it.id == modelID }?.displayName ?: modelID

    /**
     * Only these two ids have a subtitle; every other model gets null.
     */
    fun modelSubtitle(
        context: Context,
        modelID: String,
    ): String? =
        when (modelID) {
            "deepseek-v4-pro" -> L10n.modelSubtitleV4Pro(context)
            "deepseek-flash" -> L10n.modelSubtitleFlash(context)
            else -> null
        }

    fun effortTitle(
        context: Context,
        effort: ThinkingEffort,
    ): String =
        when (effort) {
            // These are exhaustive when expressions over the enum, so adding a constant stops
            // compilation until every mapping handles it.
            ThinkingEffort.OFF -> L10n.thinkingLevelOff(context)
            ThinkingEffort.LOW -> L10n.thinkingLevelLow(context)
            ThinkingEffort.HIGH -> L10n.thinkingLevelHigh(context)
            ThinkingEffort.MAX -> L10n.thinkingLevelMax(context)
        }

    fun lengthTitle(
        context: Context,
        length: ContextLength,
    ): String =
        when (length) {
            ContextLength.COMPACT -> L10n.contextLengthCompact(context)
            ContextLength.STANDARD -> L10n.contextLengthStandard(context)
            ContextLength.FULL -> L10n.contextLengthFull(context)
        }

    fun lengthDetail(
        context: Context,
        length: ContextLength,
    ): String =
        when (length) {
            ContextLength.COMPACT -> L10n.contextLengthCompactDetail(context)
            ContextLength.STANDARD -> L10n.contextLengthStandardDetail(context)
            ContextLength.FULL -> L10n.contextLengthFullDetail(context)
        }
}
