package app.harp.composer.talk

import app.harp.designsystem.Tokens.Color
import app.harp.designsystem.Tokens.SemanticColor
import app.harp.enginecore.TalkModeMachine.Overlay

/**
 * Canonical Talk-mode overlay palette. `TalkOverlayView` paints these colours.
 */
object TalkOverlayPalette {
    /**
     * HIDDEN uses the send colours, so a recolour while hidden leaves the release-to-send look in
     * place.
     */
    fun base(overlay: Overlay): SemanticColor = when (overlay) {
        Overlay.RELEASE_TO_CANCEL -> Color.talkOverlayCancel
        Overlay.RELEASE_TO_SEND,
        Overlay.HIDDEN -> Color.talkOverlay
    }

    /** The first stop of the bottom-centred radial dome gradient. */
    fun glow(overlay: Overlay): SemanticColor = when (overlay) {
        Overlay.RELEASE_TO_CANCEL -> Color.talkOverlayCancel
        Overlay.RELEASE_TO_SEND,
        Overlay.HIDDEN -> Color.talkOverlayGlow
    }

    /**
     * Only cancel has its own ink; every other state uses the send ink.
     */
    fun ink(overlay: Overlay): SemanticColor =
        if (overlay == Overlay.RELEASE_TO_CANCEL) Color.talkOverlayInk else Color.talkOverlaySendInk
}
