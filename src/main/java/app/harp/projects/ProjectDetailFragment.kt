/*
 * Shows one project's detail sheet, built in code and driven by a ProjectDetailMachine store.
 * Taps, back presses and dialog buttons become events sent to the store, and the effects the
 * machine returns are carried out by run: opening the editor, asking to confirm a delete,
 * deleting, dismissing and calling the host callbacks. render redraws the title, the instructions
 * preview and the project's conversation rows from the current state and the engine's
 * conversations. The state and its project are saved as a string tag plus JSON and decoded again
 * in onCreate. Observations start in onViewCreated and stop in onDestroyView.
 */
package app.harp.projects

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.core.view.setPadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.harp.android.R
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.Haptics
import app.harp.designsystem.HarpBarButton
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.resolve
import app.harp.domain.Conversation
import app.harp.domain.Project
import app.harp.domain.domainJson
import app.harp.engine.ChatEngine
import app.harp.statekit.ObservationToken
import app.harp.enginecore.ProjectDetailMachine
import app.harp.enginecore.ProjectDetailMachine.Effect
import app.harp.enginecore.ProjectDetailMachine.Event
import app.harp.enginecore.ProjectDetailMachine.State
import app.harp.harpApplication
import app.harp.settings.grouped.HarpAlertDialog
import app.harp.sidebar.SidebarDialogs
import app.harp.sidebar.SidebarRowMenu
import app.harp.statekit.Store
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Project overview sheet: the project's instructions, an actions menu,
 * a new-chat action and the project's conversations.
 */
class ProjectDetailFragment : Fragment() {
    /**
     * Called with a conversation id from a SelectConversation effect, after the sheet has been
     * popped; nothing happens while it is null.
     */
    var onSelectConversation: ((String) -> Unit)? = null
    /**
     * Called with the id carried by a NewChat effect, after the sheet has been popped.
     */
    var onNewChatInProject: ((String) -> Unit)? = null
    /**
     * Called with a conversation's id after engine.delete returns inside the conversation menu's
     * delete coroutine.
     */
    var onDeleted: ((String) -> Unit)? = null

    /**
     * Assigned from the application in onCreate, before any view, observation or menu action uses
     * it.
     */
    lateinit var engine: ChatEngine

    /**
     * Created in onCreate so that every later lifecycle method and listener can use it; each
     * effect it emits goes to run together with its send function.
     */
    private lateinit var store: Store<State, Event, Effect>
    /**
     * This and the view fields below are assigned in onCreateView or buildInstructions, and render
     * reads them, so render must only run once the view exists.
     */
    private lateinit var sheet: ProjectSheetView
    private lateinit var actionsButton: HarpButton
    private lateinit var instructionsCard: GlassSurfaceView
    private lateinit var instructionsPreview: TextView
    private lateinit var newChatButton: HarpButton
    private lateinit var conversationCount: TextView
    private lateinit var conversations: LinearLayout
    /**
     * The store's token; listObservation is the engine list's.
     */
    private var observation: ObservationToken? = null
    /**
     * Engine list subscription; it is only opened when the restored state is not Closed.
     */
    private var listObservation: ObservationToken? = null
    /**
     * Taken from the decoded project in onCreate and fixed afterwards; used to fetch fresh copies,
     * to filter conversations and to build editorResultKey.
     */
    private lateinit var projectID: String
    /**
     * The delete confirmation currently on screen, kept so that render's Closed branch and
     * onDestroyView can dismiss it.
     */
    private var deleteDialog: HarpAlertDialog? = null

