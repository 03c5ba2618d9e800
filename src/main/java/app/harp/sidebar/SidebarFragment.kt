/*
 * Builds the sidebar's view tree in code and drives it from four state-machine stores. The sidebar
 * store holds conversations, projects and search text. The selection store holds multi-select
 * mode. The singleMove store reuses the selection machine for a one-row move started from a row
 * menu. The projectActions store handles editing or deleting one project. Gestures and engine list
 * updates become events sent to these stores; the stores' effects run against ChatEngine, dialogs
 * and the fragment manager. Observers of sidebar and selection call render. Selection, single-move
 * and project-action states survive recreation through the saved-instance bundle, and
 * onViewCreated reopens any picker or delete dialog they imply.
 */
package app.harp.sidebar

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.harp.android.R
import app.harp.harpApplication
import app.harp.designsystem.BlurEdge
import app.harp.designsystem.Haptics
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.ProgressiveBlurView
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import app.harp.domain.Conversation
import app.harp.domain.Project
import app.harp.domain.domainJson
import app.harp.engine.ChatEngine
import app.harp.enginecore.ProjectDetailMachine
import app.harp.enginecore.SidebarItem
import app.harp.enginecore.SidebarMachine
import app.harp.enginecore.SidebarSearchHit
import app.harp.enginecore.SidebarSelectionMachine
import app.harp.projects.ProjectEditorFragment
import app.harp.projects.ProjectPickerDialog
import app.harp.settings.grouped.HarpAlertDialog
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sidebar listing conversations and projects, with search, multi-selection
 * (pin / move / delete) and per-row menus for conversations and projects.
 */
class SidebarFragment : Fragment() {

    /**
     * Taken from the application in onCreate, before any store exists, because every effect
     * handler below calls into it.
     */
    internal lateinit var engine: ChatEngine
    /**
     * Not saved across recreation; it starts from its default state and fills once the engine list
     * observer sends ConversationsChanged.
     */
    private lateinit var sidebar: Store<SidebarMachine.State, SidebarMachine.Event, SidebarMachine.Effect>
    private lateinit var selection: Store<SidebarSelectionMachine.State, SidebarSelectionMachine.Event, SidebarSelectionMachine.Effect>
    /**
     * A second instance of the selection machine, so a move started from a single row's menu never
     * changes the visible selection mode. Only selection is observed by render. Its ChooseProject
     * effect routes the editor result under RESULT_SINGLE_MOVE_PROJECT instead of
     * RESULT_MOVE_PROJECT.
     */
    private lateinit var singleMove: Store<SidebarSelectionMachine.State, SidebarSelectionMachine.Event, SidebarSelectionMachine.Effect>
    /**
     * A var because sendProjectAction replaces the whole store each time a project menu entry is
     * used.
     */
    private lateinit var projectActions: Store<ProjectDetailMachine.State, ProjectDetailMachine.Event, ProjectDetailMachine.Effect>
    private lateinit var searchInput: AppCompatEditText
    private lateinit var clearSearchButton: HarpButton
    private lateinit var selectButton: HarpButton
    /**
     * Kept so onDestroyView can cancel each observation.
     */
    private var sidebarToken: ObservationToken? = null
    private var selectionToken: ObservationToken? = null
    private var listToken: ObservationToken? = null

    private lateinit var browseTop: LinearLayout
    private lateinit var selectHeader: FrameLayout
    private lateinit var listView: RecyclerView
    private lateinit var bottomDivider: View
    private lateinit var browseBottom: LinearLayout
    private lateinit var actionBar: FrameLayout

    private lateinit var selectionTitle: TextView
    private lateinit var closeSelection: HarpButton
    private lateinit var pinAction: HarpButton
    private lateinit var moveAction: HarpButton
    private lateinit var deleteAction: HarpButton
    private lateinit var importButton: HarpButton
    private lateinit var settingsButton: HarpButton

    /**
     * Buttons paired with their colours and fonts, reapplied on configuration change and on every
     * attach; emptied in onDestroyView so no view is held after it.
     */
    private var contentStyles = emptyList<ContentStyle>()
    private lateinit var adapter: SidebarAdapter
    /**
     * Held so that opening another picker or delete dialog dismisses the old one, and so
     * onDestroyView can dismiss whatever is still showing.
     */
    private var projectPicker: ProjectPickerDialog? = null
    private var projectDeleteDialog: HarpAlertDialog? = null
    /**
     * The pending debounced search; each new Search effect cancels it, so only the latest query
     * reaches the engine.
     */
    private var searchJob: Job? = null

    /** Invoked with the id of the conversation the user opened. */
    var onSelect: ((String) -> Unit)? = null
    /**
     * Host callbacks, each invoked null-safely, so an unset callback makes the matching action a
     * no-op.
     */
    var onNewChat: (() -> Unit)? = null
    var onImported: ((String) -> Unit)? = null
    var onDeleted: ((String) -> Unit)? = null
    var onOpenProject: ((String) -> Unit)? = null
    var onNewChatInProject: ((String) -> Unit)? = null
    var onOpenSettings: (() -> Unit)? = null
    var onOpenImport: (() -> Unit)? = null

