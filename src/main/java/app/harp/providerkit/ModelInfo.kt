package app.harp.providerkit

import app.harp.domain.ThinkingEffort

/**
 * After construction supportedThinkingEfforts is never empty. The flag constructor lists every
 * ThinkingEffort entry for true and only OFF for false.
 */
data class ModelInfo(
    val id: String,
    val displayName: String,
    var supportedThinkingEfforts: List<ThinkingEffort>,
    val acceptsImages: Boolean = true,
    val maxContextTokens: Int? = null,
) {
    init {
        // Normalise: an empty list is replaced by a single OFF entry.
        if (supportedThinkingEfforts.isEmpty()) {
            // copy() also goes through the primary constructor, so an empty list passed to copy is
            // normalised too.
            supportedThinkingEfforts = listOf(ThinkingEffort.OFF)
        }
    }

    /** Builds the effort list from a plain on/off flag. */
    constructor(
        id: String,
        displayName: String,
        supportsThinking: Boolean,
        acceptsImages: Boolean = true,
    ) : this(
        id = id,
        displayName = displayName,
        supportedThinkingEfforts =
            if (supportsThinking) ThinkingEffort.entries.toList()
            else listOf(ThinkingEffort.OFF),
        acceptsImages = acceptsImages,
    )

    /** True when this model can enable extended thinking at all. */
    val supportsThinking: Boolean
        get() = supportedThinkingEfforts.any { it.isEnabled }
}
