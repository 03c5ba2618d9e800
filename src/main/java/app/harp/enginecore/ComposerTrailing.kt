package app.harp.enginecore

/**
 * The control a composer presents in its trailing slot.
 */
sealed interface ComposerTrailing {
    data object Send : ComposerTrailing

    /**
     * Only this variant carries state: whether the control is enabled.
     */
    data class Keyboard(val enabled: Boolean) : ComposerTrailing

    data object VoiceMode : ComposerTrailing

    data object Busy : ComposerTrailing

    data object Stop : ComposerTrailing
}
