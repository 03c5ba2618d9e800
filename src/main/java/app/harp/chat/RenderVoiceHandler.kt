package app.harp.chat

import app.harp.enginecore.VoiceInputMachine

/**
 * Binds renderVoice to this fragment as a voice state callback.
 */
private fun ChatFragment.renderVoiceHandler(): (VoiceInputMachine.State) -> Unit =
    { state -> renderVoice(state) }
