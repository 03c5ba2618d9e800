/*
 * Maps a starting mode to the idle state the machine returns to.
 */
@file:JvmName("TalkModeMachineKt")

package app.harp.enginecore

import app.harp.enginecore.TalkModeMachine.Mode
import app.harp.enginecore.TalkModeMachine.State

val Mode.idle: State
    get() = if (this == Mode.KEYBOARD) State.Keyboard else State.VoiceIdle
