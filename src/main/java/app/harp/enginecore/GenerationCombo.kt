package app.harp.enginecore

import app.harp.domain.ThinkingEffort

/**
 * Value type: combos with equal model, effort and search flag compare equal.
 */
data class GenerationCombo(
    val model: String,
    val thinkingEffort: ThinkingEffort,
    val webSearch: Boolean,
) {
    /**
     * True when this combo would send `deepseek-v4-pro` with thinking disabled
     * together with the web-search tool.
     */
    val isV4NonThinkingSearchRisky: Boolean
        get() = (model == "deepseek-v4-pro")
            && !thinkingEffort.isEnabled && webSearch
}
