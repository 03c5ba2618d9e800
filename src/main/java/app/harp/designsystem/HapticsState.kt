package app.harp.designsystem

/**
 * Android client haptic mode. Disabled suppresses playback and accepts only re-enablement.
 */
sealed interface HapticsState {
    data object Enabled : HapticsState
    data object Disabled : HapticsState

    /**
     * Empty companion so extensions can be declared on HapticsState itself.
     */
    companion object
}
