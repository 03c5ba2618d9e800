/*
 * Applies a committed composer edit to a session, replacing a user message's text and attachments.
 */
package app.harp.chat

import app.harp.engine.ChatSession
import app.harp.engine.PendingAttachment
import app.harp.enginecore.ComposerEditMachine

internal suspend fun runComposerEdit(
    session: ChatSession,
    effect: ComposerEditMachine.Effect,
    attachments: List<PendingAttachment>,
) {
    // Any effect other than Commit throws ClassCastException here, so callers must pass only
    // Commit.
    val commit = effect as ComposerEditMachine.Effect.Commit
    session.edit(
        userMessage = commit.messageID,
        newText = commit.draft.text.trim(),
        attachments = attachments,
    )
}
