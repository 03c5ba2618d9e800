/*
 * A full-screen dialog that browses the stored versions of one reply. Four stores drive it: list
 * loads versions and records the chosen one, deck holds the mode, the focus and scrubbing, gesture
 * tracks pulling the card down, and edit holds the set checked for deletion. Store effects call
 * back into dialog methods, which call the session and send the results back as events. Observers
 * for list and edit rebuild metas and every view from the list snapshot, while the deck observer
 * only refreshes the scrubber, the card and the footer. The observers must be registered before
 * Open is sent.
 */
package app.harp.chat.cells

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.harp.android.R
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.Haptics
import app.harp.designsystem.HarpBarButton
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.engine.ChatSession
import app.harp.enginecore.ReplyHistoryCardGestureMachine
import app.harp.enginecore.ReplyHistoryDeckMachine
import app.harp.enginecore.ReplyHistoryEditMachine
import app.harp.enginecore.ReplyHistoryListMachine
import app.harp.statekit.Store
import app.harp.toast.ToastPresenter
import app.harp.toast.ToastStyle

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The reply-history browser for one assistant reply: every stored version of it and of its sibling
 * replies, as a deck of cards with a position scrubber or as a list. Pulling the focused card down
 * (or "Use this version") makes that version current; the list's edit mode deletes versions.
 */
