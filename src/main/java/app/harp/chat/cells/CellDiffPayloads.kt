/*
 * Compares two assistant rows and returns the set of sections whose content differs. It returns
 * null when a row-level state field changed, because those changes are never expressed as
 * sections. It returns an empty set when nothing compared differs.
 */
package app.harp.chat.cells

import app.harp.chat.MessageRow

internal object CellDiffPayloads {
    fun assistant(old: MessageRow.Assistant, next: MessageRow.Assistant): Set<AssistantSection>? {
        // A change to any of these five fields returns null, whatever else also changed.
        if (old.status != next.status ||
            old.isImported != next.isImported ||
            old.isGenerating != next.isGenerating ||
            old.retryVisible != next.retryVisible ||
            old.continueVisible != next.continueVisible
        ) return null
        return buildSet {
            if (old.body != next.body) add(AssistantSection.Body)
            if (old.thinking != next.thinking) add(AssistantSection.Thinking)
            if (old.tools != next.tools) add(AssistantSection.Tools)
            if (old.generationStatus != next.generationStatus) add(AssistantSection.Generation)
            if (old.notices != next.notices) add(AssistantSection.Notices)
            if (old.actions != next.actions) add(AssistantSection.Actions)
            if (old.branch != next.branch) add(AssistantSection.Branch)
        }
    }
}