    /**
     * Runs before the view exists, so only stores and result listeners are set up here. Selection,
     * single-move and project-action states are read back from savedInstanceState; when there is
     * no bundle they start as Browsing, Browsing and Closed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = requireContext().harpApplication.engine
        // Search is the only sidebar effect, handled by runSidebarEffect.
        sidebar = Store(SidebarMachine.State(), SidebarMachine) { effect, send ->
            runSidebarEffect(effect, send)
        }
        // Uses the default editor result key, RESULT_MOVE_PROJECT.
        selection = Store(readSelection(savedInstanceState, KEY_SELECTION), SidebarSelectionMachine) { effect, send ->
            runSelectionEffect(effect, send)
        }
        singleMove = Store(readSelection(savedInstanceState, KEY_SINGLE_MOVE), SidebarSelectionMachine) { effect, send ->
            runSelectionEffect(effect, send, RESULT_SINGLE_MOVE_PROJECT)
        }
        // Seeded from the bundle so a delete confirmation in progress can be shown again by
        // restoreProjectDialogs.
        projectActions = projectActionStore(readProjectAction(savedInstanceState))
        // Registered with this fragment as lifecycle owner, so editor results arrive only while
        // the fragment is at least started, and the listeners are removed when it is destroyed.
        bindProjectEditorResults()
    }

    /**
     * The whole tree is built in code; building it also assigns the lateinit view fields and the
     * adapter used in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = buildContent(requireContext())

    /**
     * Order matters: the adapter callbacks and swipe helper need the views from buildContent. The
     * observers come after the adapter is attached, so the first render has somewhere to submit.
     * Dialogs are restored last, once state is flowing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must follow buildContent, because it refers to the buttons created there.
        bindContentStyles()
        adapter.onActivate = { item -> activate(item) }
        adapter.onLongPress = { id, anchor -> showConversationMenu(id, anchor) }
        adapter.onProjectLongPress = { id, anchor -> showProjectMenu(id, anchor) }
        listView.adapter = adapter
        // Swiping a row to delete is allowed only while browsingSelection is null, that is,
        // outside selection mode. A completed swipe asks for confirmation rather than deleting at
        // once.
        SidebarSwipeDelete(
            requireContext(),
            adapter,
            { browsingSelection() == null },
            { id -> confirmDelete(id) },
        ).also { ItemTouchHelper(it).attachToRecyclerView(listView) }
        // Any vertical scroll hides the keyboard; purely horizontal movement (dy == 0) leaves it
        // open.
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy != 0) {
                    hideKeyboard()
                }
            }
        })

        // Both observers just repaint; render reads the latest state of both stores, whichever one
        // changed.
        sidebarToken = sidebar.observe { render() }
        selectionToken = selection.observe { render() }
        // Each engine list change fans out in turn. The sidebar gets the conversations together
        // with projects and per-project counts fetched at the same moment. Both selection stores
        // get the set of conversation ids that still exist. The open project action is then
        // re-read from the engine.
        listToken = engine.observeList { list ->
            sidebar.send(
                SidebarMachine.Event.ConversationsChanged(
                    list,
                    engine.allProjects(),
                    engine.conversationCountsByProject(),
                )
            )
            selection.send(SidebarSelectionMachine.Event.ConversationsChanged(list.map { it.id }.toSet()))
            singleMove.send(SidebarSelectionMachine.Event.ConversationsChanged(list.map { it.id }.toSet()))
            refreshProjectAction()
        }
        // Reopens the project picker or the delete confirmation that the restored store states
        // describe.
        restoreProjectDialogs()
    }

    /**
     * The sidebar store is not saved. Both selection stores are saved under separate key prefixes,
     * and the project action is saved only when it is open.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveSelection(outState, KEY_SELECTION, selection.state)
        saveSelection(outState, KEY_SINGLE_MOVE, singleMove.state)
        val state = projectActions.state
        // A Closed state writes no project keys, which readProjectAction maps back to Closed.
        val project = when (state) {
            is ProjectDetailMachine.State.Browsing -> state.project
            is ProjectDetailMachine.State.ConfirmingDelete -> state.project
            ProjectDetailMachine.State.Closed -> return
        }
        // The project is stored as JSON via domainJson; the state kind is stored separately as a
        // short tag.
        outState.putString(KEY_PROJECT_ACTION, domainJson.encodeToString(Project.serializer(), project))
        outState.putString(
            KEY_PROJECT_ACTION_STATE,
            if (state is ProjectDetailMachine.State.ConfirmingDelete) STATE_CONFIRMING else STATE_BROWSING,
        )
    }

    /**
     * Tears down everything that references the view or its context. Observations and the search
     * job are cancelled so no render or search result arrives after the views are gone. Dialogs
     * are dismissed. Adapter callbacks are cleared and the adapter detached so they no longer
     * capture this fragment. The stores themselves outlive the view.
     */
    override fun onDestroyView() {
        sidebarToken?.cancel()
        selectionToken?.cancel()
        listToken?.cancel()
        sidebarToken = null
        selectionToken = null
        listToken = null
        searchJob?.cancel()
        searchJob = null
        contentStyles = emptyList()
        projectPicker?.dismiss()
        projectDeleteDialog?.dismiss()
        projectPicker = null
        projectDeleteDialog = null
        adapter.onActivate = null
        adapter.onLongPress = null
        adapter.onProjectLongPress = null
        listView.adapter = null
        super.onDestroyView()
    }

    /**
     * Reapplies every stored content style, because colours are resolved against the context and
     * can differ under the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshContentStyles()
    }

    /**
     * Lets the host mark the active conversation without triggering onSelect, unlike a tap in
     * activate.
     */
    fun setSelectedConversation(conversationID: String?) {
        sidebar.send(SidebarMachine.Event.Selected(conversationID))
    }

    /**
     * Asked by outside touch handling whether a swipe may start at (x, y), given in the list's own
     * coordinates. Returns false when no child is under the point, when the row is not a
     * conversation, or while selecting.
     */
    internal fun canSwipeDeleteAt(x: Float, y: Float): Boolean {
        val child = listView.findChildViewUnder(x, y) ?: return false
        val item = adapter.itemAt(listView.getChildAdapterPosition(child))
        return item is SidebarItem.ConversationRow && browsingSelection() == null
    }

    /**
     * Null while browsing; a set, possibly empty, while in selection mode. Every "are we
     * selecting" check in this class is a null test on this.
     */
    private fun browsingSelection(): Set<String>? =
        SidebarSelectionMachine.selection(selection.state)

    // MARK: - render

