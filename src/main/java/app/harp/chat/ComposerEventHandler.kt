package app.harp.chat

import app.harp.composer.ComposerUiEvent

/**
 * Binds handleComposer to this fragment as a composer event callback.
 */
private fun ChatFragment.composerEventHandler(): (ComposerUiEvent) -> Unit =
    { event -> handleComposer(event) }
