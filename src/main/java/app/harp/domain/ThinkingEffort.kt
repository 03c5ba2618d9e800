package app.harp.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How much thinking effort is requested. */
@Serializable
enum class ThinkingEffort {
    /**
     * Lowercase wire values stay fixed even if constants are renamed.
     */
    @SerialName("off") OFF,
    @SerialName("low") LOW,
    @SerialName("high") HIGH,
    @SerialName("max") MAX;

    /**
     * Every level except OFF counts as enabled.
     */
    val isEnabled: Boolean get() = this != OFF

    /** off → low → high → max → off. */
    val nextInCycle: ThinkingEffort
        get() = when (this) {
            OFF -> LOW
            LOW -> HIGH
            HIGH -> MAX
            MAX -> OFF
        }
}
