package app.harp.designsystem

/** The side effect the machine requests: emit one pulse of [kind]. */
sealed interface HapticsEffect {
    /** Emit one pulse of [kind]. */
    data class Perform(val kind: HapticKind) : HapticsEffect
}