    private fun render() {
        // Repaints from the two observed stores; it is idempotent, so calling it for either
        // store's change is enough.
        val ui = sidebar.state
        val selected = SidebarSelectionMachine.selection(selection.state)
        val selecting = selected != null
        val ctx = requireContext()

        // INVISIBLE rather than GONE keeps each view's size. The select header is constrained onto
        // the browse top and the action bar onto the browse bottom, and the list hangs below the
        // header, so nothing shifts when the mode toggles.
        browseTop.visibility = if (selecting) View.INVISIBLE else View.VISIBLE
        browseBottom.visibility = if (selecting) View.INVISIBLE else View.VISIBLE
        bottomDivider.visibility = if (selecting) View.INVISIBLE else View.VISIBLE
        selectHeader.visibility = if (selecting) View.VISIBLE else View.INVISIBLE
        actionBar.visibility = if (selecting) View.VISIBLE else View.INVISIBLE

        // Outside selection mode the count is 0; the header is invisible then anyway.
        selectionTitle.text = L10n.sidebarSelectedCount(ctx, selected?.size ?: 0)
        val sel = selected.orEmpty()
        // Offer Unpin only when every selected conversation is pinned.
        val allPinned = sel.isNotEmpty() && sel.all { id ->
            ui.conversations.firstOrNull { it.id == id }?.pinned == true
        }
        // With selection {a, b} where only a is pinned, allPinned is false and the button reads
        // Pin; an empty selection also reads Pin. The content style is reapplied right after the
        // title change so the new title gets the body font and primary colour.
        pinAction.setTitle(if (allPinned) L10n.sidebarUnpin(ctx) else L10n.sidebarPin(ctx))
        pinAction.applyContentStyle(Tokens.Color.textPrimary, titleStyle = Tokens.Font.body)
        // All three actions are disabled while nothing is selected, so their events are only sent
        // with a non-empty selection.
        pinAction.isEnabled = sel.isNotEmpty()
        moveAction.isEnabled = sel.isNotEmpty()
        deleteAction.isEnabled = sel.isNotEmpty()

        // Keep the field in sync with the machine's search text.
        if (searchInput.text.toString() != ui.searchText) {
            // Writing the text fires the TextWatcher, which sends QueryChanged back to the
            // machine. Because text is written only when it differs, that echo carries the
            // machine's own text and cannot loop. The cursor is then moved to the end.
            searchInput.setText(ui.searchText)
            searchInput.setSelection(ui.searchText.length)
        }
        // The clear button appears only while there is search text.
        clearSearchButton.visibility = if (ui.searchText.isEmpty()) View.INVISIBLE else View.VISIBLE

        // The adapter gets the full state plus the selection, which is null when browsing, and
        // decides the rows and check marks from them.
        adapter.submit(ui, selected)
    }