internal class ReplyHistoryDialog(
    context: Context,
    private val session: ChatSession,
    private val messageID: String,
    private val scope: CoroutineScope,
) : Dialog(context, R.style.Theme_Harp) {

    /**
     * The cast widens the state type so the store can later hold any list state. runList is the
     * only effect handler here that uses send, so load results come back into this store.
     */
    private val list = Store(
        ReplyHistoryListMachine.State.Loading(messageID) as ReplyHistoryListMachine.State,
        ReplyHistoryListMachine,
    ) { effect, send -> runList(effect, send) }
    /**
     * render treats a count of 0 as the first load. ShowList and ShowDeck both just re-run
     * showMode, which reads the mode from the deck state itself. root is declared further down and
     * is read only when an effect is handled.
     */
    private val deck = Store(ReplyHistoryDeckMachine.initial(0, 0), ReplyHistoryDeckMachine) { effect, _ ->
        when (effect) {
            is ReplyHistoryDeckMachine.Effect.ShowList -> showMode()
            is ReplyHistoryDeckMachine.Effect.ShowDeck -> showMode()
            is ReplyHistoryDeckMachine.Effect.ScrollDeck -> showCard(effect.to, effect.animated)
            ReplyHistoryDeckMachine.Effect.HapticSelection -> Haptics.selection(root)
        }
    }
    /**
     * Committing first snaps the card back and then applies the focused version, by the same route
     * as the Use button.
     */
    private val gesture = Store(
        ReplyHistoryCardGestureMachine.State.Idle as ReplyHistoryCardGestureMachine.State,
        ReplyHistoryCardGestureMachine,
    ) { effect, _ ->
        when (effect) {
            ReplyHistoryCardGestureMachine.Effect.HapticArmed -> Haptics.medium(root)
            ReplyHistoryCardGestureMachine.Effect.CommitApplyVersion -> {
                resetCard()
                focusedEntry()?.let { select(it) }
            }
            ReplyHistoryCardGestureMachine.Effect.Reset -> resetCard()
        }
    }
    /**
     * A deletion reaches delete only through this store, after the confirmation alert.
     */
    private val edit = Store(ReplyHistoryEditMachine.State.Idle as ReplyHistoryEditMachine.State, ReplyHistoryEditMachine) { effect, _ ->
        when (effect) {
            is ReplyHistoryEditMachine.Effect.AskDeleteConfirmation -> confirmDelete(effect.count)
            is ReplyHistoryEditMachine.Effect.Delete -> delete(effect.targets)
        }
    }

    private val root = LinearLayout(context)
    private val modeToggle: HarpButton
    private val editButton: HarpButton
    private val deckContainer: DeckPullContainer
    private val card = LinearLayout(context)
    private val cardTitle = AppCompatTextView(context)
    private val cardTime = AppCompatTextView(context)
    private val cardText = AppCompatTextView(context)
    private val hint = AppCompatTextView(context)
    private val useButton: HarpButton
    private val currentLabel = AppCompatTextView(context)
    private val scrubber = ReplyHistoryScrubberView(context)
    private val deckFooter = LinearLayout(context)
    private val listView = RecyclerView(context)
    private val listFooter = LinearLayout(context)
    private val selectAllButton: HarpButton
    private val deleteSelectedButton: HarpButton
    private val rowsAdapter = RowsAdapter()
    /**
     * Rebuilt by render from the list snapshot. Its indexes line up with the deck's focusedIndex,
     * the scrubber items and each row's entryIndex.
     */
    private var metas: List<HistoryMetaInfo> = emptyList()
    /**
     * Downward pull in pixels, never below 0; the card moves by 0.6 of it, and resetCard zeroes
     * it.
     */
    private var pullY = 0f

    init {
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(context.colorOf(Tokens.Color.bgPrimary))
        // The same side inset is used for the deck card's margins, the list padding and the list
        // footer.
        val pad = context.dpCell(Tokens.HistoryDeck.listSideInset)

        // Header: close, title, list/deck toggle and edit.
        val header = FrameLayout(context).apply { setPadding(context.dpCell(8f), 0, context.dpCell(8f), 0) }
        header.addView(
            HarpBarButton.make(context, icon = Icon.Close, contentDescription = L10n.commonClose(context)) { dismiss() }
                .apply { id = R.id.chat_cells_history_close },
            FrameLayout.LayoutParams(WRAP, WRAP, Gravity.START or Gravity.CENTER_VERTICAL),
        )
        header.addView(AppCompatTextView(context).apply {
            text = L10n.messageHistory(context)
            applyHarpType(Tokens.Font.headline)
            setTextColor(context.colorOf(Tokens.Color.textPrimary))
        }, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        val trailing = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // The same button enters and leaves edit mode, depending on the edit state when it is
        // tapped.
        editButton = HarpBarButton.make(context, title = L10n.messageEdit(context)) {
            if (edit.state.isEditing) edit.send(ReplyHistoryEditMachine.Event.Exit)
            else edit.send(ReplyHistoryEditMachine.Event.Enter)
        }.apply { id = R.id.chat_cells_history_edit }
        modeToggle = HarpBarButton.make(context, icon = Icon.HistoryList, contentDescription = L10n.messageHistoryListView(context)) {
            deck.send(ReplyHistoryDeckMachine.Event.ToggleMode)
        }.apply { id = R.id.chat_cells_history_mode_toggle }
        trailing.addView(editButton)
        trailing.addView(modeToggle)
        header.addView(trailing, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END or Gravity.CENTER_VERTICAL))
        root.addView(header, LinearLayout.LayoutParams(MATCH, context.dpCell(52f)))

        // Deck: the focused card, pulled down to apply it.
        card.orientation = LinearLayout.VERTICAL
        val cardPad = context.dpCell(Tokens.HistoryDeck.cardPadding)
        card.setPadding(cardPad, cardPad, cardPad, cardPad)
        cardTitle.applyHarpType(Tokens.Font.headline)
        cardTitle.setTextColor(context.colorOf(Tokens.Color.textPrimary))
        cardTime.applyHarpType(Tokens.Font.caption)
        cardTime.setTextColor(context.colorOf(Tokens.Color.textSecondary))
        cardText.applyHarpType(Tokens.Font.body)
        cardText.setTextColor(context.colorOf(Tokens.Color.textPrimary))
        card.addView(cardTitle)
        card.addView(cardTime, LinearLayout.LayoutParams(WRAP, WRAP).apply { bottomMargin = context.dpCell(8f) })
        // Weight 1 gives the scroll view whatever height the card has left, so a long version
        // scrolls inside the card.
        card.addView(ScrollView(context).apply { addView(cardText) }, LinearLayout.LayoutParams(MATCH, 0, 1f))
        val glass = GlassSurfaceView(context, Tokens.HistoryDeck.cardRadius).apply {
            contentView.addView(card, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        // A pull can start only in deck mode with a focused entry. Release velocity is divided by
        // density to get dp per second, and the release also reports whether the focused version
        // can be applied.
        deckContainer = DeckPullContainer(
            context,
            canBeginPull = { _, _ -> deck.state is ReplyHistoryDeckMachine.State.Deck && focusedEntry() != null },
            isPullActive = { gesture.state is ReplyHistoryCardGestureMachine.State.Pulling },
            onDrag = { dy -> drag(dy) },
            onRelease = { velocity ->
                gesture.send(ReplyHistoryCardGestureMachine.Event.Release(
                    (velocity / context.resources.displayMetrics.density).toDouble(), canApply(),
                ))
            },
            onCancel = { gesture.send(ReplyHistoryCardGestureMachine.Event.Cancel) },
        ).apply { id = R.id.chat_cells_history_deck }
        deckContainer.addView(glass, FrameLayout.LayoutParams(MATCH, MATCH).apply {
            setMargins(pad, context.dpCell(8f), pad, context.dpCell(8f))
        })
        // The deck and the list both take weight 1; showMode keeps one of them GONE at any time,
        // so neither has to share the leftover height.
        root.addView(deckContainer, LinearLayout.LayoutParams(MATCH, 0, 1f))

        deckFooter.orientation = LinearLayout.VERTICAL
        deckFooter.gravity = Gravity.CENTER_HORIZONTAL
        hint.id = R.id.chat_cells_history_gesture_hint
        hint.applyHarpType(Tokens.Font.caption)
        hint.setTextColor(context.colorOf(Tokens.Color.textTertiary))
        deckFooter.addView(hint)
        // Same guard and path as a committed pull: select ignores a version that is already
        // current or not allowed.
        useButton = HarpButton.make(context, title = L10n.messageHistoryUseVersion(context), kind = HarpButtonKind.Prominent) {
            focusedEntry()?.let { select(it) }
        }.apply { id = R.id.chat_cells_history_use }
        deckFooter.addView(useButton, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = context.dpCell(6f) })
        currentLabel.id = R.id.chat_cells_history_current
        currentLabel.text = L10n.messageHistoryCurrentVersion(context)
        currentLabel.applyHarpType(Tokens.Font.callout)
        currentLabel.setTextColor(context.colorOf(Tokens.Color.textSecondary))
        deckFooter.addView(currentLabel, LinearLayout.LayoutParams(WRAP, context.dpCell(44f)).apply { topMargin = context.dpCell(6f) })
        currentLabel.gravity = Gravity.CENTER
        scrubber.id = R.id.chat_cells_history_scrubber
        // The scrubber only reports indexes; the deck store decides the focus, which then comes
        // back through the deck observer.
        scrubber.onTapIndex = { deck.send(ReplyHistoryDeckMachine.Event.JumpTo(it)) }
        scrubber.onBeginScrub = { deck.send(ReplyHistoryDeckMachine.Event.BeginScrub(it)) }
        scrubber.onScrub = { deck.send(ReplyHistoryDeckMachine.Event.Scrub(it)) }
        scrubber.onEndScrub = { deck.send(ReplyHistoryDeckMachine.Event.EndScrub) }
        deckFooter.addView(scrubber, LinearLayout.LayoutParams(WRAP, context.dpCell(Tokens.HistoryDeck.scrubberHeight)).apply {
            topMargin = context.dpCell(8f)
            bottomMargin = context.dpCell(16f)
        })
        root.addView(deckFooter, LinearLayout.LayoutParams(MATCH, WRAP))

        // List: one row per version; edit mode checks rows for deletion.
        listView.id = R.id.chat_cells_history_list
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = rowsAdapter
        listView.setPadding(pad, 0, pad, 0)
        listView.clipToPadding = false
        root.addView(listView, LinearLayout.LayoutParams(MATCH, 0, 1f))
        listFooter.orientation = LinearLayout.HORIZONTAL
        listFooter.gravity = Gravity.CENTER_VERTICAL
        listFooter.setPadding(pad, context.dpCell(8f), pad, context.dpCell(16f))
        selectAllButton = HarpButton.make(context, title = L10n.messageHistorySelectAll(context), kind = HarpButtonKind.Plain) {
            // Passes the deletable selections as they stand at the moment of the tap, for the edit
            // machine to select or clear.
            edit.send(ReplyHistoryEditMachine.Event.ToggleSelectAll(ReplyHistoryListMachine.deletableSelections(list.state)))
        }.apply { id = R.id.chat_cells_history_select_all }
        // Created with an empty title; showMode sets the title with the checked count on every
        // pass.
        deleteSelectedButton = HarpButton.make(context, title = "", kind = HarpButtonKind.Destructive) {
            edit.send(ReplyHistoryEditMachine.Event.RequestDeleteSelected)
        }.apply { id = R.id.chat_cells_history_delete_selected }
        listFooter.addView(selectAllButton)
        // A zero-width spacer with weight 1 pushes the delete button to the far end.
        listFooter.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        listFooter.addView(deleteSelectedButton)
        root.addView(listFooter, LinearLayout.LayoutParams(MATCH, WRAP))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(root)
        window?.setBackgroundDrawable(ColorDrawable(context.colorOf(Tokens.Color.bgPrimary)))
        window?.setLayout(MATCH, MATCH)
        // Registered before Open is sent, so the Loaded state triggers render.
        list.observe { render() }
        edit.observe { render() }
        // Runs on every deck change. The scrubber animates to the new focus, and the card is
        // refilled without animation.
        deck.observe { state ->
            scrubber.setFocusedIndex(state.focusedIndex, animated = true)
            scrubber.setScrubbing(state.isScrubbing)
            showCard(state.focusedIndex, animated = false)
            renderDeckFooter()
        }
        // Every way of closing, including the dismiss calls inside runList, sends Close to the
        // list machine.
        setOnDismissListener { list.send(ReplyHistoryListMachine.Event.Close) }
        list.send(ReplyHistoryListMachine.Event.Open)
    }

    // ---- Machines' effects ----------------------------------------------------------------------

    private fun runList(effect: ReplyHistoryListMachine.Effect, send: (ReplyHistoryListMachine.Event) -> Unit) {
        when (effect) {
            is ReplyHistoryListMachine.Effect.Load -> {
                val snapshot = snapshot(effect.messageID)
                if (snapshot == null || snapshot.entries.isEmpty()) {
                    send(ReplyHistoryListMachine.Event.LoadFailed(L10n.commonError(context)))
                } else {
                    send(ReplyHistoryListMachine.Event.Loaded(snapshot, session.canSelectReplyVersion(effect.messageID)))
                }
            }
            is ReplyHistoryListMachine.Effect.Select -> scope.launch {
                // Runs in the caller's scope. The isShowing check skips dismiss if the dialog was
                // already closed while the call was running.
                session.selectReplyHistory(effect.selection.messageID, effect.selection.revisionID)
                // The chosen version is now the reply on screen; the browser closes.
                if (isShowing) dismiss()
            }
            ReplyHistoryListMachine.Effect.Dismiss -> if (isShowing) dismiss()
        }
    }

    /**
     * Returns null when the message is not in the session tree; otherwise the snapshot covers the
     * node together with every child of its parent, the node included.
     */
    private fun snapshot(id: String): ReplyHistoryListMachine.Snapshot? {
        val node = session.tree.get(id) ?: return null
        return ReplyHistoryListMachine.snapshotFor(node, session.tree.children(node.parentID))
    }

    /**
     * Silently ignores versions the list machine forbids and the version that is already current.
     */
    private fun select(meta: HistoryMetaInfo) {
        if (!ReplyHistoryListMachine.canSelect(meta.entry, list.state)) return
        if (meta.selected) return
        list.send(ReplyHistoryListMachine.Event.Selected(meta.entry.selection))
    }

    /**
     * A count of 1 picks the singular text. Cancelling with back or outside also sends
     * CancelDelete, so the edit machine gets an answer on every path out of the alert.
     */
    private fun confirmDelete(count: Int) {
        AlertDialog.Builder(context)
            .setMessage(
                if (count == 1) L10n.messageHistoryDeleteOneConfirm(context)
                else L10n.messageHistoryDeleteManyConfirm(context, count),
            )
            .setPositiveButton(L10n.commonDelete(context)) { _, _ -> edit.send(ReplyHistoryEditMachine.Event.ConfirmDelete) }
            .setNegativeButton(L10n.commonCancel(context)) { _, _ -> edit.send(ReplyHistoryEditMachine.Event.CancelDelete) }
            .setOnCancelListener { edit.send(ReplyHistoryEditMachine.Event.CancelDelete) }
            .show()
    }

    /**
     * If the session returns null, an error toast is shown and neither store changes. Otherwise
     * Refreshed goes first, and EntriesChanged then reads list.state to get the deletable
     * selections.
     */
    private fun delete(targets: Set<ReplyHistoryListMachine.Selection>) {
        scope.launch {
            val snapshot = session.deleteReplyHistory(messageID, targets)
            if (snapshot == null) {
                ToastPresenter.show(L10n.commonError(context), ToastStyle.ATTENTION)
                return@launch
            }
            list.send(ReplyHistoryListMachine.Event.Refreshed(snapshot))
            edit.send(ReplyHistoryEditMachine.Event.EntriesChanged(ReplyHistoryListMachine.deletableSelections(list.state)))
        }
    }

    /**
     * True only when a version is focused, it is not the current one and the list machine allows
     * choosing it; the deck footer and the gesture events both use it.
     */
    private fun canApply(): Boolean {
        val meta = focusedEntry() ?: return false
        return !meta.selected && ReplyHistoryListMachine.canSelect(meta.entry, list.state)
    }

    /**
     * Example: from 0, a dy of -20 stays at 0. A further dy of 50 gives pullY 50 and a translation
     * of 30 px, and at density 2.0 the gesture sees 25.0 dp.
     */
    private fun drag(dy: Float) {
        pullY = (pullY + dy).coerceAtLeast(0f)
        card.translationY = pullY * 0.6f
        gesture.send(ReplyHistoryCardGestureMachine.Event.Drag(
            (pullY / context.resources.displayMetrics.density).toDouble(), canApply(),
        ))
        renderDeckFooter()
    }

    /**
     * Animates back over 180 ms; the footer is redrawn because the hint may have been showing the
     * armed text.
     */
    private fun resetCard() {
        pullY = 0f
        card.animate().translationY(0f).setDuration(180).start()
        renderDeckFooter()
    }

    // ---- Rendering ------------------------------------------------------------------------------

    private fun focusedEntry(): HistoryMetaInfo? = metas.getOrNull(deck.state.focusedIndex)

    private fun render() {
        // Returns without changing anything while the list state holds no snapshot.
        val snapshot = ReplyHistoryListMachine.snapshot(list.state) ?: return
        val entries = snapshot.entries
        // Medium date and short time in the default locale.
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        // Example: the entry at index 0 gets the original title and badge, and the one at index 2
        // gets version 3 and the badge "3". Empty excerpts fall back to the no-text label.
        metas = entries.mapIndexed { index, entry ->
            HistoryMetaInfo(
                entry = entry,
                title = if (index == 0) L10n.messageHistoryOriginal(context) else L10n.messageHistoryVersion(context, index + 1),
                shortBadge = if (index == 0) L10n.messageHistoryOriginalShort(context) else "${index + 1}",
                timestamp = format.format(Date.from(entry.revision.createdAt)),
                excerpt = plainExcerptFromMarkdown(entry.revision.text).ifEmpty { L10n.messageHistoryNoText(context) },
                selected = entry.selection == snapshot.selected,
                selectable = ReplyHistoryListMachine.canSelect(entry, list.state),
            )
        }
        // A change in count means new or deleted versions; the deck learns the new count before
        // any jump.
        if (deck.state.count != metas.size) {
            // The browser opens on the version now shown (or the newest one).
            val opening = deck.state.count == 0
            deck.send(ReplyHistoryDeckMachine.Event.SyncCount(metas.size))
            // The version marked current, or the last one if none is marked. Example: four entries
            // with the current one at index 1 gives 1, and with none current it gives 3.
            val current = metas.indexOfFirst { it.selected }.takeIf { it >= 0 } ?: metas.lastIndex
            // The jump happens only on the first load, so later refreshes keep whatever focus the
            // deck machine picks. The range check excludes lastIndex -1 when metas is empty.
            if (opening && current != deck.state.focusedIndex && current in metas.indices) {
                deck.send(ReplyHistoryDeckMachine.Event.JumpTo(current))
            }
        }
        // Reconfigured on every render, because titles, badges and the current mark can change
        // after a select or a delete.
        scrubber.configure(
            metas.map { ReplyHistoryScrubberView.Item(it.shortBadge, it.title, it.selected) },
            deck.state.focusedIndex,
        )
        showCard(deck.state.focusedIndex, animated = false)
        showMode()
        rowsAdapter.submit(rowModels())
    }

    /**
     * Joins each version with the edit state: whether edit mode is on, whether the list machine
     * lets it be deleted, and whether it is checked for deletion.
     */
    private fun rowModels(): List<MiniRowUiModel> {
        val editing = edit.state.isEditing
        val checked = edit.state.selected
        return metas.mapIndexed { index, meta ->
            MiniRowUiModel(
                entryIndex = index,
                selection = meta.entry.selection,
                title = meta.title,
                timestamp = meta.timestamp,
                excerpt = meta.excerpt,
                selected = meta.selected,
                selectable = meta.selectable,
                isEditing = editing,
                deletable = ReplyHistoryListMachine.isDeletable(meta.entry, list.state),
                isCheckedForDelete = meta.entry.selection in checked,
            )
        }
    }

    /**
     * Ignores an index with no version. When animated, the card fades in from minAlpha over 180
     * ms.
     */
    private fun showCard(index: Int, animated: Boolean) {
        val meta = metas.getOrNull(index) ?: return
        cardTitle.text = if (meta.selected) "${meta.title} · ${L10n.messageHistoryCurrent(context)}" else meta.title
        cardTime.text = meta.timestamp
        cardText.text = meta.entry.revision.text.ifEmpty { L10n.messageHistoryNoText(context) }
        if (animated) {
            card.alpha = Tokens.HistoryDeck.minAlpha
            card.animate().alpha(1f).setDuration(180).start()
        }
        renderDeckFooter()
    }

    /**
     * The Use button needs a focused version that is not current and can be applied. The hint text
     * prefers the current notice, then the armed release text, then the pull prompt. INVISIBLE
     * keeps the hint's height, so the footer does not jump.
     */
    private fun renderDeckFooter() {
        val meta = focusedEntry()
        val current = meta?.selected == true
        useButton.visibility = if (!current && meta != null && canApply()) View.VISIBLE else View.GONE
        currentLabel.visibility = if (current) View.VISIBLE else View.GONE
        hint.text = when {
            current -> L10n.messageHistoryAlreadyCurrent(context)
            (gesture.state as? ReplyHistoryCardGestureMachine.State.Pulling)?.armed == true -> L10n.messageHistoryReleaseToUse(context)
            else -> L10n.messageHistoryPullToUse(context)
        }
        hint.visibility = if (canApply() || current) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Called on every render and on every mode effect, so it also refreshes the edit controls and
     * the list rows.
     */
    private fun showMode() {
        val isList = deck.state.isList
        deckContainer.visibility = if (isList) View.GONE else View.VISIBLE
        deckFooter.visibility = if (isList) View.GONE else View.VISIBLE
        listView.visibility = if (isList) View.VISIBLE else View.GONE
        val editing = edit.state.isEditing
        listFooter.visibility = if (isList && editing) View.VISIBLE else View.GONE
        HarpBarButton.update(
            modeToggle,
            icon = if (isList) Icon.HistoryDeck else Icon.HistoryList,
            contentDescription = if (isList) L10n.messageHistoryCardView(context) else L10n.messageHistoryListView(context),
        )
        val deletable = ReplyHistoryListMachine.deletableSelections(list.state)
        // Edit is offered only in list mode and only while at least one version is deletable.
        editButton.visibility = if (isList && deletable.isNotEmpty()) View.VISIBLE else View.GONE
        HarpBarButton.update(editButton, title = if (editing) L10n.commonDone(context) else L10n.messageEdit(context))
        // The id changes with the mode, so the button can be told apart as Done while editing.
        editButton.id = if (editing) R.id.chat_cells_history_done_edit else R.id.chat_cells_history_edit
        val checked = edit.state.selected
        selectAllButton.render(HarpButtonSpec(
            kind = HarpButtonKind.Plain,
            title = if (deletable.isNotEmpty() && checked.containsAll(deletable)) L10n.messageHistoryDeselectAll(context)
            else L10n.messageHistorySelectAll(context),
        ))
        deleteSelectedButton.render(HarpButtonSpec(
            kind = HarpButtonKind.Destructive,
            title = L10n.messageHistoryDeleteSelected(context, checked.size),
        ))
        // Disabled while nothing is checked, even if the title shows 0.
        deleteSelectedButton.isEnabled = checked.isNotEmpty()
        rowsAdapter.submit(rowModels())
    }

    private inner class RowsAdapter : RecyclerView.Adapter<RowsAdapter.Holder>() {
        private var rows: List<MiniRowUiModel> = emptyList()

        /**
         * Model equality skips a rebind when nothing changed. Any change redraws every row,
         * because no per-item diff is computed.
         */
        fun submit(next: List<MiniRowUiModel>) {
            if (next == rows) return
            rows = next
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = rows.size

        /**
         * Every holder builds its own row views in its init block.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(LinearLayout(parent.context))

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(rows[position])

        inner class Holder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
            private val title = AppCompatTextView(row.context)
            private val time = AppCompatTextView(row.context)
            private val excerpt = AppCompatTextView(row.context)
            private val mark = AppCompatImageView(row.context)
            private val trash: HarpButton

            init {
                val ctx = row.context
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.layoutParams = RecyclerView.LayoutParams(MATCH, WRAP).apply {
                    bottomMargin = ctx.dpCell(Tokens.HistoryDeck.listItemSpacing)
                }
                row.setPadding(ctx.dpCell(12f), ctx.dpCell(10f), ctx.dpCell(12f), ctx.dpCell(10f))
                val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                title.applyHarpType(Tokens.Font.headline)
                title.setTextColor(ctx.colorOf(Tokens.Color.textPrimary))
                time.applyHarpType(Tokens.Font.caption)
                time.setTextColor(ctx.colorOf(Tokens.Color.textSecondary))
                excerpt.applyHarpType(Tokens.Font.footnote)
                excerpt.setTextColor(ctx.colorOf(Tokens.Color.textSecondary))
                excerpt.maxLines = 3
                texts.addView(title)
                texts.addView(time)
                texts.addView(excerpt)
                mark.setImageResource(Icon.Checkmark.drawable)
                row.addView(mark, LinearLayout.LayoutParams(ctx.dpCell(20f), ctx.dpCell(20f)).apply { marginEnd = ctx.dpCell(10f) })
                row.addView(texts, LinearLayout.LayoutParams(0, WRAP, 1f))
                trash = HarpBarButton.make(ctx, icon = Icon.Trash, contentDescription = L10n.messageHistoryDeleteOne(ctx))
                row.addView(trash)
            }

            fun bind(model: MiniRowUiModel) {
                val ctx = row.context
                title.text = if (model.selected) "${model.title} · ${L10n.messageHistoryCurrent(ctx)}" else model.title
                time.text = model.timestamp
                excerpt.text = model.excerpt
                row.setBackgroundColor(ctx.colorOf(if (model.selected) Tokens.Color.bgMuted else Tokens.Color.bgSecondary))
                // In edit mode the check mark acts as a checkbox that is faded when unchecked.
                // Outside edit mode it marks only the current version.
                mark.visibility = if (model.isEditing || model.selected) View.VISIBLE else View.INVISIBLE
                mark.alpha = if (model.isEditing && !model.isCheckedForDelete) 0.25f else 1f
                trash.visibility = if (model.isEditing && model.deletable) View.VISIBLE else View.GONE
                // Both listeners are set again on each bind, so they capture the model now bound
                // to the row.
                trash.setOnClickListener { edit.send(ReplyHistoryEditMachine.Event.RequestDeleteSingle(model.selection)) }
                // Dimmed only when the version is not selectable, not current and edit mode is
                // off.
                row.alpha = if (model.selectable || model.selected || model.isEditing) 1f else 0.5f
                row.setOnClickListener {
                    when {
                        // In edit mode a tap checks or unchecks a deletable row and does nothing
                        // on the others. Otherwise it sends Expand with that entry's index to the
                        // deck.
                        model.isEditing -> if (model.deletable) edit.send(ReplyHistoryEditMachine.Event.Toggle(model.selection))
                        else -> deck.send(ReplyHistoryDeckMachine.Event.Expand(model.entryIndex))
                    }
                }
            }
        }
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}

/**
 * A data class, so list equality in RowsAdapter.submit compares every field.
 */
private data class MiniRowUiModel(
    val entryIndex: Int,
    val selection: ReplyHistoryListMachine.Selection,
    val title: String,
    val timestamp: String,
    val excerpt: String,
    val selected: Boolean,
    val selectable: Boolean,
    val isEditing: Boolean,
    val deletable: Boolean,
    val isCheckedForDelete: Boolean,
)

/**
 * Joins the non-blank lines of markdown with single spaces, after stripping leading markers and
 * inline emphasis and code delimiters. For example, "- **Bold** `x`" becomes "Bold x".
 */
internal fun plainExcerptFromMarkdown(markdown: String, limit: Int = 240): String {
    /**
     * Sets the builder's starting capacity only; it does not cap the output length.
     */
    val output = StringBuilder(minOf(markdown.length, limit))

    for (original in markdown.lineSequence()) {
        // skip blank lines and code fence markers
        val line = original.trim()
        // Only the fence line itself is skipped; code lines between fences are kept as plain text.
        if (line.isEmpty() || line.startsWith("```")) continue

        // remove common line markers without attempting to be a full parser
        var text = line
        // Repeated, so "## > Title" becomes "Title"; only one bullet marker is removed afterwards.
        while (text.startsWith("#") || text.startsWith(">")) {
            text = text.drop(1).trim()
        }
        if (text.startsWith("- ") || text.startsWith("* ")) {
            text = text.drop(2).trim()
        }

        // strip inline emphasis and code delimiters
        text = text.replace("**", "")
            .replace("__", "")
            .replace("`", "")
        // Drops a line that held nothing but markers, such as "#" or "**".
        if (text.isEmpty()) continue

        if (output.isNotEmpty()) output.append(' ')
        output.append(text)

        // The limit is checked only after a whole line has been added. Example: 230 characters
        // followed by a 50-character line gives 281.
        if (output.length >= limit) break
    }

    return output.toString()
}
