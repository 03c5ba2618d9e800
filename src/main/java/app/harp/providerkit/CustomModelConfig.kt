/*
 * Stores a user-defined model's settings in serializable form and derives the effort choices shown
 * for it. enabledEfforts feeds both toModelInfo and effectiveDefaultEffort, so supportsReasoning
 * and allowedEfforts govern every effort result.
 */
package app.harp.providerkit

import app.harp.domain.ThinkingEffort
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CustomModelConfig(
    val id: String,
    val displayName: String,
    val model: String,
    val enabled: Boolean = true,
    val supportsReasoning: Boolean = false,
    val allowedEfforts: List<ThinkingEffort> = listOf(ThinkingEffort.LOW, ThinkingEffort.HIGH),
    val defaultEffort: ThinkingEffort = ThinkingEffort.HIGH,
    val supportsImageInput: Boolean = false,
    val contextLength: Int? = null,
    val maxOutputTokens: Int? = null,
    val extraBody: JsonObject? = null,
    val availability: ModelAvailability = ModelAvailability.Untested,
) {
    /**
     * OFF always leads the list; with supportsReasoning false the model offers only OFF.
     */
    fun toModelInfo(): ModelInfo =
        ModelInfo(
            id,
            displayName,
            listOf(ThinkingEffort.OFF) + enabledEfforts,
            supportsImageInput,
            contextLength,
        )

    val effectiveDefaultEffort: ThinkingEffort
        get() {
            val enabled = enabledEfforts
            if (enabled.isEmpty()) return ThinkingEffort.OFF
            if (defaultEffort.isEnabled && defaultEffort in enabled) return defaultEffort
            // This is the fallback when the default is unusable: allowedEfforts [LOW] with
            // defaultEffort HIGH yields LOW.
            return enabled.last()
        }

    /**
     * distinct keeps first occurrences in their original order, which fixes what last() returns in
     * effectiveDefaultEffort.
     */
    val enabledEfforts: List<ThinkingEffort>
        get() = if (supportsReasoning) allowedEfforts.filter { it.isEnabled }.distinct() else emptyList()
}
