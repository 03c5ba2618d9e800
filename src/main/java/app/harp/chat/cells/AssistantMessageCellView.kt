/*
 * Renders one assistant reply as a vertical stack of views that are built once in init and then
 * shown, hidden or refilled from a MessageRow.Assistant. bind runs every section binder in a fixed
 * order. bindSections rebinds only the sections named in a set and falls back to bind when the set
 * is null. Every tap is reported through the single onEvent callback as a MessageCellEvent
 * carrying the messageID of the row from the latest bind. applyChatFont swaps in a freshly built
 * markdown view when the font configuration changes, and onConfigurationChanged reapplies colours
 * and button tunings after a configuration change.
 */
package app.harp.chat.cells

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.harp.android.R
import app.harp.chat.AssistantActions
import app.harp.chat.MessageCellEvent
import app.harp.chat.MessageRow
import app.harp.chat.Notice
import app.harp.chat.ToolItem
import app.harp.chat.fontConfiguration
import app.harp.chat.fontContext
import app.harp.designsystem.Haptics
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.enginecore.ChatFontSizeMachine
import app.harp.rendering.MarkdownView

/**
 * Assistant message cell. From top: the thinking disclosure (its chevron
 * turns 180° when open) with the open thinking transcript right under it,
 * then the read-link/search breadcrumbs, the generating status line, the
 * answer body, then notices, Retry and the Continue button. The message
 * action row (copy/edit/read/share/regenerate at the start, history at the
 * end) is pinned to the bottom of the cell and bleeds past its horizontal
 * padding. Only the action buttons are icon-only 44dp squares.
 */
internal class AssistantMessageCellView(context: Context) : MessageStackLayout(context) {

    /**
     * Chevron side in pixels, treating the disclaimer font size in sp as a dp length. It is
     * computed once from the construction context, so a later applyChatFont does not change it.
     */
    private val chevronPx: Int = context.dpCell(Tokens.Font.disclaimer.sizeSp)

    /** Shimmering status line under the breadcrumbs. */
    private val statusLabel = ShimmerTextView(context).apply {
        applyHarpType(Tokens.Font.callout)
        setTextColor(context.colorOf(Tokens.Color.textSecondary))
        includeFontPadding = false
        id = R.id.chat_cells_status
    }

    /**
     * Single outlet for every tap in the cell. While it is null, taps are dropped because each
     * listener calls it through ?.invoke.
     */
    var onEvent: ((MessageCellEvent) -> Unit)? = null
    /**
     * A var because applyChatFont replaces the view; bindBody always works on whichever instance
     * is current at that moment.
     */
    private var markdown: MarkdownView

