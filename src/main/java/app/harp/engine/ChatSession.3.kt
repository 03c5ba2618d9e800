package app.harp.engine

import app.harp.domain.MessageNode
import app.harp.domain.Part
import app.harp.domain.Provenance
import app.harp.domain.Role
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ReplyHistoryMachine
import app.harp.enginecore.SessionPhaseMachine
import java.time.Instant
import java.util.UUID

class ChatSession(
    val env: AppEnvironment,
) {

    // ---- Commands ----------------------------------------------------

    /**
     * Commit [text] + optional [attachments] as a new user node, then generate.
     *
     * Does nothing unless the session is idle and a generation context can be
     * captured.
     */
    suspend fun send(text: String, attachments: List<PendingAttachment>) = historyCommand(
        HistoryLoadMachine.Operation.SEND,
    ) {
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        val generation = captureGeneration() ?: return@historyCommand

        val parts = mutableListOf<Part>()
        for (pa in attachments) {
            parts += Part.Attachment(pa.record.id, pa.record.name, pa.record.mime, pa.record.byteCount)
        }
        // Attachment parts come before the text part; empty text adds no text part.
        if (text.isNotEmpty()) parts += Part.Text(text)

        // Parenting on the current leaf extends whichever branch is active.
        val user = MessageNode(
            conversationID = conversation.id,
            parentID = conversation.currentLeafID,
            role = Role.USER,
            provenance = Provenance.Native(generation.provider.id, generation.modelID),
            parts = parts,
        )
        appendUserAndGenerate(user, attachments, generation)
    }

    /**
     * Edit [userMessage]: branch at its parent, append the edited user node,
     * then regenerate the assistant. The edited user node is a sibling of the
     * original under the same parent, not a child of the original. Without a
     * generation context the edited node is only appended.
     *
     * [attachments] omitted means carry over the original turn's attachment
     * parts unchanged; a non-null value replaces the set.
     */
    suspend fun edit(
        userMessage: String,
        newText: String,
        attachments: List<PendingAttachment>? = null,
    ) = historyCommand(HistoryLoadMachine.Operation.EDIT) {
        // Calls made while not Idle are ignored silently, not queued.
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        val original = tree[userMessage] ?: return@historyCommand
        // Only user nodes can be edited here.
        if (original.role != Role.USER) return@historyCommand
        // Unlike send, a missing generation context does not abort the edit: the edited node is
        // still appended, just not answered.
        val generation = captureGeneration()

        val attachmentParts: List<Part.Attachment> = if (attachments != null) {
            attachments.map { pa ->
                Part.Attachment(pa.record.id, pa.record.name, pa.record.mime, pa.record.byteCount)
            }
        } else {
            // The copied parts keep the original record ids, so both branches point at the same
            // stored attachments.
            original.parts.filterIsInstance<Part.Attachment>()
        }

        // Provenance comes from the conversation defaults, not from the captured generation, so it
        // can be filled even when generation is null.
        val editedUser = MessageNode(
            conversationID = conversation.id,
            // Climb one level: sibling of the original, so the tree forks
            // rather than the original gaining another child.
            parentID = original.parentID,
            role = Role.USER,
            provenance = Provenance.Native(
                conversation.defaults.providerId,
                conversation.defaults.model,
            ),
            parts = attachmentParts + if (newText.isEmpty()) emptyList() else listOf(Part.Text(newText)),
        )

        if (generation == null) {
            appendUserOnly(editedUser)
            return@historyCommand
        }

        // Carried-over attachments are loaded on the IO path before
        // generating; a missing result falls back to no attachments.
        val preloaded = attachments ?: env.onIo("load_attachments") {
            loadPending(attachmentParts, this@ChatSession)
        } ?: emptyList()
        // A non-null attachments list, even an empty one, is passed through as is and skips the IO
        // load.
        appendUserAndGenerate(editedUser, preloaded, generation)
    }

    // MARK: - Reply editing/versioning

    suspend fun editReply(assistant: String, newText: String) = historyCommand(
        HistoryLoadMachine.Operation.EDIT_REPLY,
    ) {
        if (!canEditReply(assistant)) return@historyCommand
        val now = Instant.now()
        // Each edit gets a fresh revision id and timestamp, so repeated identical edits stay
        // distinct versions.
        applyReplyHistory(assistant, ReplyHistoryMachine.Event.Edited(newText, UUID.randomUUID().toString(), now))
    }

    suspend fun selectReplyVersion(assistant: String, revisionID: String) = historyCommand(
        HistoryLoadMachine.Operation.SELECT_REPLY,
    ) {
        if (!canSelectReplyVersion(assistant)) return@historyCommand
        applyReplyHistory(assistant, ReplyHistoryMachine.Event.Selected(revisionID))
    }

}
