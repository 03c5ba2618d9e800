package app.harp.composer

import app.harp.composer.attach.AttachmentPanelAction
import app.harp.enginecore.ComposerMachine

/**
 * Gesture events sent from the Composer view to its intent handler.
 *
 * Every event below is a *raw UI signal*, not an outcome like "send now" or "cancel voice".
 */
sealed interface ComposerUiEvent {
    /** The text in the text field changed. */
    data class TextChanged(val text: String) : ComposerUiEvent

    /** Focus moved into the text field. */
    data object TextFocused : ComposerUiEvent

    /** A tap on the trailing button. */
    data class TrailingTapped(val button: ComposerMachine.Button) : ComposerUiEvent

    /** Attachments panel button – opens/closes the panel. */
    data object TogglePanel : ComposerUiEvent

    /** In-conversation search toggle button. */
    data object ToggleSearch : ComposerUiEvent

    /** Thinking-mode toggle. */
    data object ToggleThinking : ComposerUiEvent

    /** Talk-mode selector toggle. */
    data object ToggleTalkMode : ComposerUiEvent

    /** Cancel the in-progress edit. */
    data object CancelEdit : ComposerUiEvent

    /** Attachment panel action. */
    data class Panel(val action: AttachmentPanelAction) : ComposerUiEvent

    /** Remove the attachment with the given local file id. */
    data class RemoveAttachment(val localFileID: String) : ComposerUiEvent

    /** Open the attachment with the given local file id. */
    data class OpenAttachment(val localFileID: String) : ComposerUiEvent

    /** Lifecycle phases of the hold-to-talk microphone gesture. */
    sealed interface HoldPhase {
        /**
         * Opens a hold. The other phases follow it.
         */
        data object Began : HoldPhase

        /**
         * Only says where the finger is now. Deciding whether this cancels is left to the handler.
         * The flag can go from true back to false within one hold.
         */
        data class Dragged(val inCancelZone: Boolean) : HoldPhase

        /**
         * The finger lifted. This carries no zone flag, so the handler must keep the last Dragged
         * value to tell a send from a cancel.
         */
        data object Ended : HoldPhase

        /**
         * Kept apart from Ended so a cut-off gesture is not treated as a release.
         */
        data object Interrupted : HoldPhase
    }

    /**
     * Mic button hold-gesture events. The view detects the gesture shape (began, dragged,
     * ended, interrupted) and forwards the raw facts; drag-down cancel is reported through
     * the `inCancelZone` flag.
     */
    data class Hold(val phase: HoldPhase) : ComposerUiEvent
}