    private val thinkingContainer = ThinkingBlockView(context)
    /**
     * Vertical list of breadcrumb chips, rebuilt on every bindTools. SHOW_DIVIDER_MIDDLE draws the
     * 4dp SpacingDrawable only between consecutive chips, so a single chip gets no extra gap.
     */
    private val toolRow = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.START
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = SpacingDrawable(context.dpCell(4f))
        id = R.id.chat_cells_tools
    }
    private val bodyContainer = FrameLayout(context)
    /**
     * Configuration the current markdown view was built for. It starts as a copy of the context's
     * own, so applyChatFont skips the rebuild when the requested configuration is already in
     * effect.
     */
    private var renderedBodyConfiguration = Configuration(context.resources.configuration)

    private val noticeLabel = AppCompatTextView(context).apply {
        applyHarpType(Tokens.Font.callout)
        includeFontPadding = false
        id = R.id.chat_cells_notice
    }

    private val retryRow: LinearLayout
    private val actionContainer: FrameLayout
    private val actionRow: LinearLayout
    private val actionScroller: HorizontalScrollView

    private val thinkingButton: HarpButton
    private val retryButton: HarpButton
    private val continueButton: HarpButton

    init {
        // The action scroller uses negative margins to reach past the cell padding, so clipping is
        // turned off to let it draw there.
        clipChildren = false
        clipToPadding = false
        setPadding(
            context.dpCell(24f),
            context.dpCell(16f),
            context.dpCell(24f),
            context.dpCell(8f),
        )
        spacingPx = context.dpCell(12f)

        // Thinking disclosure: a plain button with a trailing chevron.
        thinkingButton = tunedHarpButton(context, HarpButtonSpec(
            kind = HarpButtonKind.Plain,
            title = "",
            trailing = Icon.ChevronDown,
            iconSizeDp = Tokens.Font.disclaimer.sizeSp,
        )) { applyThinkingTuning(it) }
        thinkingButton.id = R.id.chat_cells_thinking_toggle

        retryButton = HarpButton.make(
            context,
            L10n.messageRetry(context),
            Icon.Regenerate,
            HarpButtonKind.Standard,
            Tokens.Font.caption.sizeSp,
        ).apply { id = R.id.chat_cells_retry }

        continueButton = HarpButton.make(
            context,
            L10n.messageContinue(context),
            Icon.ContinueIcon,
            HarpButtonKind.Standard,
            Tokens.Font.caption.sizeSp,
        ).apply { id = R.id.chat_cells_continue }

        // The weighted zero-width spacer takes the leftover width, which keeps the retry button at
        // its wrapped size at the start of a full-width row.
        retryRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(retryButton, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
            addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        }

        actionRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        // isFillViewport stretches actionRow to at least the scroller's width, so the weighted
        // spacer added in bindActions can push the history button to the far end. When the buttons
        // are wider than the cell, the row scrolls instead.
        actionScroller = HorizontalScrollView(context).apply {
            isFillViewport = true
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
            addView(actionRow, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            ))
        }
        actionContainer = FrameLayout(context).apply {
            addView(actionScroller, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.dpCell(44f),
                Gravity.CENTER_VERTICAL,
            ).apply {
                // The negative margins widen the scroller by 11.5dp on each side past the 24dp
                // cell padding. A 44dp button's edge therefore sits 12.5dp from the cell edge, and
                // its centred 13dp icon starts at 12.5 + 15.5 = 28dp.
                val inset = context.dpCell(11.5f)
                marginStart = -inset
                marginEnd = -inset
            })
            clipChildren = false
            clipToPadding = false
            id = R.id.chat_cells_actions
        }

        // Initial body view, built with the cell's own context; applyChatFont may replace it
        // later.
        markdown = MarkdownView(context).apply { id = R.id.chat_cells_markdown }
        bodyContainer.addView(
            markdown,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )

        // Order inside the cell: collapsed thinking disclosure → its open
        // transcript UNDER it → search breadcrumbs → status shimmer → body.
        addView(thinkingButton, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(thinkingContainer, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(toolRow, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(statusLabel, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(bodyContainer, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(noticeLabel, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(retryRow, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(continueButton, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // The 44dp height matches the scroller inside it and the square action buttons.
        addView(actionContainer, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.dpCell(44f),
        ))
        // These gaps after the disclosure (8dp) and the body (4dp) are narrower than the 12dp
        // spacingPx set above.
        setSpacingAfter(thinkingButton, context.dpCell(8f))
        setSpacingAfter(bodyContainer, context.dpCell(4f))
    }

    /**
     * Both bindThinking and bindTools end with updateToolVisibility, so the breadcrumb row's
     * visibility is decided once thinking and tools are both current. bindBody also refreshes the
     * status line through bindStatus.
     */
    fun bind(row: MessageRow.Assistant) {
        bindThinking(row)
        bindTools(row)
        bindBody(row)
        bindNotices(row)
        bindRetry(row)
        bindContinue(row)
        bindActions(row)
    }

    /**
     * Adopt the active cell font size.
     *
     * The markdown view is rebuilt under a font-scaled context only when the
     * effective configuration changes; otherwise the existing markdown view
     * stays attached.
     */
    fun applyChatFont(state: ChatFontSizeMachine.State) {
        // Compared with the configuration recorded at the last rebuild. If the same state is
        // passed twice, the second call returns early and keeps the existing view and its content.
        val configuration = state.fontConfiguration(context)
        if (configuration == renderedBodyConfiguration) return
        renderedBodyConfiguration = configuration
        // The replacement view starts with no markdown and no link or citation handlers, so
        // bindBody must run afterwards to show the reply again.
        bodyContainer.removeAllViews()

        // A font-scaled context makes the new MarkdownView draw its text at the chosen size, while
        // the rest of the cell keeps the original context.
        val scaledContext = state.fontContext(context)
        markdown = MarkdownView(scaledContext).apply { id = R.id.chat_cells_markdown }
        bodyContainer.addView(
            markdown,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * Example: sections = {Body, Branch} runs bindBody (and through it bindStatus) and
     * bindActions, leaving thinking, tools and notices untouched. Retry and Continue have no
     * section here, so only a full bind refreshes them.
     */
    fun bindSections(row: MessageRow.Assistant, sections: Set<AssistantSection>?) {
        if (sections == null) {
            bind(row)
            return
        }
        // Rebind only the listed sections, each from the current row.
        if (AssistantSection.Thinking in sections) bindThinking(row)
        if (AssistantSection.Tools in sections) bindTools(row)
        if (AssistantSection.Body in sections) bindBody(row)
        // Generation refreshes only the status line, without setting the markdown body again.
        if (AssistantSection.Generation in sections) bindStatus(row)
        if (AssistantSection.Notices in sections) bindNotices(row)
        // Actions and Branch both map to a full rebuild of the action row.
        if (AssistantSection.Actions in sections || AssistantSection.Branch in sections) bindActions(row)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Colours are resolved through the context, so the status tint is resolved again for the
        // new configuration.
        statusLabel.setTextColor(context.colorOf(Tokens.Color.textSecondary))
        // A ViewGroup handles the change itself before dispatching it to its children. Posting
        // therefore defers the retuning until the child buttons have received the new
        // configuration too.
        post {
            // Reapply the button tunings for the thinking disclosure, tool
            // breadcrumbs and bottom action row after the configuration change.
            applyThinkingTuning(thinkingButton)
            for (index in 0 until toolRow.childCount) {
                (toolRow.getChildAt(index) as? HarpButton)?.let(::applyToolChipTuning)
            }
            for (index in 0 until actionRow.childCount) {
                (actionRow.getChildAt(index) as? HarpButton)?.let(::applyActionTuning)
            }
        }
    }

    private fun bindThinking(row: MessageRow.Assistant) {
        val thinking = row.thinking
        // The disclosure shows only when CellPresentation allows it. The transcript below also
        // needs its own thinkingTextVisible rule to pass.
        val thinkingRowVisible = CellPresentation.thinkingRowVisible(thinking)
        thinkingButton.showIf(thinkingRowVisible)
        if (thinking == null || !thinkingRowVisible) {
            thinkingContainer.showIf(false)
        } else {
            // Now uses the live thinking title. Thought formats its seconds value into
            // message_thought, and NoTime uses a title with no duration.
            val titleText = when (val label = CellPresentation.thinkingLabel(thinking)) {
                ThinkingLabel.Now -> L10n.messageThinking(context)
                is ThinkingLabel.Thought -> L10n.f(
                    context,
                    app.harp.designsystem.R.string.message_thought,
                    label.seconds,
                )
                ThinkingLabel.NoTime -> L10n.messageThoughtNoTime(context)
            }
            // Tuning is applied after every render and the rotation is set after that, so the
            // freshly rendered chevron always ends up with the tuned size, tint, position and
            // angle.
            thinkingButton.render(HarpButtonSpec(
                kind = HarpButtonKind.Plain,
                title = titleText,
                trailing = Icon.ChevronDown,
                iconSizeDp = Tokens.Font.disclaimer.sizeSp,
            ))
            applyThinkingTuning(thinkingButton)
            // The rotation is set on each bind, so collapsing puts the chevron back to 0°.
            thinkingButton.iconView().rotation = if (thinking.expanded) 180f else 0f

            thinkingContainer.textView.text = thinking.text
            thinkingContainer.showIf(CellPresentation.thinkingTextVisible(thinking))
        }
        // The listener is set even while the disclosure is hidden. It reads the row from this
        // bind, so it always toggles the message that was bound last.
        thinkingButton.setOnClickListener {
            onEvent?.invoke(MessageCellEvent.ToggleThinking(row.messageID))
        }
        // The breadcrumb row's visibility depends on whether thinking is shown and expanded, so it
        // is recomputed whenever thinking changes.
        updateToolVisibility(row)
    }

    private fun bindTools(row: MessageRow.Assistant) {
        // Chips are rebuilt from scratch each time, so an empty tool list leaves the row with no
        // children.
        toolRow.removeAllViews()
        row.tools.forEach { tool ->
            val text = when (tool) {
                is ToolItem.ReadLink -> L10n.f(context, app.harp.designsystem.R.string.message_read_link, tool.label)
                is ToolItem.Sources -> L10n.f(context, app.harp.designsystem.R.string.message_searched, tool.count)
            }
            val chipIcon = when (tool) {
                is ToolItem.ReadLink -> Icon.Link
                is ToolItem.Sources -> Icon.Globe
            }
            val chip = tunedHarpButton(context, HarpButtonSpec(
                kind = HarpButtonKind.Plain,
                title = text,
                trailing = chipIcon,
                iconSizeDp = Tokens.Font.caption.sizeSp,
            )) { button -> applyToolChipTuning(button) }
            // Only Sources chips are tappable and focusable; ReadLink chips are plain labels. For
            // example, tools [ReadLink, Sources] yield two chips, and only the second sends
            // ShowSources.
            chip.isClickable = tool is ToolItem.Sources
            chip.isFocusable = tool is ToolItem.Sources
            if (tool is ToolItem.Sources) {
                chip.setOnClickListener {
                    onEvent?.invoke(MessageCellEvent.ShowSources(row.messageID))
                }
            }
            toolRow.addView(chip, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        // Runs again because hasTools may have changed.
        updateToolVisibility(row)
    }

    /**
     * Tune the thinking disclosure: shrink the trailing chevron to the
     * `disclaimer` size at the END of the row (glyph 4dp off the text) and
     * leave START alignment so the chevron sits right after the title rather
     * than at the cell margin.
     */
    private fun applyThinkingTuning(button: HarpButton) {
        // Clear the button's own padding before tuning the icon.
        button.setPadding(0, 0, 0, 0)
        // START gravity keeps the title and chevron together at the start, instead of spreading
        // them across the full-width button.
        button.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
        button.tintTitle(context.colorOf(Tokens.Color.textSecondary))
        val chevron = button.iconView()
        button.tintIcon(context.colorOf(Tokens.Color.textSecondary))
        button.titleView().includeFontPadding = false
        // bringChildToFront moves the chevron to the last child index, which in a horizontal
        // layout places it after the title. The check avoids a needless move and relayout when it
        // is already last.
        if (button.indexOfChild(chevron) != button.childCount - 1) {
            button.bringChildToFront(chevron)
        }
        val px = chevronPx
        // Gives the chevron a square chevronPx box with 4dp before it, replacing whatever layout
        // params the button had given the icon.
        chevron.layoutParams = LinearLayout.LayoutParams(px, px).apply {
            marginStart = context.dpCell(4f)
        }
    }

    private fun applyToolChipTuning(button: HarpButton) {
        // Each tool breadcrumb is a single muted line, truncated in the middle.
        button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Zero horizontal padding lines the breadcrumb text up with the cell content edge; only
        // 4dp is added above and below.
        val chipVertical = context.dpCell(4f)
        button.setPadding(0, chipVertical, 0, context.dpCell(4f))
        button.tintTitle(context.colorOf(Tokens.Color.textSecondary))
        button.tintIcon(context.colorOf(Tokens.Color.iconMuted))
        // Middle truncation keeps both the start and the end of a long label visible on its single
        // line.
        button.titleView().ellipsize = TextUtils.TruncateAt.MIDDLE
        button.titleView().maxLines = 1
    }

    private fun updateToolVisibility(row: MessageRow.Assistant) {
        val showThinkingRow = CellPresentation.thinkingRowVisible(row.thinking)
        // A null thinking counts as collapsed.
        val expanded = row.thinking?.expanded == true
        toolRow.showIf(CellPresentation.toolRowVisible(
            thinkingRowVisible = showThinkingRow,
            thinkingExpanded = expanded,
            hasTools = row.tools.isNotEmpty(),
        ))
    }

    private fun bindBody(row: MessageRow.Assistant) {
        // Both the container and the view are toggled, because applyChatFont may just have placed
        // a fresh markdown view in the container.
        bodyContainer.showIf(row.body.isNotEmpty())
        markdown.showIf(row.body.isNotEmpty())
        markdown.setMarkdown(row.body, row.isGenerating)
        // Handlers are reassigned on every bind. They carry this row's messageID and also reach a
        // markdown view that applyChatFont has just rebuilt.
        markdown.onLinkTap = { url ->
            onEvent?.invoke(MessageCellEvent.OpenURL(url))
        }
        markdown.onCitationTap = { index ->
            onEvent?.invoke(
                MessageCellEvent.CitationTapped(row.messageID, index),
            )
        }
        // The status depends on the body as well as on the generation state, so it is refreshed
        // together with the body.
        bindStatus(row)
    }

    /**
     * Shows the shimmering status line above the body while the reply is
     * being generated. Hidden when CellPresentation gives no label.
     */
    private fun bindStatus(row: MessageRow.Assistant) {
        val label = CellPresentation.statusLabel(
            isGenerating = row.isGenerating,
            body = row.body,
            status = row.generationStatus,
        )
        // Each non-null label shows the line. Only null hides it and stops the shimmer.
        when (label) {
            null -> {
                statusLabel.showIf(false)
                statusLabel.stopShimmer()
            }
            StatusLabel.WaitingFirstToken -> {
                statusLabel.showIf(true)
                // A single space gives the line a text height to shimmer over before any status
                // words or tokens exist.
                statusLabel.setText(" ")
                statusLabel.startShimmer()
            }
            StatusLabel.Searching -> {
                statusLabel.showIf(true)
                statusLabel.setText(L10n.messageSearching(context))
                statusLabel.startShimmer()
            }
            StatusLabel.ReadingLink -> {
                statusLabel.showIf(true)
                statusLabel.setText(L10n.messageReadingLink(context))
                statusLabel.startShimmer()
            }
            StatusLabel.CompactingContext -> {
                statusLabel.showIf(true)
                // Compacting shows animated dots instead of the shimmer.
                statusLabel.startDots(L10n.messageCompactingContext(context))
            }
        }
    }

    private fun bindNotices(row: MessageRow.Assistant) {
        // Each notice becomes one line of the same label, in the order of row.notices.
        val notices = row.notices.map { notice ->
            when (notice) {
                is Notice.Stopped -> L10n.messageStopped(context)
                is Notice.Refused -> L10n.messageRefused(context)
                is Notice.Error -> notice.message.ifEmpty { L10n.messageFailed(context) }
                    .let { context.getString(R.string.chat_cells_notice_error, it) }
                is Notice.Info -> notice.text
            }
        }
        noticeLabel.text = notices.joinToString(separator = "\n")
        // The tone comes from the row's overall status, so all notice lines share one colour.
        noticeLabel.setTextColor(
            when (CellPresentation.noticeTone(row.status)) {
                NoticeTone.Danger -> context.colorOf(Tokens.Color.statusDanger)
                NoticeTone.Tertiary -> context.colorOf(Tokens.Color.textTertiary)
            },
        )
        // An empty list hides the label after its text has been set to the empty string.
        noticeLabel.showIf(notices.isNotEmpty())
    }

    private fun bindRetry(row: MessageRow.Assistant) {
        // Imported turns can't be retried.
        retryRow.showIf(!row.isImported && CellPresentation.retryVisible(
            retryVisible = row.retryVisible,
            isGenerating = row.isGenerating,
        ))
        // This sends the same Regenerate event as the action row's regenerate button.
        retryButton.setOnClickListener {
            onEvent?.invoke(MessageCellEvent.Regenerate(row.messageID))
        }
    }

    private fun bindContinue(row: MessageRow.Assistant) {
        continueButton.showIf(!row.isImported && CellPresentation.continueVisible(
            continueVisible = row.continueVisible,
            isGenerating = row.isGenerating,
        ))
        continueButton.setOnClickListener {
            onEvent?.invoke(MessageCellEvent.ContinueGenerating(row.messageID))
        }
    }

    private fun bindActions(row: MessageRow.Assistant) {
        // Cleared first, so a row that ends up hidden also drops its old buttons.
        actionRow.removeAllViews()
        // Imported conversations drop the actions that would author new replies.
        val actions = if (row.isImported) {
            // Other flags such as copy, share and read aloud are kept, and a null actions stays
            // null.
            row.actions?.copy(canRegenerate = false, canShowHistory = false)
        } else {
            row.actions
        }
        val visible = CellPresentation.actionRowVisible(row.isGenerating, actions)
        actionContainer.showIf(visible)
        // Returns with the row already cleared when it is hidden or there are no actions.
        if (!visible || actions == null) return
        var previous: View? = null
        // Local helper that reuses the button's own LinearLayout params (actionButton sets them to
        // 44dp squares). It adds 6dp before every button except the first one added.
        fun addActionButton(button: View) {
            val params = (button.layoutParams as? LinearLayout.LayoutParams)
                ?: LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            if (previous != null) {
                // Example: with copy and share allowed, copy gets no margin and share gets 6dp.
                params.marginStart = context.dpCell(6f)
            }
            actionRow.addView(button, params)
            previous = button
        }
        if (actions.canCopy) {
            addActionButton(copyButton(row))
        }
        if (actions.canEditReply) {
            addActionButton(editButton(row))
        }
        if (actions.canReadAloud) {
            addActionButton(readButton(row, actions))
        }
        if (actions.canShare) {
            addActionButton(shareButton(row))
        }
        if (actions.canRegenerate) {
            addActionButton(regenerateButton(row))
        }
        // Weighted spacer that absorbs the remaining width, keeping the buttons above at the start
        // and placing the history button at the end. Its own 6dp margin keeps a gap even when the
        // row is tight.
        actionRow.addView(
            View(context),
            LinearLayout.LayoutParams(0, 1, 1f).apply {
                marginStart = context.dpCell(6f)
            },
        )
        if (actions.canShowHistory) {
            // History also gets 6dp when a start-side button exists. If it is the only button,
            // previous is null and it gets no margin.
            addActionButton(historyButton(row))
        }
    }

    private fun copyButton(row: MessageRow.Assistant): HarpButton = actionButton(
        id = R.id.chat_cells_action_copy,
        icon = Icon.MessageCopy,
        label = L10n.messageCopy(context),
    ) {
        onEvent?.invoke(MessageCellEvent.Copy(row.messageID))
    }

    private fun readButton(row: MessageRow.Assistant, actions: AssistantActions): HarpButton {
        // The button toggles between the stop icon and label while reading and the speaker icon
        // otherwise, but it sends the same ReadAloud event in both states.
        val isReading = actions.isReadingAloud
        return actionButton(
            id = R.id.chat_cells_action_read,
            icon = if (isReading) Icon.SpeakerStop else Icon.Speaker,
            label = if (isReading) L10n.messageStopReading(context) else L10n.messageReadAloud(context),
        ) {
            onEvent?.invoke(MessageCellEvent.ReadAloud(row.messageID))
        }
    }

    private fun editButton(row: MessageRow.Assistant): HarpButton = actionButton(
        id = R.id.chat_cells_action_edit,
        icon = Icon.Pencil,
        label = L10n.messageEdit(context),
    ) {
        onEvent?.invoke(MessageCellEvent.EditReply(row.messageID))
    }

    private fun historyButton(row: MessageRow.Assistant): HarpButton = actionButton(
        id = R.id.chat_cells_action_history,
        icon = Icon.MessageHistory,
        label = L10n.messageHistory(context),
    ) {
        onEvent?.invoke(MessageCellEvent.ReplyHistory(row.messageID))
    }

    private fun shareButton(row: MessageRow.Assistant): HarpButton = actionButton(
        id = R.id.chat_cells_action_share,
        icon = Icon.MessageShare,
        label = L10n.messageShare(context),
    ) {
        onEvent?.invoke(MessageCellEvent.Share(row.messageID))
    }

    private fun regenerateButton(row: MessageRow.Assistant): HarpButton = actionButton(
        id = R.id.chat_cells_action_regenerate,
        icon = Icon.Regenerate,
        label = L10n.messageRegenerate(context),
    ) {
        onEvent?.invoke(MessageCellEvent.Regenerate(row.messageID))
    }

    /**
     * Builds one icon-only 44dp square with a 13dp icon. The label goes only into
     * contentDescription, because no title is shown.
     */
    private fun actionButton(
        id: Int,
        icon: Icon,
        label: String,
        onClick: () -> Unit,
    ): HarpButton = tunedHarpButton(context, HarpButtonSpec(
        kind = HarpButtonKind.Plain,
        trailing = icon,
        iconSizeDp = 13f,
    )) { button ->
        applyActionTuning(button)
    }.apply {
        this.id = id
        contentDescription = label
        layoutParams = LinearLayout.LayoutParams(context.dpCell(44f), context.dpCell(44f))
        setOnClickListener {
            // Haptic feedback fires before the action for every action-row button.
            Haptics.light(it)
            onClick()
        }
    }

    private fun applyActionTuning(button: HarpButton) {
        // Icon-only action: no inset, centred icon in the action tint.
        button.setPadding(0, 0, 0, 0)
        // Centre gravity keeps the 13dp icon in the middle of the 44dp square, which the 11.5dp
        // bleed in init relies on to line the first icon up.
        button.setGravity(Gravity.CENTER)
        button.tintIcon(context.colorOf(Tokens.Color.messageActionIcon))
    }

}
