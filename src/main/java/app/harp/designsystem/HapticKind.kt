package app.harp.designsystem

/**
 * The semantic haptics the Android shell exposes. Each maps to an SDK haptic
 * primitive and degrades cleanly on devices too old to support it.
 */
enum class HapticKind {
    /**
     * Mapping in hapticFeedback is by name, so order doesn't matter.
     */
    Light,
    Medium,
    Success,
    Error,
    Selection,
}