    /**
     * Search effects are debounced here rather than in the machine; the machine only learns of the
     * result through SearchCompleted or SearchFailed.
     */
    private fun runSidebarEffect(effect: SidebarMachine.Effect, send: (SidebarMachine.Event) -> Unit) {
        when (effect) {
            is SidebarMachine.Effect.Search -> {
                // Cancelling the previous job restarts the delay. Keystrokes at 0, 100 and 250 ms
                // cause only the last query to run, at about 430 ms.
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    // Debounce typing before querying the engine.
                    delay(180L)
                    val query = effect.query
                    // A null result from engine.search becomes SearchFailed; otherwise each hit is
                    // copied into a SidebarSearchHit. Both events carry the query they were run
                    // for, so the machine can tell them apart from a later query.
                    send(engine.search(query)?.map {
                        SidebarSearchHit(it.conversationID, it.messageID, it.snippet)
                    }?.let { SidebarMachine.Event.SearchCompleted(query, it) }
                        ?: SidebarMachine.Event.SearchFailed(query))
                }
            }
        }
    }

    /**
     * editorResultKey says which store should receive the result if the user creates a new project
     * from the picker: selection by default, singleMove when called from its own store.
     */
    private fun runSelectionEffect(
        effect: SidebarSelectionMachine.Effect,
        send: (SidebarSelectionMachine.Event) -> Unit,
        editorResultKey: String = RESULT_MOVE_PROJECT,
    ) {
        when (effect) {
            is SidebarSelectionMachine.Effect.SetPinned -> lifecycleScope.launch {
                setSelectionPinned(effect)
            }
            is SidebarSelectionMachine.Effect.AskDeleteConfirmation -> {
                // Confirm and cancel are fed back into the same store that asked, so the machine
                // leaves its confirmation state either way.
                val context = requireContext()
                SidebarDialogs.confirmDelete(
                    context,
                    L10n.sidebarDeleteSelectedConfirm(context, effect.count),
                    { send(SidebarSelectionMachine.Event.DeleteConfirmed) },
                    { send(SidebarSelectionMachine.Event.DeleteCancelled) },
                )
            }
            // Deletes run one after another inside one coroutine, and the host hears about each id
            // right after its own deletion.
            is SidebarSelectionMachine.Effect.Delete -> lifecycleScope.launch { deleteSelection(effect) }
            // Opens the project picker, routing choices back through send.
            SidebarSelectionMachine.Effect.ChooseProject -> chooseProject(send, editorResultKey)
            is SidebarSelectionMachine.Effect.Move -> {
                // Called directly on the main thread, followed by a success haptic; the updated
                // list arrives through the engine observer.
                engine.moveConversations(effect.ids, effect.projectID)
                Haptics.success(requireView())
            }
        }
    }

    /**
     * Project rows open the project. The NewProject row opens an empty editor whose result opens
     * the new project. Conversation and search-hit rows both resolve to a conversation id. Section
     * headers and the search-failed row do nothing.
     */
    private fun activate(item: SidebarItem) {
        val conversationID = when (item) {
            is SidebarItem.ProjectRow -> {
                Haptics.selection(requireView())
                onOpenProject?.invoke(item.id)
                return
            }
            SidebarItem.NewProject -> {
                presentProjectEditor(null, RESULT_NEW_PROJECT)
                return
            }
            is SidebarItem.ConversationRow -> item.id
            is SidebarItem.SearchHitRow -> item.conversationID
            is SidebarItem.Section, SidebarItem.SearchFailed -> return
        }
        Haptics.selection(requireView())
        // In selection mode a tap toggles membership; otherwise it marks the row selected and
        // tells the host to open it.
        if (browsingSelection() != null) {
            selection.send(SidebarSelectionMachine.Event.Toggle(conversationID))
        } else {
            sidebar.send(SidebarMachine.Event.Selected(conversationID))
            onSelect?.invoke(conversationID)
        }
    }

    /**
     * Clears the search first, so selection starts over the plain conversation list rather than
     * search hits.
     */
    private fun enterSelection() {
        sidebar.send(SidebarMachine.Event.ClearSearch)
        hideKeyboard()
        selection.send(SidebarSelectionMachine.Event.Enter)
    }

    private fun showConversationMenu(conversationID: String, anchor: View) {
        // Returns without a menu if the conversation has left the state between long press and
        // this call.
        val conv = sidebar.state.conversations.firstOrNull { it.id == conversationID } ?: return
        val ctx = requireContext()
        SidebarRowMenu(
            ctx,
            listOf(
                SidebarRowMenu.Entry(L10n.sidebarRename(ctx), Icon.Pencil) {
                    renameConversation(conv)
                },
                SidebarRowMenu.Entry(
                    if (conv.pinned) L10n.sidebarUnpin(ctx) else L10n.sidebarPin(ctx),
                    Icon.Pin,
                ) {
                    // Flips the pinned flag captured when the menu was built.
                    lifecycleScope.launch { togglePinnedConversation(conversationID, conv) }
                },
                SidebarRowMenu.Entry(L10n.projectMoveTo(ctx), Icon.FolderMove) {
                    // Drives the separate singleMove store through Enter, Toggle and MoveTapped in
                    // turn, so a one-row move goes through the same project-choosing effects as a
                    // multi-select move. Because render does not observe singleMove, the sidebar
                    // never switches into selection mode for it.
                    singleMove.send(SidebarSelectionMachine.Event.Enter)
                    singleMove.send(SidebarSelectionMachine.Event.Toggle(conversationID))
                    singleMove.send(SidebarSelectionMachine.Event.MoveTapped)
                },
                SidebarRowMenu.Entry(L10n.sidebarDelete(ctx), Icon.Trash, true) {
                    confirmDelete(conversationID)
                },
            ),
        ).show(anchor)
    }

    /**
     * The new title is saved in the lifecycle scope; the list refresh arrives through the engine
     * observer.
     */
    private fun renameConversation(conversation: Conversation) {
        SidebarDialogs.rename(requireContext(), conversation.title) { title ->
            lifecycleScope.launch { renameConversation(conversation, title) }
        }
    }

    /**
     * Used by the row menu and by swipe-to-delete. There is no cancel callback, so cancelling
     * simply leaves the conversation in place.
     */
    private fun confirmDelete(conversationID: String) {
        val context = requireContext()
        SidebarDialogs.confirmDelete(
            context,
            L10n.sidebarDeleteConfirm(context),
            {
                lifecycleScope.launch { deleteConversation(conversationID) }
            },
        )
    }

    private fun hideKeyboard() {
        // Uses the search field's window token, then clears its focus so the field does not keep
        // the caret.
        val imm = requireContext().getSystemService(InputMethodManager::class.java)
        imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
        searchInput.clearFocus()
    }

    // MARK: - construction

    private fun buildContent(context: Context): View {
        // The root carries the window insets itself, so the children need no inset handling.
        val root = ConstraintLayout(context).apply {
            id = R.id.sidebar_root
            setBackgroundColor(Tokens.Color.bgPrimary.resolve(context))
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                // The bottom padding is the larger of the navigation bar and the keyboard. With a
                // 48 px bar and a 300 px keyboard it is 300, lifting the bottom row above the
                // keyboard. The insets are returned unconsumed, so children still receive them.
                v.setPadding(
                    0,
                    systemInsets.top,
                    0,
                    maxOf(systemInsets.bottom, imeInsets.bottom),
                )
                insets
            }
        }

        // Each builder also assigns the matching lateinit fields; buildList also creates the
        // adapter.
        browseTop = buildBrowseTop(context)
        selectHeader = buildSelectionHeader(context)
        listView = buildList(context)
        bottomDivider = View(context).apply {
            id = R.id.sidebar_bottom_divider
            setBackgroundColor(Tokens.Color.separatorList.resolve(context))
        }
        browseBottom = buildBrowseBottom(context)
        actionBar = buildActionBar(context)

        // The order of addView sets drawing order. The action bar is added after the browse bottom
        // so it draws over it, and the blurs come last so they draw over the list.
        root.addView(browseTop)
        root.addView(selectHeader)
        root.addView(listView)
        root.addView(bottomDivider)
        root.addView(browseBottom)
        root.addView(actionBar)

        // Edge fades over the top and bottom of the list.
        val topBlur = ProgressiveBlurView(context, BlurEdge.Top).apply {
            id = R.id.sidebar_top_blur
            bind(listView)
        }
        val bottomBlur = ProgressiveBlurView(context, BlurEdge.Bottom).apply {
            id = R.id.sidebar_bottom_blur
            bind(listView)
        }
        root.addView(topBlur)
        root.addView(bottomBlur)

        // Must run after every view is added, because it looks the blur views up by id in root.
        constrain(root)
        return root
    }

    private fun constrain(root: ConstraintLayout) {
        val ctx = requireContext()
        // Converted from dp through sidebarDp, which returns whole pixels.
        val bigPad = ctx.sidebarDp(16f)
        val smallPad = ctx.sidebarDp(8f)

        // browse top (search + select)
        browseTop.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topMargin = smallPad
            marginStart = bigPad
            marginEnd = smallPad
        }

        // select header (44dp)
        selectHeader.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ctx.sidebarDp(44f),
        ).apply {
            // Shares its top with the browse row, so the header takes the same slot and the two
            // are swapped only by visibility.
            topToTop = R.id.sidebar_browse_top
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }

        // list
        listView.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
        ).apply {
            topToBottom = R.id.sidebar_select_header
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToTop = R.id.sidebar_bottom_divider
        }

        bottomDivider.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            maxOf(1, ctx.sidebarDp(0.5f)),
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToTop = R.id.sidebar_browse_bottom
            bottomMargin = smallPad
            marginStart = bigPad
            marginEnd = bigPad
        }

        // browse bottom (import + settings)
        browseBottom.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            bottomMargin = smallPad
            marginStart = bigPad
            marginEnd = bigPad
        }

        // action bar (pin/move/delete)
        actionBar.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ctx.sidebarDp(52f),
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = R.id.sidebar_browse_bottom
        }

        // blurs pinned to the list's top and bottom edges
        val topBlurV = root.findViewById<View>(R.id.sidebar_top_blur)
        // Both blurs are 16 dp strips tied to the list's edges, not to the screen.
        topBlurV.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ctx.sidebarDp(16f),
        ).apply {
            topToTop = R.id.sidebar_list
            startToStart = R.id.sidebar_list
            endToEnd = R.id.sidebar_list
        }
        val bottomBlurV = root.findViewById<View>(R.id.sidebar_bottom_blur)
        bottomBlurV.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ctx.sidebarDp(16f),
        ).apply {
            bottomToBottom = R.id.sidebar_list
            startToStart = R.id.sidebar_list
            endToEnd = R.id.sidebar_list
        }
    }

    /**
     * The search field takes all remaining width by weight, leaving the 34 dp select button at the
     * end.
     */
    private fun buildBrowseTop(context: Context): LinearLayout = LinearLayout(context).apply {
        id = R.id.sidebar_browse_top
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(buildSearchField(context))
        selectButton = HarpButton.make(
            context, null, Icon.SelectMode, HarpButtonKind.Plain, 15f,
        ) { enterSelection() }.apply {
            id = R.id.sidebar_select
            contentDescription = L10n.sidebarSelect(context)
        }
        addView(
            selectButton,
            LinearLayout.LayoutParams(
                context.sidebarDp(34f),
                context.sidebarDp(34f),
            ).apply { marginStart = context.sidebarDp(8f) },
        )
    }

    private fun buildSearchField(context: Context): View = LinearLayout(context).apply {
        id = R.id.sidebar_search_field
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            // A radius of 19 dp is half the field's 38 dp height, giving fully rounded ends.
            cornerRadius = context.sidebarDpF(19f)
            setColor(Tokens.Color.bgMuted.resolve(context))
        }
        setPadding(
            context.sidebarDp(12f),
            0,
            context.sidebarDp(4f),
            0,
        )
        // Taps on the pill around the text (icon, padding) also focus the input and show the
        // keyboard.
        setOnClickListener {
            searchInput.requestFocus()
            val imm = context.getSystemService(InputMethodManager::class.java)
            imm.showSoftInput(searchInput, 0)
        }

        addView(
            AppCompatImageView(context).apply {
                setImageResource(Icon.Search.drawable)
                imageTintList = ColorStateList.valueOf(Tokens.Color.iconMuted.resolve(context))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(
                context.sidebarDp(17f),
                context.sidebarDp(17f),
            ).apply { marginEnd = context.sidebarDp(8f) },
        )
        searchInput = AppCompatEditText(context).apply {
            id = R.id.sidebar_search
            hint = L10n.sidebarSearch(context)
            setHintTextColor(Tokens.Color.textTertiary.resolve(context))
            setTextColor(Tokens.Color.textPrimary.resolve(context))
            applyHarpType(Tokens.Font.callout)
            background = null
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
            isSingleLine = true
            // Suggestions are turned off for plain search text.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // The search key only hides the keyboard; searching already follows every text change.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard()
                    true
                } else {
                    false
                }
            }
            // Every edit sends QueryChanged, including the programmatic setText from render and
            // from the clear button.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    sidebar.send(SidebarMachine.Event.QueryChanged(s?.toString().orEmpty()))
                }
            })
        }
        addView(searchInput, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f,
        ))
        clearSearchButton = HarpButton.make(
            context, null, Icon.Close, HarpButtonKind.Plain, 15f,
        ) { searchInput.setText("") }.apply {
            id = R.id.sidebar_search_clear
            contentDescription = context.getString(R.string.sidebar_clear_search)
        }
        addView(
            clearSearchButton,
            LinearLayout.LayoutParams(
                context.sidebarDp(34f),
                LinearLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // Width 0 with weight 1 inside the browse row fills whatever the select button leaves.
        layoutParams = LinearLayout.LayoutParams(
            0,
            context.sidebarDp(38f),
            1f,
        )
    }

    private fun buildSelectionHeader(context: Context): FrameLayout = FrameLayout(context).apply {
        id = R.id.sidebar_select_header
        selectionTitle = TextView(context).apply {
            id = R.id.sidebar_selection_title
            applyHarpType(Tokens.Font.headline)
            setTextColor(Tokens.Color.textPrimary.resolve(context))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            ViewCompat.setAccessibilityHeading(this, true)
        }
        addView(
            selectionTitle,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.CENTER_VERTICAL,
            ).apply {
                marginStart = context.sidebarDp(22f)
                // The 74 dp end margin keeps the title clear of the 44 dp close button and its 22
                // dp margin (66 dp), with 8 dp to spare.
                marginEnd = context.sidebarDp(74f)
            },
        )
        closeSelection = HarpButton.make(
            context, null, Icon.Close, HarpButtonKind.Standard, 17f,
        ) { selection.send(SidebarSelectionMachine.Event.Exit) }.apply {
            id = R.id.sidebar_selection_close
            contentDescription = L10n.sidebarExitSelection(context)
        }
        addView(
            closeSelection,
            FrameLayout.LayoutParams(
                context.sidebarDp(44f),
                context.sidebarDp(44f),
                Gravity.END or Gravity.CENTER_VERTICAL,
            ).apply { marginEnd = context.sidebarDp(22f) },
        )
    }

    private fun buildList(context: Context): RecyclerView {
        // Created here because onViewCreated wires callbacks on it right after the view is built.
        adapter = SidebarAdapter(context)
        return RecyclerView(context).apply {
            id = R.id.sidebar_list
            layoutManager = LinearLayoutManager(context)
            // Row changes are not animated.
            itemAnimator = null
            setBackgroundColor(Color.TRANSPARENT)
            clipToPadding = false
        }
    }

    private fun buildBrowseBottom(context: Context): LinearLayout = LinearLayout(context).apply {
        id = R.id.sidebar_browse_bottom
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        importButton = HarpButton.make(
            context, L10n.sidebarImport(context), Icon.ImportIcon, HarpButtonKind.Plain, 15f,
        ) { onOpenImport?.invoke() }.apply {
            id = R.id.sidebar_import
            contentDescription = L10n.sidebarImport(context)
        }
        addView(
            importButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // A zero-size spacer with weight 1 pushes the settings button to the far end.
        addView(View(context), LinearLayout.LayoutParams(
            0, 0, 1f,
        ))
        settingsButton = HarpButton.make(
            context, null, Icon.Settings, HarpButtonKind.Standard, 15f,
        ) { onOpenSettings?.invoke() }.apply {
            id = R.id.sidebar_settings
            contentDescription = L10n.sidebarSettings(context)
        }
        addView(
            settingsButton,
            LinearLayout.LayoutParams(
                context.sidebarDp(36f),
                context.sidebarDp(36f),
            ),
        )
    }

    private fun buildActionBar(context: Context): FrameLayout = FrameLayout(context).apply {
        id = R.id.sidebar_action_bar
        // Opaque, in the same colour as the root, so it fully hides whatever sits under it.
        setBackgroundColor(Tokens.Color.bgPrimary.resolve(context))
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        pinAction = HarpButton.make(
            context, L10n.sidebarPin(context), Icon.Pin, HarpButtonKind.Plain, 17f,
        ) {
            // Passes the ids of every pinned conversation in the sidebar state, not just the
            // selected ones, alongside the selection the machine already holds.
            val ids = sidebar.state.conversations.filter { it.pinned }.map { it.id }.toSet()
            selection.send(SidebarSelectionMachine.Event.PinTapped(ids))
        }.apply { id = R.id.sidebar_pin_action }
        moveAction = HarpButton.make(
            context, L10n.sidebarMove(context), Icon.FolderMove, HarpButtonKind.Plain, 17f,
        ) { selection.send(SidebarSelectionMachine.Event.MoveTapped) }.apply {
            id = R.id.sidebar_move_action
            contentDescription = L10n.sidebarMove(context)
        }
        deleteAction = HarpButton.make(
            context, L10n.sidebarDelete(context), Icon.Trash, HarpButtonKind.Plain, 17f,
        ) { selection.send(SidebarSelectionMachine.Event.DeleteTapped) }.apply {
            id = R.id.sidebar_delete_action
            contentDescription = L10n.sidebarDelete(context)
        }
        // Dividers are 26 dp tall and at least 1 px wide; the three buttons split the remaining
        // width equally by weight.
        val dividerH = context.sidebarDp(26f)
        val dividerW = maxOf(1, context.sidebarDp(1f))
        row.addView(
            pinAction,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
        )
        addDivider(row, context, dividerW, dividerH)
        row.addView(
            moveAction,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
        )
        addDivider(row, context, dividerW, dividerH)
        row.addView(
            deleteAction,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
        )
        val horizontalPad = context.sidebarDp(22f)
        addView(
            row,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ).apply {
                marginStart = horizontalPad
                marginEnd = horizontalPad
            },
        )
    }

    /**
     * Appends one separator of the given pixel size to the row.
     */
    private fun addDivider(row: LinearLayout, context: Context, w: Int, h: Int) {
        row.addView(
            View(context).apply {
                setBackgroundColor(Tokens.Color.separatorList.resolve(context))
            },
            LinearLayout.LayoutParams(w, h),
        )
    }

    // MARK: - project action wiring

    private fun chooseProject(
        send: (SidebarSelectionMachine.Event) -> Unit,
        editorResultKey: String,
    ) {
        // Only one picker is ever open. Each callback clears the field before acting. Choosing a
        // project sends ProjectChosen. Creating a new one opens the editor under editorResultKey,
        // so its result reaches the store that asked. Dismissing sends MoveCancelled.
        projectPicker?.dismiss()
        projectPicker = ProjectPickerDialog(
            requireContext(),
            sidebar.state.projects,
            { id ->
                projectPicker = null
                send(SidebarSelectionMachine.Event.ProjectChosen(id))
            },
            {
                projectPicker = null
                presentProjectEditor(null, editorResultKey)
            },
            {
                projectPicker = null
                send(SidebarSelectionMachine.Event.MoveCancelled)
            },
        ).also { it.show() }
    }

    private fun showProjectMenu(projectID: String, anchor: View) {
        // Returns without a menu if the project is no longer in the sidebar state.
        val project = sidebar.state.projects.firstOrNull { it.id == projectID } ?: return
        val ctx = requireContext()
        SidebarRowMenu(
            ctx,
            listOf(
                SidebarRowMenu.Entry(L10n.projectEdit(ctx), Icon.Pencil) {
                    sendProjectAction(project, ProjectDetailMachine.Event.EditTapped)
                },
                SidebarRowMenu.Entry(L10n.projectDelete(ctx), Icon.Trash, true) {
                    sendProjectAction(project, ProjectDetailMachine.Event.DeleteTapped)
                },
            ),
        ).show(anchor)
    }

    private fun sendProjectAction(project: Project, event: ProjectDetailMachine.Event) {
        // Each menu action gets a fresh store seeded as Browsing(project), so the event always
        // acts on the project that was long-pressed; the previous store is discarded.
        projectActions = projectActionStore(ProjectDetailMachine.State.Browsing(project))
        projectActions.send(event)
    }

    /**
     * Effects are handled by kind. Edit opens the editor under RESULT_EDIT_PROJECT. ConfirmDelete
     * shows the alert. NewChat and SelectConversation go to the host. Dismiss needs no action.
     */
    private fun projectActionStore(
        initial: ProjectDetailMachine.State,
    ): Store<ProjectDetailMachine.State, ProjectDetailMachine.Event, ProjectDetailMachine.Effect> =
        Store(initial, ProjectDetailMachine) { effect, send ->
            when (effect) {
                is ProjectDetailMachine.Effect.Edit -> presentProjectEditor(effect.project, RESULT_EDIT_PROJECT)
                is ProjectDetailMachine.Effect.ConfirmDelete -> showProjectDeleteConfirmation(effect.project, send)
                is ProjectDetailMachine.Effect.Delete -> {
                    // The dialog field is cleared before the project is deleted.
                    projectDeleteDialog = null
                    engine.deleteProject(effect.id)
                }
                is ProjectDetailMachine.Effect.NewChat -> onNewChatInProject?.invoke(effect.id)
                is ProjectDetailMachine.Effect.SelectConversation -> onSelect?.invoke(effect.id)
                ProjectDetailMachine.Effect.Dismiss -> Unit
            }
        }

    private fun showProjectDeleteConfirmation(
        project: Project,
        send: (ProjectDetailMachine.Event) -> Unit,
    ) {
        // Replaces any delete alert already open. Confirm, cancel and a back/outside cancel are
        // all reported to the same store through send.
        projectDeleteDialog?.dismiss()
        val context = requireContext()
        projectDeleteDialog = HarpAlertDialog(
            context,
            L10n.projectDeleteConfirm(context, project.name),
            L10n.projectDeleteKeepsChats(context),
            L10n.projectDelete(context),
            L10n.commonCancel(context),
            true,
            { send(ProjectDetailMachine.Event.DeleteConfirmed) },
            { send(ProjectDetailMachine.Event.DeleteCancelled) },
        ).also {
            it.setOnCancelListener { send(ProjectDetailMachine.Event.DeleteCancelled) }
            it.show()
        }
    }

    private fun presentProjectEditor(project: Project? = null, resultKey: String) {
        val fm = requireActivity().supportFragmentManager
        // Does nothing if an editor with this tag is already present, so a double tap cannot stack
        // two editors.
        if (fm.findFragmentByTag(TAG_PROJECT_EDITOR) != null) return
        // Adds the editor over the activity's root container with a back-stack entry, so back
        // closes it.
        fm.beginTransaction()
            .setReorderingAllowed(true)
            .add(R.id.root_container, ProjectEditorFragment.newInstance(project, resultKey), TAG_PROJECT_EDITOR)
            .addToBackStack(TAG_PROJECT_EDITOR)
            .commit()
    }

    private fun bindProjectEditorResults() {
        // Listens on the activity's fragment manager, where the editor reports its result under
        // the key it was given. New and edit results ignore Cancelled. Move results route Saved
        // and Cancelled to the store that opened the editor.
        val fm = requireActivity().supportFragmentManager
        fm.setFragmentResultListener(RESULT_NEW_PROJECT, this) { _, bundle ->
            val result = ProjectEditorFragment.readResult(bundle)
            if (result is ProjectEditorFragment.Result.Saved) {
                onOpenProject?.invoke(result.project.id)
            }
        }
        fm.setFragmentResultListener(RESULT_EDIT_PROJECT, this) { _, bundle ->
            val result = ProjectEditorFragment.readResult(bundle)
            if (result is ProjectEditorFragment.Result.Saved) {
                projectActions.send(ProjectDetailMachine.Event.ProjectChanged(result.project))
            }
        }
        fm.setFragmentResultListener(RESULT_MOVE_PROJECT, this) { _, bundle ->
            when (val result = ProjectEditorFragment.readResult(bundle)) {
                is ProjectEditorFragment.Result.Saved ->
                    selection.send(SidebarSelectionMachine.Event.ProjectChosen(result.project.id))
                ProjectEditorFragment.Result.Cancelled ->
                    selection.send(SidebarSelectionMachine.Event.MoveCancelled)
            }
        }
        fm.setFragmentResultListener(RESULT_SINGLE_MOVE_PROJECT, this) { _, bundle ->
            when (val result = ProjectEditorFragment.readResult(bundle)) {
                is ProjectEditorFragment.Result.Saved ->
                    singleMove.send(SidebarSelectionMachine.Event.ProjectChosen(result.project.id))
                ProjectEditorFragment.Result.Cancelled ->
                    singleMove.send(SidebarSelectionMachine.Event.MoveCancelled)
            }
        }
    }

    private fun refreshProjectAction() {
        // Runs after each list change: the open project is re-read from the engine and sent as
        // ProjectChanged, or as ProjectRemoved if it no longer exists; a Closed state needs
        // nothing.
        val current = when (val state = projectActions.state) {
            is ProjectDetailMachine.State.Browsing -> state.project
            is ProjectDetailMachine.State.ConfirmingDelete -> state.project
            ProjectDetailMachine.State.Closed -> return
        }
        val latest = engine.project(current.id)
        projectActions.send(
            latest?.let { ProjectDetailMachine.Event.ProjectChanged(it) }
                ?: ProjectDetailMachine.Event.ProjectRemoved
        )
    }

    private fun restoreProjectDialogs() {
        val fm = requireActivity().supportFragmentManager
        // The picker is reopened only when no editor is showing, since an open editor will deliver
        // its own result. selection takes precedence; singleMove is checked only when selection is
        // not choosing.
        if (fm.findFragmentByTag(TAG_PROJECT_EDITOR) == null) {
            when (selection.state) {
                is SidebarSelectionMachine.State.ChoosingProject ->
                    chooseProject(selection::send, RESULT_MOVE_PROJECT)
                else -> if (singleMove.state is SidebarSelectionMachine.State.ChoosingProject) {
                    chooseProject(singleMove::send, RESULT_SINGLE_MOVE_PROJECT)
                }
            }
        }
        // A multi-select delete confirmation that was open before recreation is shown again.
        val selectionState = selection.state
        if (selectionState is SidebarSelectionMachine.State.ConfirmingDelete) {
            runSelectionEffect(SidebarSelectionMachine.Effect.AskDeleteConfirmation(selectionState.ids.size), selection::send)
        }
        // A delete confirmation that was open before recreation is shown again.
        val state = projectActions.state
        if (state is ProjectDetailMachine.State.ConfirmingDelete) {
            showProjectDeleteConfirmation(state.project, projectActions::send)
        }
    }

    /**
     * Reads "<key>.kind" and "<key>.ids". With kind "selecting" and ids [a, b], the result is
     * Selecting({a, b}). A missing bundle, missing kind or unknown kind gives Browsing; missing
     * ids give an empty set.
     */
    private fun readSelection(savedInstanceState: Bundle?, key: String): SidebarSelectionMachine.State {
        if (savedInstanceState == null) return SidebarSelectionMachine.State.Browsing
        val kind = savedInstanceState.getString("$key.kind") ?: return SidebarSelectionMachine.State.Browsing
        val ids = savedInstanceState.getStringArray("$key.ids")?.toSet().orEmpty()
        return when (kind) {
            SELECTION_SELECTING -> SidebarSelectionMachine.State.Selecting(ids)
            SELECTION_CONFIRMING -> SidebarSelectionMachine.State.ConfirmingDelete(ids)
            SELECTION_CHOOSING -> SidebarSelectionMachine.State.ChoosingProject(ids)
            else -> SidebarSelectionMachine.State.Browsing
        }
    }

    /**
     * Browsing writes nothing, which readSelection maps back to Browsing; the other states write a
     * kind tag plus their ids.
     */
    private fun saveSelection(outState: Bundle, key: String, state: SidebarSelectionMachine.State) {
        when (state) {
            SidebarSelectionMachine.State.Browsing -> Unit
            is SidebarSelectionMachine.State.Selecting -> {
                outState.putString("$key.kind", SELECTION_SELECTING)
                outState.putStringArray("$key.ids", state.ids.toTypedArray())
            }
            is SidebarSelectionMachine.State.ConfirmingDelete -> {
                outState.putString("$key.kind", SELECTION_CONFIRMING)
                outState.putStringArray("$key.ids", state.ids.toTypedArray())
            }
            is SidebarSelectionMachine.State.ChoosingProject -> {
                outState.putString("$key.kind", SELECTION_CHOOSING)
                outState.putStringArray("$key.ids", state.ids.toTypedArray())
            }
        }
    }

    /**
     * No stored project gives Closed. The confirming tag gives ConfirmingDelete; any other or
     * missing tag gives Browsing.
     */
    private fun readProjectAction(savedInstanceState: Bundle?): ProjectDetailMachine.State {
        if (savedInstanceState == null) return ProjectDetailMachine.State.Closed
        val json = savedInstanceState.getString(KEY_PROJECT_ACTION) ?: return ProjectDetailMachine.State.Closed
        val project = domainJson.decodeFromString(Project.serializer(), json)
        return if (savedInstanceState.getString(KEY_PROJECT_ACTION_STATE) == STATE_CONFIRMING) {
            ProjectDetailMachine.State.ConfirmingDelete(project)
        } else {
            ProjectDetailMachine.State.Browsing(project)
        }
    }

    private fun bindContentStyles() {
        // The import button is the only one with a separate icon colour and an explicit padding
        // pair (0 to 8); the action buttons use the body font for their titles.
        contentStyles = listOf(
            ContentStyle(selectButton, Tokens.Color.iconMuted),
            ContentStyle(clearSearchButton, Tokens.Color.iconMuted),
            ContentStyle(
                importButton,
                Tokens.Color.textPrimary,
                Tokens.Color.iconMuted,
                Tokens.Font.listRow,
                0f to 8f,
            ),
            ContentStyle(settingsButton, Tokens.Color.textSecondary),
            ContentStyle(closeSelection, Tokens.Color.controlForeground),
            ContentStyle(pinAction, Tokens.Color.textPrimary, titleStyle = Tokens.Font.body),
            ContentStyle(moveAction, Tokens.Color.textPrimary, titleStyle = Tokens.Font.body),
            ContentStyle(deleteAction, Tokens.Color.statusDanger, titleStyle = Tokens.Font.body),
        )
        refreshContentStyles()
        // One listener per button reapplies its style each time it attaches to a window. Buttons
        // are rebuilt with each view, so listeners do not pile up on the same button.
        for (style in contentStyles) {
            // Re-apply the style whenever the button gets attached.
            style.button.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    style.button.applyContentStyle(style.text, style.icon, style.titleStyle, style.horizontalPadding)
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
    }

    /**
     * Applies every stored style in place; it does nothing when the list is empty.
     */
    private fun refreshContentStyles() {
        for (style in contentStyles) {
            style.button.applyContentStyle(style.text, style.icon, style.titleStyle, style.horizontalPadding)
        }
    }

    /**
     * One button's styling: text colour, icon colour (defaulting to the text colour), an optional
     * font and an optional horizontal padding pair.
     */
    private data class ContentStyle(
        val button: HarpButton,
        val text: Tokens.SemanticColor,
        val icon: Tokens.SemanticColor = text,
        val titleStyle: Tokens.TypeStyle? = null,
        val horizontalPadding: Pair<Float, Float>? = null,
    )

    /**
     * SELECTION_CONFIRMING and STATE_CONFIRMING hold the same text but are stored under different
     * bundle keys, so they never collide.
     */
    private companion object {
        const val KEY_PROJECT_ACTION = "sidebar.project_action"
        const val KEY_PROJECT_ACTION_STATE = "sidebar.project_action_state"
        const val KEY_SELECTION = "sidebar.selection"
        const val KEY_SINGLE_MOVE = "sidebar.single_move"
        const val RESULT_EDIT_PROJECT = "sidebar.project.edit"
        const val RESULT_MOVE_PROJECT = "sidebar.project.move"
        const val RESULT_NEW_PROJECT = "sidebar.project.new"
        const val RESULT_SINGLE_MOVE_PROJECT = "sidebar.project.single_move"
        const val SELECTION_CHOOSING = "choosing"
        const val SELECTION_CONFIRMING = "confirming"
        const val SELECTION_SELECTING = "selecting"
        const val STATE_BROWSING = "browsing"
        const val STATE_CONFIRMING = "confirming"
        const val TAG_PROJECT_EDITOR = "sidebar.project.editor"
    }
}

