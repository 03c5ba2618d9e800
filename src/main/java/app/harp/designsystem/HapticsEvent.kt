package app.harp.designsystem

/** What the `HapticsMachine` receives: the enablement toggle, or a pulse request. */
sealed interface HapticsEvent {
    /**
     * Turn pulses on.
     */
    data object Enable : HapticsEvent

    /**
     * Turn pulses off.
     */
    data object Disable : HapticsEvent

    /** Request a pulse of [kind]. */
    data class Play(val kind: HapticKind) : HapticsEvent
}
