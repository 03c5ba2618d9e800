/*
 * Holds one immutable snapshot of the composer screen: the states of several engine machines plus
 * attachments, recent-photo selection, capability flags and the thinking and web-search settings,
 * compared by value as a data class.
 */
package app.harp.composer

import app.harp.domain.ThinkingEffort
import app.harp.enginecore.AttachPanelMachine
import app.harp.enginecore.ComposerEditMachine
import app.harp.enginecore.ComposerKeyboardMachine
import app.harp.enginecore.ComposerMachine
import app.harp.enginecore.TalkModeMachine

/**
 * Only the first five fields lack defaults and must always be passed; the rest start empty, idle,
 * allowed or with an independent send button.
 */
data class ComposerUiState(
    val composer: ComposerMachine.State,
    val talk: TalkModeMachine.State,
    val panel: AttachPanelMachine.State,
    val thinkingEffort: ThinkingEffort,
    val webSearchEnabled: Boolean,
    val attachments: List<ComposerAttachment> = emptyList(),
    val edit: ComposerEditMachine.State = ComposerEditMachine.State.Idle,
    val recentPhotos: List<RecentPhoto> = emptyList(),
    val selectedRecentPhotoIDs: Set<String> = emptySet(),
    /** Capability gates; default optimistic. */
    val imagesAllowed: Boolean = true,
    val filesAllowed: Boolean = true,
    /** Keyboard-aware compose layout. */
    val keyboard: ComposerKeyboardMachine.State = ComposerKeyboardMachine.State.IndependentSendButton,
)
