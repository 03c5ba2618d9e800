/*
 * Defines the closed set of actions a message cell can report, so a `when` over them can be
 * exhaustive. Most variants carry only the ID of the message they concern, and a few add a number
 * or a file.
 */
package app.harp.chat

import app.harp.enginecore.AttachmentPreviewMachine

sealed interface MessageCellEvent {
    data class Copy(val messageID: String) : MessageCellEvent
    data class ReadAloud(val messageID: String) : MessageCellEvent
    data class Regenerate(val messageID: String) : MessageCellEvent
    data class Share(val messageID: String) : MessageCellEvent
    data class CitationTapped(val messageID: String, val index: Int) : MessageCellEvent
    data class Edit(val messageID: String) : MessageCellEvent
    data class SelectText(val messageID: String) : MessageCellEvent
    /**
     * The only variant keyed by a file instead of a message ID; `gallery` is empty unless the
     * caller supplies sibling files.
     */
    data class PreviewAttachment(
        val file: AttachmentPreviewMachine.File,
        val gallery: List<AttachmentPreviewMachine.File> = emptyList(),
    ) : MessageCellEvent
    /**
     * Holds the raw URL string and no message ID.
     */
    data class OpenURL(val url: String) : MessageCellEvent
    data class ToggleThinking(val messageID: String) : MessageCellEvent
    data class ContinueGenerating(val messageID: String) : MessageCellEvent
    /**
     * `offset` is passed as given and not checked here.
     */
    data class SwitchBranch(val messageID: String, val offset: Int) : MessageCellEvent
    data class EditReply(val messageID: String) : MessageCellEvent
    data class ShowSources(val messageID: String) : MessageCellEvent
    data class ReplyHistory(val messageID: String) : MessageCellEvent
}