/**
 * Applies the sidebar row's content colours, optional title style and
 * optional horizontal padding to this button in place.
 *
 * Icons are tinted with [iconColor] (and get an end margin when the second
 * child is visible); text children get [textColor], and the second child
 * additionally gets [titleStyle] when given.
 *
 * [horizontalPadding] is `start to end` in dp; the vertical padding is kept.
 */
fun HarpButton.applyContentStyle(
    textColor: Tokens.SemanticColor,
    iconColor: Tokens.SemanticColor = textColor,
    titleStyle: Tokens.TypeStyle? = null,
    horizontalPadding: Pair<Float, Float>? = null,
) {
    val resolvedTextColor = textColor.resolve(context)
    val resolvedIconColor = iconColor.resolve(context)
    val iconTint = ColorStateList.valueOf(resolvedIconColor)
    // Only a visible second child counts, so a gone or invisible one leaves the icon without the
    // end margin.
    val hasTextSymbol = childCount > 1 && getChildAt(1).visibility == View.VISIBLE

    for (index in 0 until childCount) {
        when (val child = getChildAt(index)) {
            is ImageView -> {
                child.imageTintList = iconTint

                if (hasTextSymbol) {
                    // Assumes the button lays out its children in a LinearLayout; other params
                    // types throw ClassCastException here.
                    val params = child.layoutParams as LinearLayout.LayoutParams
                    params.marginEnd = context.sidebarDp(8f)
                    // Assigning the params back requests a new layout, which editing the margin
                    // alone does not.
                    child.layoutParams = params
                }
            }

            is TextView -> {
                child.setTextColor(resolvedTextColor)

                // Only the child at index 1 gets the title style, and only when it is a TextView.
                if (index == 1 && titleStyle != null) {
                    child.applyHarpType(titleStyle)
                }
            }
        }
    }

    // Values are dp, converted to pixels here.
    horizontalPadding?.let { (start, end) ->
        setPadding(
            context.sidebarDp(start),
            paddingTop,
            context.sidebarDp(end),
            paddingBottom,
        )
    }
}
