package app.harp.domain

import kotlinx.serialization.Serializable

/**
 * Configurable defaults for new chats.
 */
@Serializable(with = ChatDefaultsSerializer::class)
data class ChatDefaults(
    val model: String = DEFAULT_MODEL,
    val thinkingEffort: ThinkingEffort = ThinkingEffort.OFF,
    val webSearch: Boolean = false,
    val contextLength: ContextLength = ContextLength.FULL,
    /** The default provider for new chats. */
    val providerId: ProviderID = ProviderID.deepseek,
) {
    /**
     * Boolean convenience constructor mapping to the effort scale.
     */
    constructor(model: String = DEFAULT_MODEL, thinking: Boolean, webSearch: Boolean = false) :
        this(
            model = model,
            thinkingEffort = if (thinking) ThinkingEffort.HIGH else ThinkingEffort.OFF,
            webSearch = webSearch,
        )

    /**
     * True when thinking is on. Derived from [thinkingEffort].
     */
    val thinking: Boolean get() = thinkingEffort.isEnabled

    /** Toggles thinking, keeping the current effort when it is already enabled. */
    fun copy(thinking: Boolean): ChatDefaults =
        copy(
            thinkingEffort = when {
                // Turning thinking off always clears the effort, whatever level was set.
                !thinking -> ThinkingEffort.OFF
                // An already enabled level is kept, so switching thinking on again never resets it
                // to HIGH.
                thinkingEffort.isEnabled -> thinkingEffort
                else -> ThinkingEffort.HIGH
            },
        )

    companion object {
        // Default for both the primary and the boolean constructor, so each starts on the same
        // model.
        const val DEFAULT_MODEL = "deepseek-flash"
    }
}
