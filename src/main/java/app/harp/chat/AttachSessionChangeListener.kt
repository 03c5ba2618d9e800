package app.harp.chat

import app.harp.engine.ChatSession

/**
 * Binds handleChange to this fragment as a session change callback.
 */
private fun ChatFragment.attachSessionChangeListener(): (ChatSession.Change) -> Unit =
    { change -> handleChange(change) }