    /** Fragment result key for this project's editor, unique per project. */
    private val editorResultKey: String get() = "$TAG_EDITOR.$projectID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = requireContext().harpApplication.engine
        // A saved copy wins over the arguments, so a recreated sheet shows the last known project,
        // including edits, not the one it was opened with; without saved state the argument from
        // newInstance must exist or the !! throws.
        val projectJSON = savedInstanceState?.getString(KEY_PROJECT)
            ?: requireArguments().getString(ARG_PROJECT)!!
        val project = domainJson.decodeFromString(Project.serializer(), projectJSON)
        projectID = project.id
        // Turns the saved tag back into a State: no tag, as on first creation, means Browsing, and
        // an unknown tag throws. For example the tag "confirming" with a saved project gives
        // ConfirmingDelete, whose dialog onViewCreated then reopens.
        val savedState =
            when (savedInstanceState?.getString(KEY_STATE)) {
                STATE_CONFIRMING -> State.ConfirmingDelete(project)
                STATE_CLOSED -> State.Closed
                null, STATE_BROWSING -> State.Browsing(project)
                else -> error("Unknown project detail state")
            }
        store = Store(savedState, ProjectDetailMachine) { effect, send -> run(effect, send) }
        // Listens under the per-project key with this fragment as lifecycle owner; a Saved result
        // feeds the edited project to the machine and redraws, and a Cancelled result is ignored.
        parentFragmentManager.setFragmentResultListener(editorResultKey, this) { _, bundle ->
            when (val result = ProjectEditorFragment.readResult(bundle)) {
                is ProjectEditorFragment.Result.Saved -> {
                    store.send(Event.ProjectChanged(result.project))
                    render(store.state)
                }
                ProjectEditorFragment.Result.Cancelled -> Unit
            }
        }
    }

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        sheet = ProjectSheetView(context).apply { id = R.id.project_detail }
        actionsButton =
            HarpBarButton.make(
                context,
                Icon.More,
                contentDescription = L10n.projectActions(context),
            ) { showProjectMenu() }.apply { id = R.id.project_actions }
        // The actions button is the title bar's only trailing button, and closing sends Close
        // through the machine instead of popping the fragment directly.
        sheet.titleBar.apply {
            setTrailingButtons(listOf(actionsButton))
            centerTitle()
            onClose = { store.send(Event.Close) }
        }

        // The instructions card comes first in the content column and spans its full width.
        instructionsCard =
            buildInstructions(context).also {
                sheet.content.addView(
                    it,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
            }
        // The button only sends NewChatTapped; dismissing and calling onNewChatInProject happen in
        // run if the machine emits NewChat.
        newChatButton =
            HarpButton
                .make(context, L10n.projectNewChat(context), Icon.NewChat, HarpButtonKind.Prominent, 15f) {
                    store.send(Event.NewChatTapped)
                }.apply {
                    id = R.id.project_new_chat
                    minimumHeight = context.projectDp(50f)
                }
        sheet.content.addView(
            newChatButton,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = context.projectDp(16f) },
        )
        // Header row: the heading takes the remaining width (width 0, weight 1) and ellipsizes,
        // while the count label sits at its trailing end, 8dp away, and stays empty until render
        // fills it.
        sheet.content.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val inset = context.projectDp(4f)
                setPadding(inset, 0, inset, 0)
                addView(
                    context.projectLabel(
                        L10n.projectConversations(context),
                        Tokens.Font.listSectionHeader,
                        Tokens.Color.textSecondary,
                    ).apply {
                        ViewCompat.setAccessibilityHeading(this, true)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                conversationCount =
                    context.projectLabel("", Tokens.Font.footnote, Tokens.Color.textTertiary).apply {
                        id = R.id.project_conversations_count
                    }
                addView(
                    conversationCount,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { marginStart = context.projectDp(8f) },
                )
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.projectDp(32f)
                bottomMargin = context.projectDp(8f)
            },
        )
        // Holds one card per conversation; render empties and refills it on every call.
        conversations =
            LinearLayout(context).apply {
                id = R.id.project_conversations
                orientation = LinearLayout.VERTICAL
            }
        sheet.content.addView(
            conversations,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        return sheet
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // render is registered with the store before the Closed check, so the Closed branch in
        // render also runs for a restored Closed sheet.
        observation = store.observe(::render)
        // A restored Closed state dismisses at once, without observing the engine.
        if (store.state == State.Closed) {
            dismiss()
            return
        }
        // Bind the lifecycle-aware helper with the owner tied to this view.
        requireActivity()
            .onBackPressedDispatcher
            .addCallback(
                viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        store.send(Event.Close)
                    }
                },
            )
        // Every engine list change re-fetches this project and redraws; when the restored state is
        // ConfirmingDelete the dialog, dismissed with the previous view, is shown again.
        listObservation = engine.observeList { refreshProject() }
        (store.state as? State.ConfirmingDelete)?.let { showDeleteConfirmation(it.project, store::send) }
    }

    /**
     * Writes the state tag and, for every state but Closed, the project as JSON, in the same keys
     * and format that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        when (val state = store.state) {
            is State.Browsing -> {
                outState.putString(KEY_STATE, STATE_BROWSING)
                outState.putString(KEY_PROJECT, domainJson.encodeToString(Project.serializer(), state.project))
            }
            is State.ConfirmingDelete -> {
                outState.putString(KEY_STATE, STATE_CONFIRMING)
                outState.putString(KEY_PROJECT, domainJson.encodeToString(Project.serializer(), state.project))
            }
            State.Closed -> outState.putString(KEY_STATE, STATE_CLOSED)
        }
    }

    /**
     * Cancels both subscriptions so no callback reaches views that are going away, and dismisses
     * the dialog so it does not outlive the view; onViewCreated reopens it if the state is still
     * ConfirmingDelete.
     */
    override fun onDestroyView() {
        observation?.cancel()
        listObservation?.cancel()
        observation = null
        listObservation = null
        deleteDialog?.dismiss()
        deleteDialog = null
        super.onDestroyView()
    }

    /**
     * Builds a card with a header row (title plus chevron) above the preview label; assigning
     * instructionsPreview here is a side effect render depends on, and a tap on the card sends
     * EditTapped.
     */
    private fun buildInstructions(context: Context): GlassSurfaceView {
        val column = cardColumn(context)
        column.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    context
                        .projectLabel(L10n.projectInstructions(context), Tokens.Font.calloutBold)
                        .apply {
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                val disclosureSize = context.projectDp(13f)
                addView(
                    context.icon(Icon.ChevronRight, Tokens.Color.iconMuted),
                    LinearLayout.LayoutParams(disclosureSize, disclosureSize).apply {
                        marginStart = context.projectDp(8f)
                    },
                )
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        instructionsPreview =
            context.projectLabel("", Tokens.Font.callout, Tokens.Color.textSecondary).apply {
                id = R.id.project_instructions_preview
                ellipsize = TextUtils.TruncateAt.END
            }
        column.addView(
            instructionsPreview,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = context.projectDp(8f) },
        )
        return context.projectCard().apply {
            id = R.id.project_instructions_card
            isClickable = true
            isFocusable = true
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            contentView.addView(column, FrameLayout.LayoutParams(-1, -2))
            setOnClickListener { store.send(Event.EditTapped) }
        }
    }

    /**
     * Looks the project up again by id: a missing project sends ProjectRemoved, otherwise the
     * fresh copy is sent as ProjectChanged, and the sheet is redrawn in either case.
     */
    private fun refreshProject() {
        val fresh = engine.project(projectID)
        store.send(
            if (fresh == null) {
                Event.ProjectRemoved
            } else {
                Event.ProjectChanged(fresh)
            },
        )
        render(store.state)
    }

    /**
     * Controls are enabled only in Browsing, so while a delete is being confirmed the content
     * stays visible but inert; in Closed, render only dismisses the dialog and leaves the content
     * as it was.
     */
    private fun render(state: State) {
        val browsing = state is State.Browsing
        sheet.titleBar.setCloseEnabled(browsing)
        actionsButton.isEnabled = browsing
        instructionsCard.isEnabled = browsing
        newChatButton.isEnabled = browsing

        val project =
            when (state) {
                is State.Browsing -> state.project
                is State.ConfirmingDelete -> state.project
                State.Closed -> {
                    deleteDialog?.dismiss()
                    deleteDialog = null
                    return
                }
            }
        sheet.titleBar.setTitle(project.name)

        // Empty instructions show the placeholder on one line in the tertiary color; any other
        // text shows up to four lines in the secondary color and ellipsizes past that.
        val empty = project.instructions.isEmpty()
        instructionsPreview.text =
            if (empty) {
                L10n.projectInstructionsPlaceholder(requireContext())
            } else {
                project.instructions
            }
        instructionsPreview.maxLines = if (empty) 1 else 4
        instructionsPreview.setTextColor(
            (if (empty) Tokens.Color.textTertiary else Tokens.Color.textSecondary).resolve(requireContext()),
        )
        // Built from the preview's text, so screen readers hear the placeholder when the
        // instructions are empty.
        instructionsCard.contentDescription =
            "${L10n.projectInstructions(requireContext())}, ${instructionsPreview.text}"

        // Rows are read from the engine on each render, not from the state, and keep the engine's
        // order.
        val rows = engine.conversations.filter { it.projectID == projectID }
        // Formatted with the default locale's integer format, so 1234 conversations show as
        // "1,234" in an English locale.
        conversationCount.text = NumberFormat.getIntegerInstance().format(rows.size.toLong())
        conversationCount.contentDescription =
            L10n.projectConversationCount(requireContext(), rows.size)
        // Old cards are removed first; an empty list shows the single emptyCard instead of rows.
        conversations.removeAllViews()
        if (rows.isEmpty()) {
            conversations.addView(emptyCard(), conversationParams())
            return
        }
        // Each card receives the browsing flag, so conversation rows cannot be tapped while a
        // delete is being confirmed.
        rows.forEach { conversation ->
            conversations.addView(
                conversationCard(conversation, browsing),
                conversationParams(),
            )
        }
    }

    /**
     * A card with a title and a body, with no click handling.
     */
    private fun emptyCard(): View {
        val context = requireContext()
        val column = cardColumn(context)
        column.addView(
            context.projectLabel(L10n.projectEmptyTitle(context), Tokens.Font.headline),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        column.addView(
            context.projectLabel(
                L10n.projectEmptyBody(context),
                Tokens.Font.callout,
                Tokens.Color.textSecondary,
            ),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = context.projectDp(8f) },
        )
        return context.projectCard().apply {
            contentView.addView(column, FrameLayout.LayoutParams(-1, -2))
        }
    }

    /**
     * Builds one tappable row: a pin icon only for pinned conversations, the title or the untitled
     * fallback, and the medium localized date of updatedAt; a tap selects the conversation and a
     * long press opens its menu.
     */
    private fun conversationCard(
        conversation: Conversation,
        enabled: Boolean,
    ): View {
        val context = requireContext()
        val row =
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.projectDp(16f))
                if (conversation.pinned) {
                    val pinSize = context.projectDp(11f)
                    addView(
                        context.icon(Icon.PinFill, Tokens.Color.iconMuted),
                        LinearLayout.LayoutParams(pinSize, pinSize).apply {
                            marginEnd = context.projectDp(8f)
                        },
                    )
                }
                val text =
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        // Untitled conversations fall back to the sidebar's localized label.
                        val title =
                            conversation.title.ifEmpty {
                                L10n.sidebarUntitled(context)
                            }
                        addView(
                            context.projectLabel(title, Tokens.Font.listRow).apply {
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            },
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ),
                        )
                        // The instant is converted in the device's zone, so an update at 23:30 UTC
                        // shows the next day's date in a zone two hours ahead of UTC.
                        val formatter =
                            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                        val dateLabel =
                            formatter.format(
                                conversation.updatedAt.atZone(ZoneId.systemDefault()),
                            )
                        addView(
                            context.projectLabel(
                                dateLabel,
                                Tokens.Font.footnote,
                                Tokens.Color.textTertiary,
                            ),
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply { topMargin = context.projectDp(2f) },
                        )
                    }
                addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            }
        return context.projectCard().apply {
            id = R.id.project_conversation_row
            isClickable = true
            isFocusable = true
            isEnabled = enabled
            // Repeats the visible title fallback and date, so the spoken label matches what the
            // row shows.
            contentDescription =
                "${
                    conversation.title.ifEmpty {
                        L10n.sidebarUntitled(context)
                    }
                }, ${
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(
                        conversation.updatedAt.atZone(
                            ZoneId.systemDefault(),
                        ),
                    )
                }"
            contentView.addView(row, FrameLayout.LayoutParams(-1, -2))
            // A tap plays a selection haptic and sends ConversationSelected; if the machine emits
            // SelectConversation, run pops the sheet and then calls onSelectConversation.
            setOnClickListener {
                Haptics.selection(it)
                store.send(Event.ConversationSelected(conversation.id))
            }
            // Returning true marks the long press as handled once the menu is shown.
            setOnLongClickListener {
                showConversationMenu(conversation, it)
                true
            }
        }
    }

    /**
     * Both entries go through the machine: edit sends EditTapped and delete sends DeleteTapped,
     * and the menu is anchored to the actions button.
     */
    private fun showProjectMenu() {
        val context = requireContext()
        SidebarRowMenu(
            context,
            listOf(
                SidebarRowMenu.Entry(L10n.projectEdit(context), Icon.Pencil) {
                    store.send(Event.EditTapped)
                },
                SidebarRowMenu.Entry(L10n.projectDelete(context), Icon.Trash, destructive = true) {
                    store.send(Event.DeleteTapped)
                },
            ),
        ).show(actionsButton)
    }

    /**
     * These actions call the engine directly rather than the machine, and none of them redraws;
     * the sheet only changes when listObservation reports a list change.
     */
    private fun showConversationMenu(
        conversation: Conversation,
        anchor: View,
    ) {
        val context = requireContext()
        SidebarRowMenu(
            context,
            listOf(
                SidebarRowMenu.Entry(L10n.sidebarRename(context), Icon.Pencil) {
                    // The rename dialog starts with the current title, and the rename runs in the
                    // fragment's lifecycleScope.
                    SidebarDialogs.rename(context, conversation.title) { title ->
                        lifecycleScope.launch { engine.rename(conversation.id, title) }
                    }
                },
                SidebarRowMenu.Entry(
                    if (conversation.pinned) L10n.sidebarUnpin(context) else L10n.sidebarPin(context),
                    Icon.Pin,
                ) {
                    // Toggles relative to the pinned value captured when this card was built.
                    lifecycleScope.launch {
                        engine.setPinned(conversation.id, !conversation.pinned)
                    }
                },
                SidebarRowMenu.Entry(L10n.projectRemoveConversation(context), Icon.FolderMove) {
                    // The entry labeled as removing the conversation from the project passes null
                    // as the destination.
                    engine.moveConversations(listOf(conversation.id), null)
                },
                SidebarRowMenu.Entry(L10n.sidebarDelete(context), Icon.Trash, destructive = true) {
                    // Deletes only after the confirmation dialog, then calls onDeleted with the
                    // same id.
                    SidebarDialogs.confirmDelete(context, L10n.sidebarDeleteConfirm(context), {
                        lifecycleScope.launch {
                            engine.delete(conversation.id)
                            onDeleted?.invoke(conversation.id)
                        }
                    })
                },
            ),
        ).show(anchor)
    }

    /**
     * Carries out one machine effect. Edit adds the editor over R.id.root_container on the back
     * stack and passes the per-project result key; Delete removes the project and then pops the
     * sheet; NewChat and SelectConversation pop the sheet before calling their callbacks.
     */
    private fun run(
        effect: Effect,
        send: (Event) -> Unit,
    ) {
        when (effect) {
            is Effect.Edit ->
                parentFragmentManager
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(
                        R.id.root_container,
                        ProjectEditorFragment.newInstance(effect.project, editorResultKey),
                        TAG_EDITOR,
                    ).addToBackStack(TAG_EDITOR)
                    .commit()
            is Effect.ConfirmDelete -> showDeleteConfirmation(effect.project, send)
            is Effect.Delete -> {
                engine.deleteProject(effect.id)
                dismiss()
            }
            is Effect.NewChat -> {
                dismiss()
                onNewChatInProject?.invoke(effect.id)
            }
            is Effect.SelectConversation -> {
                dismiss()
                onSelectConversation?.invoke(effect.id)
            }
            Effect.Dismiss -> dismiss()
        }
    }

    /**
     * Both buttons and cancelling the dialog send an event, so every way of closing it reports to
     * the machine; the dialog is stored so that render and onDestroyView can dismiss it.
     */
    private fun showDeleteConfirmation(
        project: Project,
        send: (Event) -> Unit,
    ) {
        val context = requireContext()
        val dialog =
            HarpAlertDialog(
                context,
                L10n.projectDeleteConfirm(context, project.name),
                L10n.projectDeleteKeepsChats(context),
                L10n.projectDelete(context),
                L10n.commonCancel(context),
                true,
                { send(Event.DeleteConfirmed) },
                { send(Event.DeleteCancelled) },
            )
        dialog.setOnCancelListener { send(Event.DeleteCancelled) }
        dialog.show()
        deleteDialog = dialog
    }

    /**
     * Pops back to and including the entry whose name equals this fragment's tag, so the host must
     * add this fragment under a back stack name equal to its tag.
     */
    private fun dismiss() {
        parentFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Vertical column with 16dp padding, shared by the instructions card and the empty card.
     */
    private fun cardColumn(context: Context): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.projectDp(16f))
        }

    /**
     * Builds new params on each call so that each card has its own; 4dp above and below puts 8dp
     * between neighbouring cards.
     */
    private fun conversationParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            val inset = requireContext().projectDp(4f)
            topMargin = inset
            bottomMargin = inset
        }

    /**
     * Tints the drawable with the resolved semantic color and hides it from accessibility, since
     * the nearby text already gives the row's meaning.
     */
    private fun Context.icon(
        symbol: Icon,
        color: Tokens.SemanticColor,
    ): AppCompatImageView =
        AppCompatImageView(this)
            .apply {
                setImageResource(symbol.drawable)
                imageTintList = ColorStateList.valueOf(color.resolve(this@icon))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }

    companion object {
        /**
         * Used as the editor's fragment tag, as its back stack name and as the prefix of
         * editorResultKey, so project id "p1" gives the key "project.detail.editor.p1".
         */
        private const val TAG_EDITOR = "project.detail.editor"
        private const val ARG_PROJECT = "project.detail.project"
        private const val KEY_PROJECT = "project.detail.saved_project"
        private const val KEY_STATE = "project.detail.state"
        private const val STATE_BROWSING = "browsing"
        private const val STATE_CONFIRMING = "confirming"
        private const val STATE_CLOSED = "closed"

        /**
         * Stores the project as JSON in the arguments, which onCreate decodes when there is no
         * saved state, and uses a 250 ms slide from the bottom for the enter, exit and return
         * transitions.
         */
        fun newInstance(project: Project): ProjectDetailFragment =
            ProjectDetailFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(ARG_PROJECT, domainJson.encodeToString(Project.serializer(), project))
                    }
                enterTransition = Slide(Gravity.BOTTOM).setDuration(250)
                exitTransition = Slide(Gravity.BOTTOM).setDuration(250)
                returnTransition = Slide(Gravity.BOTTOM).setDuration(250)
            }
    }
}
