package app.harp.enginecore

/**
 * The control a composer presents in its trailing slot.
 */
sealed interface ComposerTrailing {
    data object Send : ComposerTrailing

    /**
     * Only this variant carries state: whether the legend shows.
     */
    data class Keyboard(val legend: Boolean) : ComposerTrailing

    data object VoiceMode : ComposerTrailing

    data object Busy : ComposerTrailing

    data object Stop : ComposerTrailing
}

/** What the composer's trailing slot shows. */
fun trailingFor(talk: TalkModeMachine.State, composer: ComposerMachine.State): ComposerTrailing =
    when {
        // Locked and WaitingForHistory take priority over every talk mode, so Stop shows even
        // while in voice mode.
        composer is ComposerMachine.State.Locked ||
            composer is ComposerMachine.State.WaitingForHistory -> ComposerTrailing.Stop
        else -> when (talk) {
            TalkModeMachine.State.Keyboard -> when (composer) {
                ComposerMachine.State.Empty -> ComposerTrailing.VoiceMode
                is ComposerMachine.State.Editing -> ComposerTrailing.Send
                is ComposerMachine.State.Recording,
                is ComposerMachine.State.Transcribing -> ComposerTrailing.Busy
                is ComposerMachine.State.Locked,
                is ComposerMachine.State.WaitingForHistory -> ComposerTrailing.Stop
            }
            // The legend shows only when voice mode is idle. During holding or finishing, the slot
            // depends on the mode the press started from.
            TalkModeMachine.State.VoiceIdle ->
                ComposerTrailing.Keyboard(legend = true)
            is TalkModeMachine.State.Holding ->
                if (talk.from == TalkModeMachine.Mode.KEYBOARD) ComposerTrailing.Busy
                else ComposerTrailing.Keyboard(legend = false)
            is TalkModeMachine.State.Finishing ->
                if (talk.from == TalkModeMachine.Mode.KEYBOARD) ComposerTrailing.Busy
                else ComposerTrailing.Keyboard(legend = false)
        }
    }

/**
 * True when the keyboard slot is shown: the talk mode is keyboard, or a
 * holding/finishing state that started from keyboard mode.
 */
fun showsKeyboardLayout(talk: TalkModeMachine.State): Boolean =
    when (talk) {
        // This agrees with trailingFor: a holding or finishing state that started from keyboard
        // mode keeps the keyboard layout and shows Busy.
        TalkModeMachine.State.Keyboard -> true
        TalkModeMachine.State.VoiceIdle -> false
        is TalkModeMachine.State.Holding -> talk.from == TalkModeMachine.Mode.KEYBOARD
        is TalkModeMachine.State.Finishing -> talk.from == TalkModeMachine.Mode.KEYBOARD
    }
