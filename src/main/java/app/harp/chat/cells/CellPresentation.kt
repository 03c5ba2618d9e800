/*
 * Holds side-effect-free rules used by the chat cells. These rules set bubble width, thinking and
 * tool row visibility, status and thinking labels, notice tone and banner kind. They also decide
 * action row, retry and continue visibility and whether each branch button is enabled.
 */
package app.harp.chat.cells

import app.harp.chat.AssistantActions
import app.harp.chat.GenerationStatus
import app.harp.chat.ThinkingBlock
import app.harp.domain.ConversationOrigin
import app.harp.domain.MessageStatus
import kotlin.math.floor

/**
 * Pure presentation decisions shared by the chat cells.
 */
internal object CellPresentation {
    /**
     * Floors 76% of the cell width, e.g. 1000px gives 760 and 333px gives 253.
     */
    fun bubbleMaxWidthPx(cellWidthPx: Int): Int =
        floor(cellWidthPx * 0.76f).toInt()

    fun thinkingRowVisible(thinking: ThinkingBlock?): Boolean {
        val block = thinking ?: return false
        // The row shows while thinking is in progress even before any text arrives.
        return block.text.isNotEmpty() || block.isThinkingNow
    }

    fun thinkingTextVisible(thinking: ThinkingBlock?): Boolean {
        val block = thinking ?: return false
        // Thinking text needs both content and the expanded flag, so a collapsed block shows only
        // its row.
        return block.text.isNotEmpty() && block.expanded
    }

    fun thinkingLabel(block: ThinkingBlock): ThinkingLabel = when {
        block.isThinkingNow -> ThinkingLabel.Now
        // isThinkingNow is checked first, so a running block shows Now even if a duration is set.
        block.durationSeconds != null -> ThinkingLabel.Thought(block.durationSeconds.toInt())
        else -> ThinkingLabel.NoTime
    }

    fun statusLabel(isGenerating: Boolean, body: String, status: GenerationStatus?): StatusLabel? {
        // A status label appears only while generating and before any body text exists. Once the
        // first text arrives it returns null.
        if (!isGenerating || body.isNotEmpty()) return null
        return when (status) {
            GenerationStatus.WaitingFirstToken -> StatusLabel.WaitingFirstToken
            GenerationStatus.Searching -> StatusLabel.Searching
            GenerationStatus.ReadingLink -> StatusLabel.ReadingLink
            GenerationStatus.CompactingContext -> StatusLabel.CompactingContext
            null -> null
        }
    }

    fun noticeTone(status: MessageStatus): NoticeTone =
        if (status == MessageStatus.FAILED) NoticeTone.Danger else NoticeTone.Tertiary

    fun importBannerKind(origin: ConversationOrigin): ImportBannerKind =
        if (origin is ConversationOrigin.Archive) ImportBannerKind.Archive else ImportBannerKind.SharedLink

    fun actionRowVisible(isGenerating: Boolean, actions: AssistantActions?): Boolean {
        // Hidden while generating or with no actions. Otherwise at least one capability flag must
        // be true.
        if (isGenerating || actions == null) return false
        return actions.canCopy ||
            actions.canReadAloud ||
            actions.canShare ||
            actions.canRegenerate ||
            actions.canEditReply ||
            actions.canShowHistory
    }

    fun retryVisible(retryVisible: Boolean, isGenerating: Boolean): Boolean =
        retryVisible && !isGenerating

    fun continueVisible(continueVisible: Boolean, isGenerating: Boolean): Boolean =
        continueVisible && !isGenerating

    /**
     * Needs a branch before this one, e.g. index 0 is always disabled.
     */
    fun previousBranchEnabled(index: Int, count: Int, enabled: Boolean): Boolean =
        enabled && index > 0 && count >= 2

    /**
     * Needs a branch after this one, e.g. index 2 of count 3 is disabled.
     */
    fun nextBranchEnabled(index: Int, count: Int, enabled: Boolean): Boolean =
        enabled && index < count - 1 && count >= 2

    /**
     * Tools show when there is no thinking row or it is expanded. A collapsed thinking row hides
     * them.
     */
    fun toolRowVisible(thinkingRowVisible: Boolean, thinkingExpanded: Boolean, hasTools: Boolean): Boolean =
        hasTools && (!thinkingRowVisible || thinkingExpanded)
}
