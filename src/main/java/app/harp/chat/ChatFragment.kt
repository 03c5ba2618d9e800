/*
 * Connects one bound ChatSession to a message list, a top bar and a composer, and routes nearly
 * every user action and session change through small state-machine Stores whose effects call back
 * into the fragment. Session changes are posted to the main thread and go to handleChange, which
 * picks a scroll mode and calls render. render snapshots the session into prepareChatList and
 * submits the rows to the adapter. Composer taps go to handleComposer, then through the composer,
 * talk, voice and edit machines, whose effects start session work in lifecycleScope. The required
 * order is bind before attach, then onCreate (launchers, lateinit stores), then onViewCreated
 * (observers). onDestroyView cancels the observers and nulls every view reference, so each
 * renderer first checks for a missing view or context.
 */
package app.harp.chat

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.harp.android.R
import app.harp.chat.cells.ChatCells
import app.harp.chat.cells.ChatMessageAdapter
import app.harp.chat.cells.EmptyStateCellView
import app.harp.chat.cells.ReplyHistoryDialog
import app.harp.chat.cells.SourcesDestination
import app.harp.composer.ComposerAttachment
import app.harp.composer.ComposerChipView
import app.harp.composer.ComposerEditText
import app.harp.composer.ComposerHoldRow
import app.harp.composer.ComposerPressDriver
import app.harp.composer.ComposerRoundButton
import app.harp.composer.ComposerUiEvent
import app.harp.composer.ComposerUiState
import app.harp.composer.RecentPhoto
import app.harp.composer.attach.AttachmentNames
import app.harp.composer.attach.AttachmentPanelAction
import app.harp.composer.attach.AttachmentPanelView
import app.harp.composer.attach.LibraryAccessRequester
import app.harp.composer.talk.TalkOverlayView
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
import app.harp.designsystem.resolve
import app.harp.domain.ChatDefaults
import app.harp.domain.ContextLength
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.ProviderID
import app.harp.domain.ThinkingEffort
import app.harp.engine.ChatEngine
import app.harp.engine.ChatSession
import app.harp.engine.ModelChoice
import app.harp.engine.PendingAttachment
import app.harp.engine.Preferences
import app.harp.enginecore.AttachPanelMachine
import app.harp.enginecore.AttachmentPreviewMachine
import app.harp.enginecore.AutoReadAloudMachine
import app.harp.enginecore.BottomScrollMachine
import app.harp.enginecore.ChatDefaultsMachine
import app.harp.enginecore.ChatHistoryWindowMachine
import app.harp.enginecore.ChatTopBarAction
import app.harp.enginecore.ComposerEditMachine
import app.harp.enginecore.ComposerKeyboardMachine
import app.harp.enginecore.ComposerMachine
import app.harp.enginecore.ComposerTrailing
import app.harp.enginecore.ConversationRetention
import app.harp.enginecore.EffortSliderMachine
import app.harp.enginecore.EmptyGreetingCatalog
import app.harp.enginecore.EmptyGreetingID
import app.harp.enginecore.GenerationCombo
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ModelMenuMachine
import app.harp.enginecore.ReadAloudMachine
import app.harp.enginecore.ScrollFollowMachine
import app.harp.enginecore.ScrollGestureMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.enginecore.StreamRefreshMachine
import app.harp.enginecore.TalkModeMachine
import app.harp.enginecore.ThinkingExpansionMachine
import app.harp.enginecore.V4SearchWarningMachine
import app.harp.enginecore.VoiceInputMachine
import app.harp.enginecore.showsKeyboardLayout
import app.harp.enginecore.trailingFor
import app.harp.harpApplication
import app.harp.persistence.AttachmentRecord
import app.harp.providerkit.ModelInfo
import app.harp.root.SidebarButtonHost
import app.harp.speech.AudioRecorder
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import app.harp.toast.ErrorMessages
import app.harp.toast.ToastPresenter
import app.harp.toast.ToastStyle

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chat screen: a top bar (sidebar button, model menu, new or temporary chat), the message list
 * of one [ChatSession], the empty greeting and the composer. The host binds the session before the
 * fragment is attached and listens through [onToggleSidebar], [onCloudDeletion] and
 * [onTopBarAction].
 */
class ChatFragment : Fragment(), SidebarButtonHost {

    /**
     * Set only by bind. Several paths check isInitialized first, because a fragment the manager
     * recreates on its own never receives a session.
     */
    private lateinit var session: ChatSession
    /** Recreated by the fragment manager without [bind]; such a fragment shows nothing and leaves. */
    private var unbound = false
    /**
     * Replaced by bind and read only by buildEmpty while the view is built, so a later change does
     * not reach a greeting that is already shown.
     */
    private var greeting: EmptyGreetingID = EmptyGreetingCatalog.pick()

    /** Invoked when the sidebar button is tapped. */
    var onToggleSidebar: (() -> Unit)? = null
    /** Invoked with the conversation id when the shown conversation was deleted on another device. */
    var onCloudDeletion: ((String) -> Unit)? = null
    /** Invoked with the top bar's trailing action (new chat, start or end a temporary chat). */
    var onTopBarAction: ((ChatTopBarAction) -> Unit)? = null

    /** Called before the fragment is attached; the view is built around this session. */
    fun bind(session: ChatSession, greeting: EmptyGreetingID) {
        // The lazy stores below read the session on first use, so their starting states come from
        // whichever session is bound at that moment.
        this.session = session
        this.greeting = greeting
    }

    /**
     * Goes through requireContext, so any use while the fragment is detached throws; callers that
     * can run detached check context first.
     */
    internal val engine: ChatEngine get() = requireContext().harpApplication.engine
    /**
     * Resolved through engine on every read, so it has the same attached-fragment requirement.
     */
    private val preferences: Preferences get() = engine.env.preferences
    /**
     * One handler carries the frame ticks, the effort idle timer and the posted work;
     * onDestroyView clears all of it with removeCallbacksAndMessages(null).
     */
    private val main = Handler(Looper.getMainLooper())

    // ---- Stores the fragment drives ---------------------------------------------------------

    // No-op store: both arguments are ignored.
    private val sidebarButtonStore: (Nothing, (SidebarButtonMachine.Event) -> Unit) -> Unit = { _, _ -> }

    /**
     * Starts VISIBLE. setSidebarButtonHidden feeds it, and the observer in onViewCreated uses
     * INVISIBLE rather than GONE, so the button keeps its place in the bar. The runner ignores
     * every effect.
     */
    private val sidebarButton = Store(SidebarButtonMachine.State.VISIBLE, SidebarButtonMachine, runner = sidebarButtonStore)

    /** Keeps the process alive while a reply streams with the screen hidden. */
    private val backgroundGrace = Store(BackgroundGraceMachine.State.FOREGROUND, BackgroundGraceMachine) { effect, _ ->
        val context = context?.applicationContext ?: return@Store
        // The keep-alive service is started and stopped with the application context, so the calls
        // do not depend on this fragment's lifetime. An effect that arrives while detached is
        // dropped by the return above.
        when (effect) {
            BackgroundGraceMachine.Effect.StartKeepAlive -> GenerationKeepAliveService.start(context)
            BackgroundGraceMachine.Effect.StopKeepAlive -> GenerationKeepAliveService.stop(context)
        }
    }

    /**
     * Holds which messages have their thinking expanded; render passes it to prepareChatList, and
     * the ToggleThinking cell event flips one entry.
     */
    private val thinking = Store(ThinkingExpansionMachine.State(), ThinkingExpansionMachine) { _, _ -> }
    /**
     * Tracks whether a drag or fling is in progress. onScrolled forwards drag distances and page
     * loads only while isUserScrolling, so programmatic scrolls to the bottom never detach
     * following or load pages.
     */
    private val scrollGesture = Store(ScrollGestureMachine.State.Idle as ScrollGestureMachine.State, ScrollGestureMachine) { _, _ -> }
    /**
     * Following keeps new content pinned to the bottom; its ScrollToBottom effect goes through the
     * bottomScroll store rather than scrolling directly.
     */
    private val scrollFollow = Store(ScrollFollowMachine.State.Following as ScrollFollowMachine.State, ScrollFollowMachine) { effect, _ ->
        when (effect) {
            is ScrollFollowMachine.Effect.ScrollToBottom -> scrollToBottom(effect.animated)
        }
    }
    /**
     * Throttles renders while a reply streams. ScheduleFrame posts frameTick after
     * FRAME_INTERVAL_MS, and the Frame event lets the machine decide when to Flush. At 50 ms this
     * gives at most about twenty renders a second, however many Content changes arrive.
     */
    private val streamRefresh: Store<StreamRefreshMachine.State, StreamRefreshMachine.Event, StreamRefreshMachine.Effect> =
        Store(StreamRefreshMachine.State.Stopped, StreamRefreshMachine) { effect, _ ->
        when (effect) {
            // Each frame is one delayed post; CancelFrame removes it by the same Runnable
            // identity.
            StreamRefreshMachine.Effect.ScheduleFrame -> main.postDelayed(frameTick, FRAME_INTERVAL_MS)
            StreamRefreshMachine.Effect.CancelFrame -> main.removeCallbacks(frameTick)
            // A flush renders with followScroll, so streaming text keeps the list at its bottom
            // only while the user follows.
            StreamRefreshMachine.Effect.Flush -> render(followScroll())
        }
    }
    /**
     * Declared after streamRefresh, but the store's effect lambda reads it only when an effect
     * runs after construction, when this property is already set.
     */
    private val frameTick: Runnable = Runnable { streamRefresh.send(StreamRefreshMachine.Event.Frame) }

    // These start from the bound session, so they are made on first use, after bind; a fragment
    // restored by its manager is bound by its host before its view is created.
    private val historyWindow: Store<ChatHistoryWindowMachine.State, ChatHistoryWindowMachine.Event, ChatHistoryWindowMachine.Effect> by lazy {
        // Starts on the page that ends at the conversation's current leaf; Older, Newer and
        // JumpToLatest events from scrolling move the window.
        Store(
            ChatHistoryWindowMachine.State.Recent(session.conversation.currentLeafID) as ChatHistoryWindowMachine.State,
            ChatHistoryWindowMachine,
        ) { effect, _ ->
            when (effect) {
                // Jumping back to the latest page renders and scrolls straight to the bottom.
                ChatHistoryWindowMachine.Effect.RenderLatest -> render(RenderScroll.INSTANT)
                // Loading an older or newer page renders with PRESERVE, so the rows on screen stay
                // where the reader left them.
                ChatHistoryWindowMachine.Effect.RenderPreservingAnchor -> render(RenderScroll.PRESERVE)
            }
        }
    }
    private val chatDefaults: Store<ChatDefaultsMachine.State, ChatDefaultsMachine.Event, ChatDefaultsMachine.Effect> by lazy {
        // Edit events become Persist effects carrying the merged defaults, which persistDefaults
        // writes to the session and the global web-search preference.
        Store(ChatDefaultsMachine.State(session.conversation.defaults), ChatDefaultsMachine) { effect, _ ->
            when (effect) {
                is ChatDefaultsMachine.Effect.Persist -> persistDefaults(effect.defaults)
            }
        }
    }
    private val searchWarning: Store<V4SearchWarningMachine.State, V4SearchWarningMachine.Event, V4SearchWarningMachine.Effect> by lazy {
        // Seeded from the conversation's model, effort and search flag. Sync events only update
        // it; Apply events follow the user's own changes, and the machine alone decides whether
        // the toast follows.
        Store(V4SearchWarningMachine.initialState(combo(session.conversation.defaults)), V4SearchWarningMachine) { effect, _ ->
            when (effect) {
                // Uses requireContext, which holds here because effects only follow events sent
                // from attached paths.
                V4SearchWarningMachine.Effect.ShowWarningToast ->
                    ToastPresenter.show(L10n.warningV4NonThinkingSearch(requireContext()), ToastStyle.ATTENTION)
            }
        }
    }
    /**
     * lateinit because its initial state reads preferences, which need a context; it is created in
     * onCreate.
     */
    private lateinit var autoReadAloud: Store<AutoReadAloudMachine.State, AutoReadAloudMachine.Event, AutoReadAloudMachine.Effect>

    /**
     * Each Present effect rebuilds menuData from the current models and defaults. While menuView
     * is null (before the view or after onDestroyView), the effects do nothing.
     */
    private val modelMenu = Store(ModelMenuMachine.State.Closed as ModelMenuMachine.State, ModelMenuMachine) { effect, _ ->
        when (effect) {
            ModelMenuMachine.Effect.Dismiss -> menuView?.dismiss()
            ModelMenuMachine.Effect.PresentModels -> menuView?.showModels(menuData())
            ModelMenuMachine.Effect.PresentEfforts -> menuView?.showEfforts(menuData())
            ModelMenuMachine.Effect.PresentLengths -> menuView?.showLengths(menuData())
        }
    }
    /**
     * Tick gives a selection haptic per step, and Commit carries the chosen index to commitEffort.
     * ScheduleIdle and CancelIdle run the timer that hides the slider after EFFORT_IDLE_MS without
     * a touch.
     */
    private val effortSlider: Store<EffortSliderMachine.State, EffortSliderMachine.Event, EffortSliderMachine.Effect> =
        Store(EffortSliderMachine.State.Hidden, EffortSliderMachine) { effect, _ ->
        when (effect) {
            // The haptic needs the slider view, so a tick after the view is gone is silent.
            EffortSliderMachine.Effect.Tick -> effortSliderView?.let { Haptics.selection(it) }
            is EffortSliderMachine.Effect.Commit -> commitEffort(effect.index)
            // Like frameTick, the Runnable is posted by identity, so CancelIdle removes exactly
            // this pending timeout.
            EffortSliderMachine.Effect.ScheduleIdle -> main.postDelayed(effortIdle, EFFORT_IDLE_MS)
            EffortSliderMachine.Effect.CancelIdle -> main.removeCallbacks(effortIdle)
        }
    }
    /**
     * Declared after effortSlider; the effect lambda reads it only when an effect runs, by which
     * time it is set.
     */
    private val effortIdle: Runnable = Runnable { effortSlider.send(EffortSliderMachine.Event.IdleTimeout) }

    // Composer machines; each change re-renders the composer.
    private val composer = Store(ComposerMachine.State.Empty as ComposerMachine.State, ComposerMachine) { effect, _ ->
        runComposer(effect)
    }
    /**
     * Switches between keyboard and hold-to-talk modes. runTalk carries out its capture, submit
     * and haptic effects, and the observer in onViewCreated drives the talk overlay.
     */
    private val talk = Store(TalkModeMachine.State.Keyboard as TalkModeMachine.State, TalkModeMachine) { effect, _ ->
        runTalk(effect)
    }
    /**
     * The attach panel asks to hide the keyboard when it opens and may ask for photo-library
     * access; the result comes back as a LibraryAccess event.
     */
    private val attachPanel = Store(AttachPanelMachine.State.Closed as AttachPanelMachine.State, AttachPanelMachine) { effect, _ ->
        when (effect) {
            AttachPanelMachine.Effect.DismissKeyboard -> hideKeyboard()
            AttachPanelMachine.Effect.RequestLibraryAccess -> libraryAccess.request()
        }
    }
    /**
     * Fill puts a draft's text and attachments into the composer; Commit carries an edited message
     * to runComposerEdit.
     */
    private val composerEdit = Store(ComposerEditMachine.State.Idle as ComposerEditMachine.State, ComposerEditMachine) { effect, _ ->
        when (effect) {
            is ComposerEditMachine.Effect.Fill -> fillDraft(effect.draft)
            is ComposerEditMachine.Effect.Commit -> {
                // The pending attachments are copied before the coroutine starts, so later changes
                // to pending do not alter what is committed.
                val attachments = pending.map { PendingAttachment(it) }
                // Pinned to a local so the coroutine works on the session bound at commit time;
                // the same pattern recurs before each launch below.
                val session = session
                // Runs in the fragment's lifecycleScope, so it is cancelled if the fragment is
                // destroyed first.
                lifecycleScope.launch { runComposerEdit(session, effect, attachments) }
            }
        }
    }
    /**
     * lateinit because its initial state depends on the independent-send-button preference;
     * created in onCreate.
     */
    private lateinit var keyboard: Store<ComposerKeyboardMachine.State, ComposerKeyboardMachine.Event, ComposerKeyboardMachine.Effect>
    /** What the keyboard machine made of the last Return key, read back by the key listener. */
    private var lastReturnEffect: ComposerKeyboardMachine.Effect? = null
    /**
     * runVoice receives this store's send, so effects can feed results straight back, such as an
     * already-granted permission.
     */
    private val voice = Store(VoiceInputMachine.State.Idle as VoiceInputMachine.State, VoiceInputMachine) { effect, send ->
        runVoice(effect, send)
    }

    // ---- Helpers created in onCreate (activity-result registrations) -------------------------

    private lateinit var picker: ChatListPicker
    /**
     * Created in onCreate with a failure callback that shows the attachment-failed toast; closed
     * in onDestroyView.
     */
    private lateinit var preview: AttachmentPreviewPresenter
    /**
     * Plays and stops speech for one message at a time; its store's messageID tells render which
     * row is reading aloud.
     */
    private lateinit var readAloud: ChatReadAloudController
    /**
     * Registered in onCreate; a grant also loads the recent photos for the attach panel.
     */
    private lateinit var libraryAccess: LibraryAccessRequester
    /**
     * Built on the application context; its level and error callbacks feed the voice store.
     */
    private lateinit var recorder: AudioRecorder
    /**
     * Registered at construction, which is before STARTED as activity-result launchers require.
     * The answer reaches the voice machine as a Permission event.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voice.send(VoiceInputMachine.Event.Permission(granted))
    }
    /**
     * Holds the kept WAV bytes between EndRecording and Transcribe; Transcribe clears it before
     * the request starts, so each recording is sent once.
     */
    private var recordedWav: ByteArray? = null
    /**
     * Holds text delivered while the talk mode was Finishing, until SubmitTranscript sends it and
     * clears it.
     */
    private var talkTranscript: String? = null

    // ---- Views ------------------------------------------------------------------------------

    private lateinit var adapter: ChatMessageAdapter
    /**
     * Each view reference below is nullable: set while the view exists and nulled in
     * onDestroyView, so late callbacks and effects find null and skip their work.
     */
    private var list: RecyclerView? = null
    private var emptyView: View? = null
    private var jumpButton: HarpButton? = null
    private var sidebarButtonView: HarpButton? = null
    private var modelButton: HarpButton? = null
    private var newChatButton: HarpButton? = null
    private var autoReadButton: HarpButton? = null
    private var temporaryTitle: AppCompatTextView? = null
    private var menuView: ChatListMenuView? = null
    private var effortSliderView: ChatListEffortSliderView? = null
    private var effortCatcher: View? = null
    private var input: ComposerEditText? = null
    private var holdRow: ComposerHoldRow? = null
    private var holdLabel: AppCompatTextView? = null
    private var attachButton: ComposerRoundButton? = null
    private var trailingButton: ComposerRoundButton? = null
    private var chipRow: LinearLayout? = null
    private var attachmentStrip: LinearLayout? = null
    private var attachmentScroll: HorizontalScrollView? = null
    private var searchChip: ComposerChipView? = null
    private var thinkingChip: ComposerChipView? = null
    private var panelView: AttachmentPanelView? = null
    private var talkOverlay: TalkOverlayView? = null
    private var pressDriver: ComposerPressDriver? = null

    /**
     * Every observation made in onViewCreated is added here and cancelled in onDestroyView, so no
     * observer outlives the view.
     */
    private val tokens = mutableListOf<ObservationToken>()
    /**
     * Models across all providers; currentInfos narrows it to the chat's provider, and menuData
     * groups it for the menu.
     */
    private var models: List<ModelChoice> = emptyList()
    /**
     * The page prepareChatList last displayed; null before the first render. atLatest false means
     * newer rows exist but are not loaded.
     */
    private var page: ChatHistoryWindowMachine.Page? = null
    /** Records of the attachments waiting in the composer, in pick order. */
    private val pending = mutableListOf<AttachmentRecord>()
    /**
     * Filled by loadRecents on a background thread and looked up by id when a recent photo is
     * tapped.
     */
    private var recentPhotos: List<RecentPhoto> = emptyList()
    /**
     * Last observed generating flag; handleChange compares against it to detect the start or end
     * of a reply exactly once per edge.
     */
    private var wasGenerating = false
    /**
     * The node id of the reply being generated, read when generation ends to offer a finished
     * reply to auto read-aloud.
     */
    private var generatingID: String? = null

    // ---- Host API ---------------------------------------------------------------------------

    /** Puts the caret in the composer and opens the keyboard. */
    fun focusComposer() {
        // Without a view there is no field to focus.
        val field = input ?: return
        // In voice mode renderComposer hides the field, so the mode is toggled back to keyboard
        // first.
        if (talk.state != TalkModeMachine.State.Keyboard) talk.send(TalkModeMachine.Event.ToggleMode)
        field.requestFocus()
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline, for
        // example with a hardware keyboard attached.
        field.context.getSystemService(InputMethodManager::class.java)
            ?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun setSidebarButtonHidden(hidden: Boolean) {
        // fromHidden maps the flag to the event, and the observer in onViewCreated applies the
        // resulting state.
        sidebarButton.send(SidebarButtonMachine.Event.fromHidden(hidden))
    }

    /** Reloads the model list after providers or their models changed. */
    fun refreshAfterProvidersChanged() {
        // Providers can change while the fragment is detached or unbound; then there is nothing to
        // refresh.
        if (context == null || unbound) return
        // Reloaded on every call, so the menu and the chips see models that were added or removed.
        models = engine.env.registry.availableModels()
        val defaults = session.conversation.defaults
        // An empty chat takes the model a new chat would (defaultSelection) among the offered ones.
        val fallback = if (session.isEmpty && models.isNotEmpty()) engine.newSessionDefaults() else null
        // Only provider and model are compared, so differences in effort, search or length alone
        // do not trigger a switch.
        if (fallback != null && (fallback.providerId != defaults.providerId || fallback.model != defaults.model)) {
            val session = session
            // setDefaults is suspending; the stores are resynced only after it finishes, so they
            // read the stored defaults.
            lifecycleScope.launch {
                session.setDefaults(fallback)
                chatDefaults.send(ChatDefaultsMachine.Event.Sync(session.conversation.defaults))
                searchWarning.send(V4SearchWarningMachine.Event.Sync(combo(session.conversation.defaults)))
                // The second pass compares again against the stored defaults and, once they match,
                // falls through to rendering.
                refreshAfterProvidersChanged()
            }
            // Rendering is left to the recursive call, which sees the new defaults.
            return
        }
        renderTopBar()
        renderComposer()
        // An open menu is re-presented at its current level, so its lists match the reloaded
        // models.
        when (modelMenu.state) {
            ModelMenuMachine.State.Models -> menuView?.showModels(menuData())
            ModelMenuMachine.State.Efforts -> menuView?.showEfforts(menuData())
            ModelMenuMachine.State.Lengths -> menuView?.showLengths(menuData())
            ModelMenuMachine.State.Closed -> Unit
        }
    }

    // ---- Lifecycle --------------------------------------------------------------------------

    /**
     * Activity-result launchers must be registered before STARTED, so the picker, the library
     * access requester and the preview presenter are created here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registration must happen even on the unbound path, which only returns after this call.
        super.onCreate(savedInstanceState)
        // A fragment the manager recreates after the process was gone has no session; it takes
        // itself out, and the host puts a bound one in its place.
        if (!::session.isInitialized) {
            // Every later lifecycle method checks this flag, since the lateinit helpers below are
            // never created on this path.
            unbound = true
            // State loss is allowed because this can run after the state was saved; the host
            // supplies a bound replacement.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            return
        }
        val context = requireContext()
        // Picked files go to addPicked; problems found while picking, such as a file that is too
        // large, become toasts through problemMessage.
        picker = ChatListPicker(this, context, lifecycleScope).apply {
            onPicked = { picked -> addPicked(picked) }
            onPickedProblem = { problem -> ToastPresenter.show(problemMessage(problem), ToastStyle.ATTENTION) }
        }
        preview = AttachmentPreviewPresenter(this, engine) {
            ToastPresenter.show(getString(R.string.chat_list_attachment_failed), ToastStyle.ATTENTION)
        }
        // The API key and the voice are passed as lambdas, so each playback reads their current
        // values rather than those at creation.
        readAloud = ChatReadAloudController(
            context.applicationContext,
            engine.env.speech,
            lifecycleScope,
            { engine.env.apiKey },
            { preferences.voice },
        )
        // Access granted or denied goes to the panel machine first, then a grant loads the recent
        // photos.
        libraryAccess = LibraryAccessRequester(this, context) { granted ->
            attachPanel.send(AttachPanelMachine.Event.LibraryAccess(granted))
            if (granted) loadRecents()
        }
        recorder = AudioRecorder(context.applicationContext).apply {
            // The recorder reports levels on the main thread already.
            onLevel = { rms, seconds -> voice.send(VoiceInputMachine.Event.Level(rms, seconds)) }
            // Errors are posted to the main thread before they reach the voice store, and the
            // message is formatted with the fragment's context.
            onError = { error -> main.post { voice.send(VoiceInputMachine.Event.Error(error.format(context))) } }
        }
        // Starts from the saved preference. Its effects start and stop playback, save a toggled
        // setting, and show an on or off toast.
        autoReadAloud = Store(AutoReadAloudMachine.State(isEnabled = preferences.autoReadAloud), AutoReadAloudMachine) { effect, _ ->
            when (effect) {
                is AutoReadAloudMachine.Effect.StartReading -> readAloud.play(effect.messageID, effect.text)
                // Stopping also covers a conversation change, which onDestroyView signals.
                AutoReadAloudMachine.Effect.StopReading -> readAloud.stop()
                is AutoReadAloudMachine.Effect.Persist -> preferences.autoReadAloud = effect.enabled
                is AutoReadAloudMachine.Effect.Notify -> ToastPresenter.show(
                    if (effect.enabled) L10n.chatAutoReadAloudOn(requireContext()) else L10n.chatAutoReadAloudOff(requireContext()),
                )
            }
        }
        // The machine starts from the independent-send-button preference, which a later
        // PreferenceChanged updates.
        keyboard = Store(
            ComposerKeyboardMachine.state(preferences.useIndependentSendButton),
            ComposerKeyboardMachine,
        ) { effect, _ ->
            lastReturnEffect = effect
            // When Return is configured to send, the key goes through the same path as a tap on
            // the send button.
            if (effect == ComposerKeyboardMachine.Effect.SendTapped) {
                handleComposer(ComposerUiEvent.TrailingTapped(ComposerMachine.Button.SEND))
            }
        }
        // Loaded before the view is built, so the first renderTopBar and menuData already see the
        // available models.
        models = engine.env.registry.availableModels()
        // The reply editor posts to its own parentFragmentManager, which is this fragment's
        // child manager.
        childFragmentManager.setFragmentResultListener(EditMessageFragment.REQUEST_KEY, this) { _, result ->
            val messageID = result.getString(EditMessageFragment.ARG_MESSAGE_ID) ?: return@setFragmentResultListener
            val text = result.getString(EditMessageFragment.ARG_TEXT) ?: return@setFragmentResultListener
            val session = session
            // The edited reply is sent on the session captured here, even if the fragment is later
            // bound elsewhere.
            lifecycleScope.launch { sendEditedMessage(session, messageID, text) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // An unbound fragment returns a blank view and builds nothing else, so none of the view
        // fields are set.
        if (unbound) return View(requireContext())
        // The font context wraps the real context, so every view built below picks up the chosen
        // chat font.
        val context = preferences.chatFont.fontContext(requireContext())
        val root = FrameLayout(context).apply {
            setBackgroundColor(Tokens.Color.bgPrimary.resolve(context))
        }
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(column, FrameLayout.LayoutParams(MATCH, MATCH))

        val topBar = buildTopBar(context)
        // Fixed at 52 dp, so the list takes the rest of the height.
        column.addView(topBar, LinearLayout.LayoutParams(MATCH, context.chatDpInt(52f)))

        val listFrame = FrameLayout(context)
        // The font is supplied as a lambda so refreshFonts can re-read it; attachment ids resolve
        // to local files through the engine.
        adapter = ChatCells.adapter(
            context,
            { preferences.chatFont },
            { id -> engine.env.attachments.url(id).toFile() },
        ).apply {
            // Stable ids let RecyclerView keep a row's view across submits when only its content
            // changed.
            setHasStableIds(true)
            onEvent = cellEventHandler()
        }
        val recycler = RecyclerView(context).apply {
            id = R.id.chat_list_list
            // stackFromEnd keeps a short conversation against the composer instead of the top.
            layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
            adapter = this@ChatFragment.adapter
            // With no item animator, each submit replaces rows without fade or move animations.
            itemAnimator = null
            clipToPadding = false
            // With clipToPadding off, rows scroll through this 12 dp bottom padding, and
            // distanceFromBottomPx measures against the padded edge.
            setPadding(0, 0, 0, context.chatDpInt(12f))
            addOnScrollListener(scrollListener)
        }
        list = recycler
        listFrame.addView(recycler, FrameLayout.LayoutParams(MATCH, MATCH))
        // The empty greeting sits centered over the list; render shows it only while the session
        // is empty.
        emptyView = buildEmpty(context)
        listFrame.addView(emptyView, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER))
        // Starts GONE; renderJump shows or hides the glass surface that holds it.
        jumpButton = HarpBarButton.make(
            context,
            icon = Icon.ArrowDown,
            contentDescription = L10n.scrollToBottom(context),
        ) { jumpToLatest() }.apply {
            id = R.id.chat_list_jump
            visibility = View.GONE
        }
        listFrame.addView(
            GlassSurfaceView(context, 20f).apply {
                contentView.addView(jumpButton, FrameLayout.LayoutParams(context.chatDpInt(40f), context.chatDpInt(40f)))
            },
            FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = context.chatDpInt(12f)
            },
        )
        // Weight 1 with zero height makes the list fill everything between the top bar and the
        // composer.
        column.addView(listFrame, LinearLayout.LayoutParams(MATCH, 0, 1f))
        column.addView(buildComposer(context), LinearLayout.LayoutParams(MATCH, WRAP))

        // Overlays: the effort slider with its tap catcher, the talk overlay, the model menu.
        effortCatcher = View(context).apply {
            // A full-screen catcher under the slider: any tap outside the slider dismisses it. It
            // is not announced to accessibility services.
            id = R.id.chat_list_effort_catcher
            visibility = View.GONE
            isClickable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setOnClickListener { effortSlider.send(EffortSliderMachine.Event.Dismiss) }
        }
        // Added before the slider, so the slider draws above it and receives touches first.
        root.addView(effortCatcher, FrameLayout.LayoutParams(MATCH, MATCH))
        effortSliderView = ChatListEffortSliderView(context).apply {
            id = R.id.chat_list_effort_slider
            // Hidden until renderEffortSlider sees a Shown state; its events go straight to the
            // slider machine.
            visibility = View.GONE
            onEvent = { event -> effortSlider.send(event) }
            setPadding(context.chatDpInt(16f), 0, context.chatDpInt(16f), 0)
        }
        // Placed 140 dp above the bottom so it floats over the composer.
        root.addView(
            effortSliderView,
            FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM).apply { bottomMargin = context.chatDpInt(140f) },
        )
        // Hidden until the talk state asks for the overlay; it also receives recording levels from
        // renderVoice.
        talkOverlay = TalkOverlayView(context).apply { visibility = View.GONE }
        root.addView(talkOverlay, FrameLayout.LayoutParams(MATCH, MATCH))
        // Anchored to the model button, which buildTopBar assigned earlier in this method, so the
        // non-null assertion holds.
        menuView = ChatListMenuView(root, modelButton!!).apply {
            onModelSelected = { providerId, modelId -> selectModel(providerId, modelId) }
            onEffortsRequested = { modelMenu.send(ModelMenuMachine.Event.ShowEfforts) }
            onLengthsRequested = { modelMenu.send(ModelMenuMachine.Event.ShowLengths) }
            onModelsRequested = { modelMenu.send(ModelMenuMachine.Event.ShowModels) }
            // Picking an effort or a length edits the defaults and closes the menu; both go
            // through chatDefaults so they are persisted.
            onEffortSelected = { effort ->
                editDefaults(thinkingEffort = effort)
                modelMenu.send(ModelMenuMachine.Event.Close)
            }
            onLengthSelected = { length ->
                editDefaults(contextLength = length)
                modelMenu.send(ModelMenuMachine.Event.Close)
            }
            onDismissRequested = { modelMenu.send(ModelMenuMachine.Event.Close) }
        }
        // The root is returned with the overlays on top of the column, in the order they were
        // added.
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An unbound fragment has no session to observe.
        if (unbound) return
        val listener = attachSessionChangeListener()
        // The session may notify from engine workers; changes are handled on the main thread
        // either directly or by a post.
        tokens += session.observe { change ->
            // Changes can arrive from the engine's workers; the UI takes them on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // A change that arrives after the view is gone is dropped, since rendering needs
                // the list.
                if (this.view != null) listener(change)
            } else {
                main.post { if (this.view != null) listener(change) }
            }
        }
        // INVISIBLE keeps the button's space, so the centered title does not shift.
        tokens += sidebarButton.observe { state -> sidebarButtonView?.visibility = if (state.hidden) View.INVISIBLE else View.VISIBLE }
        // Any read-aloud state change re-renders with PRESERVE to move the reading marker; a
        // failure also shows its message.
        tokens += readAloud.store.observe { state ->
            render(RenderScroll.PRESERVE)
            if (state is ReadAloudMachine.State.Failed) ToastPresenter.show(state.message, ToastStyle.ATTENTION)
        }
        // The slider and its catcher follow every slider state.
        tokens += effortSlider.observe { state -> renderEffortSlider(state) }
        // The composer, talk, panel and edit machines all feed renderComposer, which rebuilds the
        // composer from their combined states.
        tokens += composer.observe { renderComposer() }
        tokens += talk.observe { state ->
            talkOverlay?.let { overlay ->
                val shown = TalkModeMachine.overlay(state)
                overlay.visibility = if (shown == TalkModeMachine.Overlay.HIDDEN) View.GONE else View.VISIBLE
                overlay.render(shown)
            }
            renderComposer()
        }
        tokens += attachPanel.observe { renderComposer() }
        tokens += composerEdit.observe { renderComposer() }
        // The keyboard state reaches the field directly; the field renders it without a full
        // composer render.
        tokens += keyboard.observe { state -> input?.renderKeyboard(state) }
        tokens += voice.observe(renderVoiceHandler())
        // The account's models load after sign-in and are cleared at sign-out.
        viewLifecycleOwner.lifecycleScope.launch { engine.env.managedModels.changes.collect { refreshAfterProvidersChanged() } }
        // Preference changes are posted to the main thread and skipped once the view is gone.
        tokens += preferences.observe { key ->
            main.post {
                if (this.view == null) return@post
                when (key) {
                    // Only the fonts change; rows are redrawn without a new list.
                    Preferences.Key.CHAT_FONT -> adapter.refreshFonts()
                    Preferences.Key.USE_INDEPENDENT_SEND_BUTTON -> keyboard.send(
                        ComposerKeyboardMachine.Event.PreferenceChanged(preferences.useIndependentSendButton),
                    )
                    Preferences.Key.AUTO_READ_ALOUD -> {
                        // The machine takes the new setting, and the top bar redraws its speaker
                        // icon.
                        autoReadAloud.send(AutoReadAloudMachine.Event.PreferenceChanged(preferences.autoReadAloud))
                        renderTopBar()
                    }
                }
            }
        }
        // Seeded so the first change is not taken as a phase edge. When a reply is already
        // streaming, the frame loop starts at once.
        wasGenerating = isGenerating()
        // Sync rather than Apply, the same as on any reload of the session's defaults.
        chatDefaults.send(ChatDefaultsMachine.Event.Sync(session.conversation.defaults))
        searchWarning.send(V4SearchWarningMachine.Event.Sync(combo(session.conversation.defaults)))
        if (wasGenerating) streamRefresh.send(StreamRefreshMachine.Event.Start)
        // The first render goes to the bottom at once, then the top bar shows the model and the
        // retention state.
        render(RenderScroll.INSTANT)
        renderTopBar()
    }

    override fun onStart() {
        super.onStart()
        // The grace machine learns the screen is visible again and can stop the keep-alive.
        backgroundGrace.send(BackgroundGraceMachine.Event.BecameVisible)
    }

    override fun onStop() {
        // Passing whether a reply is still streaming lets the machine start the keep-alive only
        // when generation continues unseen.
        backgroundGrace.send(BackgroundGraceMachine.Event.BecameHidden(isGenerating()))
        super.onStop()
    }

    override fun onDestroyView() {
        // The unbound path registered nothing, so it only hands off to the superclass.
        if (unbound) return super.onDestroyView()
        // The grace machine is told before the observers are cancelled.
        backgroundGrace.send(BackgroundGraceMachine.Event.ViewDestroyed)
        // Cancelling the tokens stops all session, store and preference callbacks for this view.
        tokens.forEach { it.cancel() }
        tokens.clear()
        // Stops the frame loop and any bottom alignment still in progress, then clears every
        // pending post on the shared handler.
        streamRefresh.send(StreamRefreshMachine.Event.Stop)
        bottomScroll.send(BottomScrollMachine.Event.Cancel)
        main.removeCallbacksAndMessages(null)
        // Ends a press in progress on the hold row, so no hold phase arrives after the view is
        // gone.
        pressDriver?.cancel()
        // Only a capture or transcription in flight is cancelled; idle, denied and failed states
        // need nothing.
        when (voice.state) {
            is VoiceInputMachine.State.Recording,
            VoiceInputMachine.State.RequestingPermission,
            VoiceInputMachine.State.Transcribing -> voice.send(VoiceInputMachine.Event.Cancel)
            else -> Unit
        }
        // Tells auto read-aloud the conversation is leaving, then stops any playback in progress.
        autoReadAloud.send(AutoReadAloudMachine.Event.ConversationChanged)
        readAloud.stop()
        // Closes an attachment preview left open.
        preview.close()
        // Nulling every view lets late effects and callbacks find no view and return early.
        menuView = null
        effortSliderView = null
        effortCatcher = null
        list = null
        emptyView = null
        jumpButton = null
        sidebarButtonView = null
        modelButton = null
        newChatButton = null
        autoReadButton = null
        temporaryTitle = null
        input = null
        holdRow = null
        holdLabel = null
        attachButton = null
        trailingButton = null
        chipRow = null
        attachmentStrip = null
        attachmentScroll = null
        searchChip = null
        thinkingChip = null
        panelView = null
        talkOverlay = null
        pressDriver = null
        // The superclass is called last, after everything tied to the view is released.
        super.onDestroyView()
    }

    // ---- Handlers bound as callbacks ---------------------------------------------------------

    /**
     * Binds handleCellEvent to this fragment as a message cell callback.
     */
    private fun cellEventHandler(): (MessageCellEvent) -> Unit = { event ->
        handleCellEvent(event)
    }

    /**
     * Binds handleComposer to this fragment as a composer event callback.
     */
    private fun composerEventHandler(): (ComposerUiEvent) -> Unit =
        { event -> handleComposer(event) }

    /**
     * Binds renderVoice to this fragment as a voice state callback.
     */
    private fun renderVoiceHandler(): (VoiceInputMachine.State) -> Unit =
        { state -> renderVoice(state) }

    /**
     * Binds handleChange to this fragment as a session change callback.
     */
    private fun attachSessionChangeListener(): (ChatSession.Change) -> Unit =
        { change -> handleChange(change) }

    /**
     * Binds formatErrorMessage to this fragment as a plain string-mapping function.
     */
    private fun formatErrorMessageRef(): (String) -> String =
        { message -> formatErrorMessage(message) }

    /** An error key from the engine in the user's words. */
    internal fun formatErrorMessage(message: String): String = ErrorMessages.format(requireContext(), message)

    /**
     * A null appContext throws only if prepare invokes the error formatter.
     */
    private fun prepareChatList(appContext: Context?, input: ChatListInput): ChatListOutput =
        ChatListPresentation.prepare(input) { message ->
            ErrorMessages.format(appContext!!, message)
        }

    // ---- Session changes ----------------------------------------------------------------------

    internal fun handleChange(change: ChatSession.Change) {
        // The session's phase begins and ends around Structure changes, and the stream's states
        // arrive as Generation changes; either may be the first to show a new phase.
        val generating = isGenerating()
        // Both Structure and Generation changes can be the first to show a new phase, so the edge
        // is checked before either is handled.
        if (generating != wasGenerating) phaseChanged(generating)
        when (change) {
            is ChatSession.Change.Generation -> {
                // While generating, the frame loop renders; once generation stops, this renders
                // the final state.
                if (!generating) render(followScroll())
                renderTopBar()
            }
            is ChatSession.Change.History -> {
                // A send waiting for history goes ahead when history is Ready and is cancelled
                // when loading failed or was closed; other states keep it waiting.
                if (composer.state is ComposerMachine.State.WaitingForHistory) {
                    when (change.state) {
                        HistoryLoadMachine.State.Ready -> composer.send(ComposerMachine.Event.HistoryReady)
                        is HistoryLoadMachine.State.Failed,
                        HistoryLoadMachine.State.Closed -> composer.send(ComposerMachine.Event.WaitCancelled)
                        else -> Unit
                    }
                }
                // A Ready history may add rows, so they are rendered in place.
                if (change.state == HistoryLoadMachine.State.Ready) render(RenderScroll.PRESERVE)
            }
            // While a reply streams, the next frame picks the content up.
            is ChatSession.Change.Content ->
                if (streamRefresh.state == StreamRefreshMachine.State.Stopped) render(followScroll())
            is ChatSession.Change.Title -> renderTopBar()
            // The leaf may have moved with a new message or a branch switch, so the history window
            // and the defaults are resynced before rendering.
            ChatSession.Change.Structure -> {
                historyWindow.send(ChatHistoryWindowMachine.Event.SyncLeaf(session.conversation.currentLeafID))
                chatDefaults.send(ChatDefaultsMachine.Event.Sync(session.conversation.defaults))
                render(followScroll())
                renderTopBar()
            }
            is ChatSession.Change.Error -> ToastPresenter.show(formatErrorMessageRef()(change.message), ToastStyle.ATTENTION)
            // The host decides what happens to a conversation deleted elsewhere; it receives the
            // conversation id.
            ChatSession.Change.DeletedRemotely -> onCloudDeletion?.invoke(session.conversation.id)
        }
    }

    /**
     * Checks isInitialized first because onStop and handleChange can run on a fragment that never
     * received a session.
     */
    private fun isGenerating(): Boolean =
        ::session.isInitialized && session.phase is SessionPhaseMachine.State.Generating

    /** The reply started or finished: streaming frames, keep-alive, composer and auto read-aloud follow. */
    private fun phaseChanged(generating: Boolean) {
        // Recorded first, so later checks in this pass see the new phase.
        wasGenerating = generating
        // The grace machine needs the phase to decide whether a hidden screen keeps the process
        // alive.
        backgroundGrace.send(BackgroundGraceMachine.Event.PhaseChanged(generating))
        if (generating) {
            // Remembered so the finished reply can be found after the phase no longer carries the
            // id.
            generatingID = (session.phase as? SessionPhaseMachine.State.Generating)?.nodeID
            streamRefresh.send(StreamRefreshMachine.Event.Start)
            composer.send(ComposerMachine.Event.GenerationStarted)
        } else {
            streamRefresh.send(StreamRefreshMachine.Event.Stop)
            composer.send(ComposerMachine.Event.GenerationEnded)
            // Looked up in the tree after generation ends. Only a reply with FINISHED status is
            // offered to auto read-aloud, so stopped or failed replies are not read.
            val finished = generatingID?.let { session.tree.get(it) }
            generatingID = null
            if (finished != null && finished.status == MessageStatus.FINISHED) {
                autoReadAloud.send(AutoReadAloudMachine.Event.ReplyCompleted(finished.id, finished.text))
            }
        }
        // The trailing button switches between send and stop, so the composer is redrawn on every
        // edge.
        renderComposer()
    }

    // ---- Rendering ----------------------------------------------------------------------------

    /** Rebuilds the rows for the displayed page and scrolls as [scroll] asks. */
    private fun render(scroll: RenderScroll) {
        // Without the list there is nothing to render into.
        val recycler = list ?: return
        // The previous adapter snapshot lets prepareChatList work out the update, and the window
        // picks which page of history to show.
        val output = prepareChatList(
            context?.applicationContext,
            ChatListInput(
                session = session.presentationSnapshot(),
                thinkingExpanded = thinking.state.expanded,
                readingAloudID = readAloud.store.state.messageID,
                previous = adapter.snapshot,
                scroll = scroll,
                window = historyWindow.state,
            ),
        )
        // The update and the page are stored together, so page always describes what the adapter
        // shows.
        adapter.submit(output.update)
        page = output.page
        emptyView?.visibility = if (session.isEmpty) View.VISIBLE else View.GONE
        when (output.scroll) {
            // Posted, so the scroll happens after the list has taken the new rows.
            RenderScroll.INSTANT -> recycler.post { scrollToBottom(false) }
            RenderScroll.SMOOTH -> recycler.post { scrollToBottom(true) }
            // PRESERVE leaves the scroll position as the user had it.
            RenderScroll.PRESERVE -> Unit
        }
        // Rendering can change whether the latest page is shown, so the jump button is
        // reconsidered.
        renderJump()
    }

    /** While following, new content keeps the list at its bottom. */
    private fun followScroll(): RenderScroll =
        if (scrollFollow.state == ScrollFollowMachine.State.Following && page?.atLatest != false) RenderScroll.INSTANT
        else RenderScroll.PRESERVE

    private fun scrollToBottom(animated: Boolean) {
        // Every bottom scroll is a request to the bottom-scroll machine, which sequences the
        // layout, reveal and align steps.
        bottomScroll.send(BottomScrollMachine.Event.Request(animated))
    }

    /** Brings the last row's bottom edge to the list's bottom, once the rows are laid out. */
    private val bottomScroll = Store(BottomScrollMachine.State.Unanchored as BottomScrollMachine.State, BottomScrollMachine) { effect, send ->
        val recycler = list ?: return@Store
        // Sequence: RequestLayout measures on the next frame, RevealLastItem brings the last row
        // into layout, and AlignBottom then scrolls its bottom edge onto the list's padded bottom.
        when (effect) {
            BottomScrollMachine.Effect.RequestLayout -> recycler.post { send(BottomScrollMachine.Event.Layout(bottomLayout())) }
            // scrollToPosition only ensures the last row is laid out; the exact alignment follows
            // on the next frame.
            BottomScrollMachine.Effect.RevealLastItem -> {
                recycler.scrollToPosition(adapter.itemCount - 1)
                recycler.post { send(BottomScrollMachine.Event.LastItemPositioned) }
            }
            is BottomScrollMachine.Effect.AlignBottom -> {
                val distance = distanceFromBottomPx(recycler)
                if (effect.animated) {
                    // A smooth scroll's end is reported by the scroll listener, which sends
                    // ScrollFinished when the list goes idle in the Scrolling state.
                    recycler.smoothScrollBy(0, distance)
                } else {
                    recycler.scrollBy(0, distance)
                    // An instant scroll completes synchronously, so its end is posted straight
                    // back.
                    recycler.post { send(BottomScrollMachine.Event.ScrollFinished) }
                }
            }
        }
    }

    /**
     * Unavailable means there are no rows or the list is not laid out; LastItemMissing means the
     * last row has no view holder yet; Ready carries the remaining distance in pixels.
     */
    private fun bottomLayout(): BottomScrollMachine.Layout {
        val recycler = list ?: return BottomScrollMachine.Layout.Unavailable
        val last = adapter.itemCount - 1
        if (last < 0 || !recycler.isLaidOut) return BottomScrollMachine.Layout.Unavailable
        if (recycler.findViewHolderForAdapterPosition(last) == null) return BottomScrollMachine.Layout.LastItemMissing
        return BottomScrollMachine.Layout.Ready(distanceFromBottomPx(recycler).toDouble())
    }

    /** How far the last row's bottom edge lies below the list's; estimated from the scroll range while that row is not laid out. */
    private fun distanceFromBottomPx(recycler: RecyclerView): Int {
        // Example: the last row's bottom at 1900 px, list height 1800 and bottom padding 30 gives
        // 1900 − 1770 = 130 px to scroll.
        val last = recycler.findViewHolderForAdapterPosition(adapter.itemCount - 1)?.itemView
        if (last != null) return (last.bottom - (recycler.height - recycler.paddingBottom)).coerceAtLeast(0)
        // Fallback example: range 5000, offset 3000 and extent 1800 gives 200 px; negative results
        // are clamped to 0.
        return (recycler.computeVerticalScrollRange() - recycler.computeVerticalScrollOffset() -
            recycler.computeVerticalScrollExtent()).coerceAtLeast(0)
    }

    private fun renderJump() {
        // The button is wanted when the user detached from the bottom or when an older page is
        // shown, even while following.
        val detached = scrollFollow.state == ScrollFollowMachine.State.Detached || page?.atLatest == false
        jumpButton?.let { button ->
            (button.parent as? View)?.visibility = if (detached && !session.isEmpty) View.VISIBLE else View.GONE
            button.visibility = View.VISIBLE
        }
    }

    private fun jumpToLatest() {
        // An older page is replaced by the latest first, then following resumes, which triggers
        // the scroll to the bottom.
        if (page?.atLatest == false) historyWindow.send(ChatHistoryWindowMachine.Event.JumpToLatest)
        scrollFollow.send(ScrollFollowMachine.Event.JumpTapped)
        renderJump()
    }

    /** Scrolling drives follow/detach and loads older or newer pages at the list's ends. */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                // A drag interrupts any bottom alignment in progress.
                RecyclerView.SCROLL_STATE_DRAGGING -> bottomScroll.send(BottomScrollMachine.Event.UserBegan)
                // Idle after a machine-driven scroll ends that scroll; otherwise it ends a user
                // gesture, with whether the list is now at its very bottom.
                RecyclerView.SCROLL_STATE_IDLE -> if (bottomScroll.state == BottomScrollMachine.State.Scrolling) {
                    bottomScroll.send(BottomScrollMachine.Event.ScrollFinished)
                } else {
                    bottomScroll.send(BottomScrollMachine.Event.UserEnded(!recyclerView.canScrollVertically(1)))
                }
            }
            // Every state is mapped, so the gesture machine sees drags, flings and their end.
            scrollGesture.send(
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> ScrollGestureMachine.Event.DragStarted
                    RecyclerView.SCROLL_STATE_SETTLING -> ScrollGestureMachine.Event.Settling
                    else -> ScrollGestureMachine.Event.Settled
                },
            )
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The distance is converted to dp before it reaches the follow machine. Example: 300
            // px at density 3 is 100 dp.
            if (scrollGesture.state.isUserScrolling) {
                val distance = distanceFromBottomPx(recyclerView) / recyclerView.resources.displayMetrics.density
                scrollFollow.send(ScrollFollowMachine.Event.UserDragged(distance.toDouble()))
            }
            // Being at the very bottom, however the list got there, resumes following.
            if (!recyclerView.canScrollVertically(1)) scrollFollow.send(ScrollFollowMachine.Event.ReachedBottom)
            val current = page
            if (current != null && scrollGesture.state.isUserScrolling) {
                // Pages load only during a user scroll. The top edge loads older rows when an
                // older id exists, and the bottom edge loads newer rows while the latest page is
                // not shown; the top is checked first.
                if (!recyclerView.canScrollVertically(-1) && current.olderID != null) {
                    historyWindow.send(ChatHistoryWindowMachine.Event.Older(current))
                } else if (!recyclerView.canScrollVertically(1) && !current.atLatest) {
                    historyWindow.send(ChatHistoryWindowMachine.Event.Newer(current))
                }
            }
            // Each scroll step reconsiders the jump button.
            renderJump()
        }
    }

    private fun buildTopBar(context: Context): View {
        val bar = FrameLayout(context).apply {
            // Side padding only; the fixed height comes from the layout params in onCreateView.
            setPadding(context.chatDpInt(8f), 0, context.chatDpInt(8f), 0)
        }
        // The tap is handed to the host through onToggleSidebar.
        sidebarButtonView = HarpBarButton.make(
            context,
            icon = Icon.Sidebar,
            contentDescription = L10n.chatOpenSidebar(context),
        ) { onToggleSidebar?.invoke() }.apply { id = R.id.chat_list_sidebar }
        bar.addView(sidebarButtonView, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.START or Gravity.CENTER_VERTICAL))

        val center = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // Its title and icon are set by renderTopBar; a tap opens the model menu with a light
        // haptic.
        modelButton = HarpButton(context).apply {
            id = R.id.chat_list_model
            setOnClickListener {
                Haptics.light(it)
                modelMenu.send(ModelMenuMachine.Event.Open)
            }
        }
        center.addView(modelButton, LinearLayout.LayoutParams(WRAP, WRAP))
        // Hidden until renderTopBar finds a temporary conversation.
        temporaryTitle = AppCompatTextView(context).apply {
            id = R.id.chat_list_temporary_title
            text = L10n.chatTemporaryTitle(context)
            applyHarpType(Tokens.Font.caption)
            setTextColor(Tokens.Color.textSecondary.resolve(context))
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        center.addView(temporaryTitle, LinearLayout.LayoutParams(WRAP, WRAP))
        bar.addView(center, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))

        val trailing = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        autoReadButton = HarpBarButton.make(context, icon = Icon.SpeakerOff) {
            // There is no observer on the auto read-aloud store, so the top bar is redrawn right
            // after the toggle.
            autoReadAloud.send(AutoReadAloudMachine.Event.Toggled)
            renderTopBar()
        }
        trailing.addView(autoReadButton, LinearLayout.LayoutParams(WRAP, WRAP))
        newChatButton = HarpBarButton.make(context, icon = Icon.NewChat) {
            // The action is worked out at tap time from the retention and whether the chat is
            // empty, the same inputs renderTopBar uses for the icon.
            if (::session.isInitialized) onTopBarAction?.invoke(ChatTopBarAction.of(session.retention, session.isEmpty))
        }.apply { id = R.id.chat_list_new_chat }
        trailing.addView(newChatButton, LinearLayout.LayoutParams(WRAP, WRAP))
        bar.addView(trailing, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END or Gravity.CENTER_VERTICAL))
        return bar
    }

    /** Model title, temporary marker and the trailing action for the current session. */
    private fun renderTopBar() {
        // Without a context nothing is shown, so rendering is skipped.
        val context = context ?: return
        val defaults = session.conversation.defaults
        val infos = currentInfos()
        // The display name is looked up among the current provider's models only.
        val name = ChatListGeneration.displayName(infos, defaults.model)
        modelButton?.let { button ->
            button.render(HarpButtonSpec(
                kind = HarpButtonKind.Plain,
                title = name,
                trailing = Icon.ChevronDown,
                iconSizeDp = 12f,
                titleStyle = Tokens.Font.headline,
            ))
            // The accessibility label names the current model.
            button.contentDescription = getString(R.string.chat_list_model_menu_description, name)
        }
        autoReadButton?.let { button ->
            val enabled = autoReadAloud.state.isEnabled
            // The icon shows the current setting, while the label describes the action a tap will
            // take.
            HarpBarButton.update(
                button,
                icon = if (enabled) Icon.Speaker else Icon.SpeakerOff,
                contentDescription = if (enabled) L10n.chatAutoReadAloudTurnOff(context) else L10n.chatAutoReadAloudTurnOn(context),
            )
        }
        // A temporary conversation shows the caption under the model name.
        val temporary = session.retention == ConversationRetention.TEMPORARY
        temporaryTitle?.visibility = if (temporary) View.VISIBLE else View.GONE
        newChatButton?.let { button ->
            val action = ChatTopBarAction.of(session.retention, session.isEmpty)
            // Each trailing action has its own icon and label, and a tap sends the same action to
            // the host.
            HarpBarButton.update(
                button,
                icon = when (action) {
                    ChatTopBarAction.NEW_CHAT -> Icon.NewChat
                    ChatTopBarAction.START_TEMPORARY -> Icon.TemporaryChat
                    ChatTopBarAction.END_TEMPORARY -> Icon.TemporaryChatOn
                },
                contentDescription = when (action) {
                    ChatTopBarAction.NEW_CHAT -> L10n.chatNewChat(context)
                    ChatTopBarAction.START_TEMPORARY -> L10n.chatTemporaryTurnOn(context)
                    ChatTopBarAction.END_TEMPORARY -> L10n.chatTemporaryTurnOff(context)
                },
            )
        }
    }

    /** The empty conversation's mark and greeting, with a note that a temporary chat is not kept. */
    private fun buildEmpty(context: Context): View = EmptyStateCellView(context, greeting).apply {
        // A temporary conversation gets a note under the greeting; this is decided once, when the
        // view is built.
        id = R.id.chat_list_empty
        if (session.retention == ConversationRetention.TEMPORARY) {
            addView(AppCompatTextView(context).apply {
                text = L10n.chatTemporarySubtitle(context)
                applyHarpType(Tokens.Font.callout)
                setTextColor(Tokens.Color.textSecondary.resolve(context))
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = context.chatDpInt(8f) })
        }
    }

    // ---- Model menu and generation defaults ---------------------------------------------------

    private fun menuData(): ChatListModelMenuData {
        val defaults = session.conversation.defaults
        // groupBy keeps the order in which providers first appear in models, and each group takes
        // its display name from its first model.
        val groups = models.groupBy { it.providerId }.map { (providerId, choices) ->
            ChatListModelGroup(providerId.rawValue, choices.first().providerName, choices.map { it.model })
        }
        val infos = currentInfos()
        // The efforts and the selected effort come from the current provider's model list, so an
        // unknown model yields whatever ChatListGeneration returns for it.
        return ChatListModelMenuData(
            groups = groups,
            selectedProviderId = defaults.providerId.rawValue,
            selectedModel = defaults.model,
            supportedEfforts = ChatListGeneration.supportedEfforts(infos, defaults.model),
            selectedEffort = ChatListGeneration.effectiveEffort(infos, defaults),
            selectedLength = defaults.contextLength,
        )
    }

    /**
     * Read fresh on every call, so an edit carries the efforts of the model selected right now.
     */
    private fun supportedEfforts(): List<ThinkingEffort> =
        ChatListGeneration.supportedEfforts(currentInfos(), session.conversation.defaults.model)

    /** The models of the chat's current provider. */
    private fun currentInfos(): List<ModelInfo> {
        val providerId = session.conversation.defaults.providerId
        // Narrows all models to the chat's provider; the menus, chips and the top bar work from
        // this list.
        return models.filter { it.providerId == providerId }.map { it.model }
    }

    private fun selectModel(providerId: String, modelId: String) {
        // The menu closes first, so it never shows a stale selection while the session switches.
        modelMenu.send(ModelMenuMachine.Event.Close)
        val session = session
        lifecycleScope.launch {
            val selected = session.selectModel(ProviderID(providerId), modelId)
            // If the session declines the model, a toast appears and nothing is resynced.
            if (!selected) {
                ToastPresenter.show(getString(R.string.chat_list_model_unavailable), ToastStyle.ATTENTION)
                return@launch
            }
            chatDefaults.send(ChatDefaultsMachine.Event.Sync(session.conversation.defaults))
            // Apply, not Sync, because this follows the user's own choice.
            searchWarning.send(V4SearchWarningMachine.Event.Apply(combo(session.conversation.defaults)))
            renderTopBar()
            renderComposer()
        }
    }

    private fun editDefaults(
        thinkingEffort: ThinkingEffort? = null,
        webSearch: Boolean? = null,
        contextLength: ContextLength? = null,
    ) {
        // Unchanged fields stay null; the machine merges the edit with the current defaults and
        // receives the model's supported efforts alongside it.
        chatDefaults.send(ChatDefaultsMachine.Event.Edit(
            thinkingEffort = thinkingEffort,
            webSearch = webSearch,
            contextLength = contextLength,
            supportedEfforts = supportedEfforts(),
        ))
    }

    private fun persistDefaults(defaults: ChatDefaults) {
        val session = session
        // The web-search flag is also written to the global preferences, beyond this chat.
        preferences.webSearch = defaults.webSearch
        // The warning is applied at once from the new defaults, before the session stores them.
        searchWarning.send(V4SearchWarningMachine.Event.Apply(combo(defaults)))
        lifecycleScope.launch {
            // The top bar and the composer are redrawn only after setDefaults returns, so they
            // read the stored values.
            session.setDefaults(defaults)
            renderTopBar()
            renderComposer()
        }
    }

    private fun combo(defaults: ChatDefaults) =
        GenerationCombo(defaults.model, defaults.thinkingEffort, defaults.webSearch)

    private fun commitEffort(index: Int) {
        val options = menuData().effortOptions
        // An index outside the current options is ignored, so a commit that arrives after the
        // model changed edits nothing.
        options.getOrNull(index)?.let { editDefaults(thinkingEffort = it) }
    }

    private fun renderEffortSlider(state: EffortSliderMachine.State) {
        val slider = effortSliderView ?: return
        val shown = state is EffortSliderMachine.State.Shown
        slider.visibility = if (shown) View.VISIBLE else View.GONE
        // The catcher follows the slider, so taps outside an open slider close it.
        effortCatcher?.visibility = if (shown) View.VISIBLE else View.GONE
        // The slider animates between its states.
        slider.render(state, animated = true)
    }

    /** The thinking chip: a plain toggle for two levels, the effort slider for more. */
    private fun openThinking() {
        val data = menuData()
        val options = data.effortOptions
        // More than two levels open the slider at the selected effort. When that effort is not in
        // the list, indexOf gives −1 and the slider starts at 0.
        if (options.size > 2) {
            val context = requireContext()
            effortSliderView?.configure(
                options.map { ChatListGeneration.effortTitle(context, it) },
                firstIsOff = options.first() == ThinkingEffort.OFF,
            )
            effortSlider.send(EffortSliderMachine.Event.Open(options.indexOf(data.selectedEffort).coerceAtLeast(0), options.size))
        } else if (options.size == 2) {
            // Exactly two levels flip: with options OFF and HIGH and OFF selected, the choice
            // becomes HIGH. With fewer than two, nothing happens.
            editDefaults(thinkingEffort = if (data.selectedEffort == options[0]) options[1] else options[0])
        }
    }

    // ---- Message cell events ----------------------------------------------------------------

    internal fun handleCellEvent(event: MessageCellEvent) {
        // Cell events that arrive while detached are dropped.
        val context = context ?: return
        when (event) {
            is MessageCellEvent.Copy -> {
                val node = node(event.messageID) ?: return
                // A plain-text clip with no label; the toast confirms the copy.
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(null, node.text))
                ToastPresenter.show(L10n.messageCopied(context), ToastStyle.SUCCESS)
            }
            is MessageCellEvent.ReadAloud -> {
                val node = node(event.messageID) ?: return
                readAloud.toggle(node.id, node.text)
            }
            is MessageCellEvent.Regenerate -> {
                // Following resumes, so the new reply streams in view.
                scrollFollow.send(ScrollFollowMachine.Event.NewMessageSent)
                launchSession { regenerate(event.messageID) }
            }
            is MessageCellEvent.Share -> {
                val node = node(event.messageID) ?: return
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, node.text)
                }
                // A chooser is shown every time rather than a default share target.
                startActivity(Intent.createChooser(send, null))
            }
            is MessageCellEvent.CitationTapped -> openSources(event.messageID, event.index)
            is MessageCellEvent.ShowSources -> openSources(event.messageID, null)
            is MessageCellEvent.Edit -> beginEdit(event.messageID)
            is MessageCellEvent.SelectText -> {
                val node = node(event.messageID) ?: return
                // The selection sheet is hosted on the child manager under the shared sheet tag.
                ChatCells.selectTextSheet(node.text).show(childFragmentManager, TAG_SHEET)
            }
            is MessageCellEvent.PreviewAttachment -> preview.open(event.file, event.gallery)
            is MessageCellEvent.OpenURL -> openURL(event.url)
            is MessageCellEvent.ToggleThinking -> {
                thinking.send(ThinkingExpansionMachine.Event.Toggle(event.messageID))
                // PRESERVE keeps the toggled row in place instead of jumping to the bottom.
                render(RenderScroll.PRESERVE)
            }
            is MessageCellEvent.ContinueGenerating -> {
                scrollFollow.send(ScrollFollowMachine.Event.NewMessageSent)
                launchSession { continueGenerating(event.messageID) }
            }
            is MessageCellEvent.SwitchBranch -> launchSession { switchBranch(event.messageID, event.offset) }
            is MessageCellEvent.EditReply -> {
                val node = node(event.messageID) ?: return
                // Only replies the session allows are opened in the editor, whose result returns
                // through the listener set in onCreate.
                if (!session.canEditReply(node.id)) return
                EditMessageFragment.newInstance(node.id, node.text).show(childFragmentManager, TAG_EDIT_REPLY)
            }
            is MessageCellEvent.ReplyHistory -> {
                if (node(event.messageID) == null) return
                // The dialog receives the session and lifecycleScope to browse earlier versions of
                // the reply.
                ReplyHistoryDialog(context, session, event.messageID, lifecycleScope).show()
            }
        }
    }

    /**
     * Returns null for an id no longer in the tree, which each cell handler treats as nothing to
     * do.
     */
    private fun node(id: String): MessageNode? = session.tree.get(id)

    private fun launchSession(block: suspend ChatSession.() -> Unit) {
        val session = session
        // The session is captured before the launch, so the block runs on the session bound at tap
        // time.
        lifecycleScope.launch { session.block() }
    }

    private fun openSources(messageID: String, index: Int?) {
        // Sources are read from the row currently displayed; a message not on screen opens
        // nothing.
        val row = adapter.snapshot.firstOrNull {
            it is MessageRow.Assistant && it.messageID == messageID
        } as? MessageRow.Assistant ?: return
        // A single target opens straight away; otherwise a sheet lists the results with the tapped
        // one highlighted.
        when (val destination = ChatCells.sourcesDestination(row, index)) {
            is SourcesDestination.DirectOpen -> openURL(destination.url)
            is SourcesDestination.Panel -> ChatCells.sourcesSheet(destination.results, destination.highlightURL)
                .also { sheet -> sheet.onOpenURL = { url -> openURL(url) } }
                .show(childFragmentManager, TAG_SHEET)
        }
    }

    private fun openURL(url: String) {
        // A link with no app to open it shows a generic error toast instead of crashing.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            ToastPresenter.show(L10n.commonError(requireContext()), ToastStyle.ATTENTION)
        }
    }

    /** Puts a sent message back into the composer for editing. */
    private fun beginEdit(messageID: String) {
        val node = node(messageID) ?: return
        // The message's attachments are carried into the edit by their local file ids.
        val ids = node.parts.filterIsInstance<Part.Attachment>().map { it.localFileID }
        // The machine receives the current draft and composer state along with the target, so
        // leaving the edit can hand them back.
        composerEdit.send(ComposerEditMachine.Event.Begin(
            target = ComposerEditMachine.Target(messageID, ComposerEditMachine.Draft(node.text, ids)),
            previous = currentDraft(),
            composer = composer.state,
        ))
        // Focusing also switches from talk mode to the keyboard.
        focusComposer()
    }

    private fun currentDraft(): ComposerEditMachine.Draft =
        ComposerEditMachine.Draft(input?.text?.toString().orEmpty(), pending.map { it.id })

    private fun fillDraft(draft: ComposerEditMachine.Draft) {
        pending.clear()
        // Ids the repository no longer knows are dropped, so the draft may come back with fewer
        // attachments.
        draft.attachmentIDs.mapNotNullTo(pending) { engine.env.repository.attachment(it) }
        setInputText(draft.text)
        // The composer machine learns the new count, which can turn send on or off.
        composer.send(ComposerMachine.Event.AttachmentsChanged(pending.size))
        renderComposer()
    }

    // ---- Composer -------------------------------------------------------------------------------

    internal fun handleComposer(event: ComposerUiEvent) {
        when (event) {
            is ComposerUiEvent.TextChanged -> composer.send(ComposerMachine.Event.TextChanged(event.text))
            // Focusing the field closes the attach panel.
            ComposerUiEvent.TextFocused -> attachPanel.send(AttachPanelMachine.Event.Dismiss)
            is ComposerUiEvent.TrailingTapped -> when (event.button) {
                ComposerMachine.Button.SEND -> send()
                ComposerMachine.Button.STOP -> {
                    // Stopping while a send waits for history cancels that wait, then the session
                    // is stopped anyway.
                    if (composer.state is ComposerMachine.State.WaitingForHistory) {
                        composer.send(ComposerMachine.Event.WaitCancelled)
                    }
                    launchSession { stop() }
                }
                ComposerMachine.Button.MIC,
                ComposerMachine.Button.RECORDING -> composer.send(ComposerMachine.Event.MicTapped)
                // A busy button ignores taps.
                ComposerMachine.Button.BUSY -> Unit
            }
            ComposerUiEvent.TogglePanel -> attachPanel.send(AttachPanelMachine.Event.Toggle)
            ComposerUiEvent.ToggleSearch -> {
                val defaults = session.conversation.defaults
                val enable = !defaults.webSearch
                // Turning search on needs the key checked here unless the chat already uses the
                // provider named in the check. Turning it off is always allowed.
                if (enable && defaults.providerId != ProviderID.deepseek && !engine.env.hasDeepSeekKey) {
                    ToastPresenter.show(L10n.deepSeekKeyRequired(requireContext()), ToastStyle.ATTENTION)
                } else {
                    editDefaults(webSearch = enable)
                }
            }
            ComposerUiEvent.ToggleThinking -> openThinking()
            ComposerUiEvent.ToggleTalkMode -> {
                talk.send(TalkModeMachine.Event.ToggleMode)
                // Entering idle voice mode hides the keyboard, since the field disappears.
                if (talk.state == TalkModeMachine.State.VoiceIdle) hideKeyboard()
            }
            // The machine receives the composer state so leaving the edit can restore it.
            ComposerUiEvent.CancelEdit -> composerEdit.send(ComposerEditMachine.Event.Cancel(composer.state))
            is ComposerUiEvent.Panel -> handlePanel(event.action)
            is ComposerUiEvent.RemoveAttachment -> {
                // Removes by local file id, then tells the machine the new count and redraws the
                // strip.
                pending.removeAll { it.id == event.localFileID }
                composer.send(ComposerMachine.Event.AttachmentsChanged(pending.size))
                renderComposer()
            }
            is ComposerUiEvent.OpenAttachment -> {
                // Only a pending attachment can be previewed here; an unknown id is ignored.
                val record = pending.firstOrNull { it.id == event.localFileID } ?: return
                preview.open(AttachmentPreviewMachine.File(record.id, record.name, record.mime))
            }
            is ComposerUiEvent.Hold -> talk.send(
                when (val phase = event.phase) {
                    // Each hold phase maps to one talk event; a drag reports whether the finger is
                    // in the cancel zone.
                    ComposerUiEvent.HoldPhase.Began -> TalkModeMachine.Event.PressBegan
                    is ComposerUiEvent.HoldPhase.Dragged -> TalkModeMachine.Event.Dragged(phase.inCancelZone)
                    ComposerUiEvent.HoldPhase.Ended -> TalkModeMachine.Event.Released
                    ComposerUiEvent.HoldPhase.Interrupted -> TalkModeMachine.Event.PressInterrupted
                },
            )
        }
    }

    /** Send tapped: an edit in progress is committed, otherwise the draft is sent once history is ready. */
    private fun send() {
        // During an edit, send submits the edit with the current draft instead of sending a new
        // message.
        if (composerEdit.state is ComposerEditMachine.State.Editing) {
            composerEdit.send(ComposerEditMachine.Event.Submit(currentDraft()))
            return
        }
        // Only Ready or Closed history lets the send go ahead now; any other state makes the
        // composer wait, and handleChange resumes or cancels the wait.
        if (session.historyState == HistoryLoadMachine.State.Ready ||
            session.historyState == HistoryLoadMachine.State.Closed
        ) {
            composer.send(ComposerMachine.Event.SendTapped)
        } else {
            composer.send(ComposerMachine.Event.WaitForHistory)
        }
    }

    private fun runComposer(effect: ComposerMachine.Effect) {
        when (effect) {
            is ComposerMachine.Effect.Send -> {
                // The text is trimmed, and the pending attachments are moved out before the
                // launch, so a second send cannot repeat them.
                val text = effect.draft.text.trim()
                val attachments = pending.map { PendingAttachment(it) }
                pending.clear()
                scrollFollow.send(ScrollFollowMachine.Event.NewMessageSent)
                // The panel closes, and following resumes for the new message.
                attachPanel.send(AttachPanelMachine.Event.Dismiss)
                launchSession { send(text, attachments) }
            }
            // Clearing the field also fires the text watcher, which tells the composer machine the
            // text is empty.
            ComposerMachine.Effect.ClearInput -> {
                setInputText("")
                renderComposer()
            }
            ComposerMachine.Effect.WaitForHistory -> Unit
            // The voice machine asks for permission before recording if needed.
            ComposerMachine.Effect.StartRecording -> voice.send(VoiceInputMachine.Event.Start)
            ComposerMachine.Effect.StopRecording -> {
                // Stop keeps and transcribes a recording; anything earlier, such as a pending
                // permission request, is cancelled.
                if (voice.state is VoiceInputMachine.State.Recording) voice.send(VoiceInputMachine.Event.Stop)
                else voice.send(VoiceInputMachine.Event.Cancel)
            }
            is ComposerMachine.Effect.Insert -> setInputText(effect.text)
        }
    }

    private fun runTalk(effect: TalkModeMachine.Effect) {
        when (effect) {
            TalkModeMachine.Effect.BeginCapture -> {
                // The keyboard is hidden before capture begins.
                hideKeyboard()
                voice.send(VoiceInputMachine.Event.Start)
            }
            is TalkModeMachine.Effect.EndCapture ->
                if (effect.send && VoiceInputMachine.isTooShort(voice.state)) {
                    // A hold shorter than MIN_SECONDS is dropped, not transcribed.
                    voice.send(VoiceInputMachine.Event.Cancel)
                    // A synthetic Failed state reuses renderVoice, which shows the too-short toast
                    // and, through voiceFailed, resets the composer, talk and voice machines.
                    renderVoice(VoiceInputMachine.State.Failed("empty"))
                } else {
                    // A release sends the capture for transcription; a release in the cancel zone
                    // or an interruption discards it.
                    voice.send(if (effect.send) VoiceInputMachine.Event.Stop else VoiceInputMachine.Event.Cancel)
                }
            TalkModeMachine.Effect.SubmitTranscript -> {
                // A blank transcript is dropped without sending. The stash is cleared either way.
                val text = talkTranscript?.trim().orEmpty()
                talkTranscript = null
                if (text.isNotEmpty()) {
                    scrollFollow.send(ScrollFollowMachine.Event.NewMessageSent)
                    // The pending attachments go out with the spoken message and are cleared, just
                    // as with a typed send.
                    val attachments = pending.map { PendingAttachment(it) }
                    pending.clear()
                    renderComposer()
                    launchSession { send(text, attachments) }
                }
            }
            is TalkModeMachine.Effect.Haptic -> view?.let { v ->
                when (effect.style) {
                    // Each haptic style has its own strength: medium for the press, light on
                    // entering the cancel zone, selection on leaving it.
                    TalkModeMachine.HapticStyle.PRESS -> Haptics.medium(v)
                    TalkModeMachine.HapticStyle.ENTER_CANCEL -> Haptics.light(v)
                    TalkModeMachine.HapticStyle.LEAVE_CANCEL -> Haptics.selection(v)
                }
            }
        }
    }

    private fun handlePanel(action: AttachmentPanelAction) {
        when (action) {
            AttachmentPanelAction.Camera -> picker.openCamera()
            AttachmentPanelAction.Photos -> picker.openPhotos()
            AttachmentPanelAction.Files -> picker.openFiles()
            // Images the model cannot take produce a toast and return early, leaving the panel
            // open.
            AttachmentPanelAction.ImagesUnsupported -> {
                ToastPresenter.show(L10n.attachImagesUnsupported(requireContext()), ToastStyle.ATTENTION)
                return
            }
            is AttachmentPanelAction.Recent -> {
                // A photo id that is no longer listed returns early, also leaving the panel open.
                val photo = recentPhotos.firstOrNull { it.id == action.photoId } ?: return
                attachRecent(photo)
            }
        }
        // Any other action closes the panel after starting the picker or the attach.
        attachPanel.send(AttachPanelMachine.Event.Dismiss)
    }

    private fun loadRecents() {
        val context = requireContext().applicationContext
        lifecycleScope.launch {
            // Photos are read on the IO dispatcher; the composer is redrawn once they arrive.
            recentPhotos = withContext(Dispatchers.IO) { loadRecentPhotos(context) }
            renderComposer()
        }
    }

    private fun attachRecent(photo: RecentPhoto) {
        val context = requireContext().applicationContext
        lifecycleScope.launch {
            val record = withContext(Dispatchers.IO) {
                // Compression and saving run on IO; a photo that cannot be compressed yields no
                // record.
                val data = compressRecentPhoto(context, photo) ?: return@withContext null
                AttachmentRecord(
                    name = AttachmentNames.photo(ChatListPicker.epochSeconds()),
                    mime = "image/jpeg",
                    byteCount = data.size,
                ).also { saveRecentPhoto(data, it) }
            }
            // A failed photo shows the attachment-failed toast and adds nothing.
            if (record == null) {
                ToastPresenter.show(getString(R.string.chat_list_attachment_failed), ToastStyle.ATTENTION)
                return@launch
            }
            // The record joins pending in pick order, then the composer learns the new count.
            pending += record
            composer.send(ComposerMachine.Event.AttachmentsChanged(pending.size))
            renderComposer()
        }
    }

    /** Saves each picked file and stages it in the composer. */
    private fun addPicked(picked: List<ChatListPicked>) {
        lifecycleScope.launch {
            val records = withContext(Dispatchers.IO) {
                // Each file is saved on its own; an upload name or MIME type equal to the original
                // is stored as null.
                picked.mapNotNull { file ->
                    val record = AttachmentRecord(
                        name = file.name,
                        mime = file.mime,
                        byteCount = file.data.size,
                        uploadName = file.uploadName.takeIf { it != file.name },
                        uploadMime = file.uploadMime.takeIf { it != file.mime },
                    )
                    try {
                        addAttachmentSave(file, record)
                        record
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any other failure drops just that file.
                        null
                    }
                }
            }
            // One toast covers all failures: with three picked and one failed, two are staged and
            // a single toast appears.
            if (records.size < picked.size) {
                ToastPresenter.show(getString(R.string.chat_list_attachment_failed), ToastStyle.ATTENTION)
            }
            pending += records
            composer.send(ComposerMachine.Event.AttachmentsChanged(pending.size))
            renderComposer()
        }
    }

    private fun problemMessage(problem: ChatListPickProblem): String = when (problem.reason) {
        ChatListPickProblem.Reason.READ_FAILED -> getString(R.string.chat_list_attachment_failed)
        ChatListPickProblem.Reason.TOO_LARGE,
        ChatListPickProblem.Reason.IWORK_TOO_LARGE -> getString(R.string.chat_list_attachment_too_large, problem.name)
        // The extension is read case-insensitively: "Deck.KEY" gives "key". A name without a dot
        // gives an empty extension and the generic message.
        ChatListPickProblem.Reason.IWORK_UNREADABLE -> when (problem.name.substringAfterLast('.', "").lowercase()) {
            "pages" -> getString(R.string.chat_list_pages_unreadable, problem.name)
            "key" -> getString(R.string.chat_list_keynote_unreadable, problem.name)
            else -> getString(R.string.chat_list_document_unreadable, problem.name)
        }
    }

    private fun setInputText(text: String) {
        val field = input ?: return
        field.setText(text)
        // The caret moves to the end of the new text.
        field.setSelection(field.text?.length ?: 0)
    }

    private fun hideKeyboard() {
        val field = input ?: return
        // The keyboard is hidden through the field's window token, and focus is cleared so it does
        // not reopen.
        field.context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(field.windowToken, 0)
        field.clearFocus()
    }

    private fun buildComposer(context: Context): View {
        val onEvent = composerEventHandler()
        val box = LinearLayout(context).apply {
            id = R.id.chat_list_composer
            orientation = LinearLayout.VERTICAL
            setPadding(context.chatDpInt(12f), context.chatDpInt(6f), context.chatDpInt(12f), context.chatDpInt(8f))
        }
        // Pending attachments above the field.
        attachmentStrip = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Hidden until renderComposer finds attachments or an edit in progress; the scroll bar is
        // turned off.
        attachmentScroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            visibility = View.GONE
            addView(attachmentStrip, ViewGroup.LayoutParams(WRAP, WRAP))
        }
        box.addView(attachmentScroll, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = context.chatDpInt(6f) })

        val surface = GlassSurfaceView(context, 24f)
        val inner = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.chatDpInt(12f), context.chatDpInt(8f), context.chatDpInt(8f), context.chatDpInt(8f))
        }
        val field = ComposerEditText(context).apply {
            background = null
            applyHarpType(Tokens.Font.composerInput)
            setTextColor(Tokens.Color.textPrimary.resolve(context))
            setHintTextColor(Tokens.Color.textTertiary.resolve(context))
            // The field grows to six lines, then scrolls.
            maxLines = 6
            setPadding(0, context.chatDpInt(6f), 0, context.chatDpInt(6f))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                // Every edit is reported, including the programmatic ones from setInputText, so
                // the composer machine always sees the field's text.
                override fun afterTextChanged(s: Editable?) {
                    onEvent(ComposerUiEvent.TextChanged(s?.toString().orEmpty()))
                }
            })
            // Only gaining focus is reported; it closes the attach panel.
            setOnFocusChangeListener { _, focused -> if (focused) onEvent(ComposerUiEvent.TextFocused) }
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onEvent(ComposerUiEvent.TrailingTapped(ComposerMachine.Button.SEND))
                    true
                } else {
                    false
                }
            }
            setOnKeyListener { _, keyCode, event ->
                if (keyCode != KeyEvent.KEYCODE_ENTER) return@setOnKeyListener false
                // Key-up is RELEASED, a repeat is REPEATED, and the first key-down is PRESSED.
                val phase = when {
                    event.action == KeyEvent.ACTION_UP -> ComposerKeyboardMachine.Phase.RELEASED
                    event.repeatCount > 0 -> ComposerKeyboardMachine.Phase.REPEATED
                    else -> ComposerKeyboardMachine.Phase.PRESSED
                }
                // The keyboard machine gets the composer and talk states, the shift key and the
                // phase. The store runs its effect during send, so lastReturnEffect is current on
                // the next line.
                keyboard.send(ComposerKeyboardMachine.Event.ReturnPressed(
                    composer = composer.state,
                    talk = talk.state,
                    composing = false,
                    shift = event.isShiftPressed,
                    phase = phase,
                ))
                // The key is consumed unless the machine chose system input, in which case the
                // field handles Return itself.
                lastReturnEffect != ComposerKeyboardMachine.Effect.UseSystemInput
            }
        }
        input = field
        val holdText = AppCompatTextView(context).apply {
            text = L10n.composerHoldToTalk(context)
            applyHarpType(Tokens.Font.holdToTalk)
            setTextColor(Tokens.Color.textPrimary.resolve(context))
            gravity = Gravity.CENTER
        }
        holdLabel = holdText
        // Hidden until talk mode shows it, in place of the field.
        val hold = ComposerHoldRow(context).apply {
            contentDescription = L10n.composerHoldToTalk(context)
            visibility = View.GONE
            addView(holdText, FrameLayout.LayoutParams(MATCH, context.chatDpInt(40f), Gravity.CENTER))
        }
        holdRow = hold
        // The press begins at once with no delay, only in idle voice mode, and an 80 dp drag
        // enters the cancel zone.
        val driver = ComposerPressDriver(
            delayMs = 0L,
            cancelDistancePx = context.chatDp(80f),
            consume = true,
            shouldBegin = { talk.state == TalkModeMachine.State.VoiceIdle },
            emit = { phase -> onEvent(ComposerUiEvent.Hold(phase)) },
        )
        pressDriver = driver
        // Touches on the hold row all go to the press driver.
        hold.setOnTouchListener { _, motion: MotionEvent -> driver.onTouch(motion) }
        inner.addView(field, LinearLayout.LayoutParams(MATCH, WRAP))
        inner.addView(hold, LinearLayout.LayoutParams(MATCH, WRAP))

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        attachButton = ComposerRoundButton(context)
        row.addView(attachButton, LinearLayout.LayoutParams(context.chatDpInt(36f), context.chatDpInt(36f)))
        chipRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        searchChip = ComposerChipView(context).apply { setOnClickListener { onEvent(ComposerUiEvent.ToggleSearch) } }
        thinkingChip = ComposerChipView(context).apply { setOnClickListener { onEvent(ComposerUiEvent.ToggleThinking) } }
        // The thinking chip comes before the search chip in the row.
        chipRow!!.addView(thinkingChip, LinearLayout.LayoutParams(WRAP, context.chatDpInt(32f)).apply { marginStart = context.chatDpInt(8f) })
        chipRow!!.addView(searchChip, LinearLayout.LayoutParams(WRAP, context.chatDpInt(32f)).apply { marginStart = context.chatDpInt(8f) })
        // The chips take the space between the attach button and the trailing button.
        row.addView(chipRow, LinearLayout.LayoutParams(0, WRAP, 1f))
        trailingButton = ComposerRoundButton(context)
        row.addView(trailingButton, LinearLayout.LayoutParams(context.chatDpInt(36f), context.chatDpInt(36f)))
        inner.addView(row, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = context.chatDpInt(4f) })
        surface.contentView.addView(inner, FrameLayout.LayoutParams(MATCH, WRAP))
        box.addView(surface, LinearLayout.LayoutParams(MATCH, WRAP))

        box.addView(AppCompatTextView(context).apply {
            text = L10n.composerDisclaimer(context)
            applyHarpType(Tokens.Font.disclaimer)
            setTextColor(Tokens.Color.textTertiary.resolve(context))
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = context.chatDpInt(4f) })

        // The panel sits under the composer and is shown or hidden by renderComposer.
        panelView = AttachmentPanelView(context).apply {
            this.onEvent = { action -> onEvent(ComposerUiEvent.Panel(action)) }
        }
        box.addView(panelView, LinearLayout.LayoutParams(MATCH, WRAP))
        return box
    }

    /** Renders the composer from its machines' states. */
    private fun renderComposer() {
        val context = context ?: return
        val field = input ?: return
        // Returns while there is no context, no field, or no session, so calls before the view or
        // after onDestroyView do nothing.
        if (!::session.isInitialized) return
        val onEvent = composerEventHandler()
        val defaults = session.conversation.defaults
        val infos = currentInfos()
        // When the current model is not found, images are allowed.
        val model = infos.firstOrNull { it.id == defaults.model }
        val state = ComposerUiState(
            composer = composer.state,
            talk = talk.state,
            panel = attachPanel.state,
            thinkingEffort = ChatListGeneration.effectiveEffort(infos, defaults),
            webSearchEnabled = defaults.webSearch,
            attachments = pending.map { ComposerAttachment(it.id, it.name, it.mime) },
            edit = composerEdit.state,
            recentPhotos = recentPhotos,
            imagesAllowed = model?.acceptsImages ?: true,
            keyboard = keyboard.state,
        )
        val temporary = session.retention == ConversationRetention.TEMPORARY
        // Keyboard layouts show the field; the other talk states show the hold row instead.
        val keyboardMode = showsKeyboardLayout(state.talk)
        field.visibility = if (keyboardMode) View.VISIBLE else View.GONE
        holdRow?.visibility = if (keyboardMode) View.GONE else View.VISIBLE
        // During a hold, the label says whether releasing will send or cancel.
        holdLabel?.text = when (val talkState = state.talk) {
            is TalkModeMachine.State.Holding ->
                if (talkState.cancelArmed) L10n.talkReleaseToCancel(context) else L10n.talkReleaseToSend(context)
            else -> L10n.composerHoldToTalk(context)
        }
        // Recording and transcribing replace the hint; otherwise a temporary chat gets its own
        // placeholder.
        field.hint = when (state.composer) {
            is ComposerMachine.State.Recording -> L10n.composerRecording(context)
            is ComposerMachine.State.Transcribing -> L10n.composerTranscribing(context)
            else -> if (temporary) L10n.composerPlaceholderTemporary(context) else L10n.composerPlaceholder(context)
        }

        val panelOpen = state.panel is AttachPanelMachine.State.Open
        // The attach button shows a close icon while the panel is open and toggles it on tap.
        attachButton?.render(
            kind = HarpButtonKind.Plain,
            icon = if (panelOpen) Icon.Close else Icon.Plus,
            glyphDp = 16f,
            description = if (panelOpen) L10n.composerAttachClose(context) else L10n.composerAttach(context),
            enabled = true,
        ) { onEvent(ComposerUiEvent.TogglePanel) }

        val effort = state.thinkingEffort
        thinkingChip?.render(
            when (effort) {
                ThinkingEffort.OFF -> L10n.composerThinking(context)
                ThinkingEffort.LOW -> L10n.composerThinkingLow(context)
                ThinkingEffort.HIGH -> L10n.composerThinkingHigh(context)
                ThinkingEffort.MAX -> L10n.composerThinkingMax(context)
            },
            Icon.ThinkingAtom,
            effort.isEnabled,
        )
        // The chip shows only when the model supports more than one effort level.
        thinkingChip?.visibility = if (ChatListGeneration.supportedEfforts(infos, defaults.model).size > 1) View.VISIBLE else View.GONE
        searchChip?.render(L10n.composerSearch(context), Icon.Globe, state.webSearchEnabled)

        // The trailing button depends on both the talk mode and the composer state.
        val trailing = trailingFor(state.talk, state.composer)
        trailingButton?.let { button ->
            when (trailing) {
                ComposerTrailing.Send -> button.render(HarpButtonKind.Send, Icon.Send, 16f, L10n.composerSend(context), true) {
                    onEvent(ComposerUiEvent.TrailingTapped(ComposerMachine.Button.SEND))
                }
                ComposerTrailing.Stop -> button.render(HarpButtonKind.Plain, Icon.Stop, 14f, L10n.composerStop(context), true) {
                    onEvent(ComposerUiEvent.TrailingTapped(ComposerMachine.Button.STOP))
                }
                ComposerTrailing.Busy -> button.render(HarpButtonKind.Plain, Icon.VoiceWave, 16f, L10n.composerRecording(context), true) {
                    // A tap on the busy button forwards the composer's own trailing button, so the
                    // machine decides what it means.
                    onEvent(ComposerUiEvent.TrailingTapped(state.composer.trailingButton))
                }
                ComposerTrailing.VoiceMode -> button.render(HarpButtonKind.Plain, Icon.VoiceMode, 16f, L10n.composerVoiceMode(context), true) {
                    onEvent(ComposerUiEvent.ToggleTalkMode)
                }
                is ComposerTrailing.Keyboard -> button.render(HarpButtonKind.Plain, Icon.Keyboard, 16f, L10n.composerKeyboardMode(context), true) {
                    onEvent(ComposerUiEvent.ToggleTalkMode)
                }
            }
        }

        // Pending attachments; tapping one opens it, its close glyph removes it.
        val strip = attachmentStrip
        if (strip != null) {
            // The strip is rebuilt on every render: each attachment gets a chip that opens it (a
            // long press removes it) and a close glyph that removes it.
            strip.removeAllViews()
            state.attachments.forEach { attachment ->
                val chip = ComposerChipView(context).apply {
                    render(attachment.name, if (attachment.isImage) Icon.Photo else Icon.File, false)
                    setOnClickListener { onEvent(ComposerUiEvent.OpenAttachment(attachment.localFileID)) }
                    setOnLongClickListener { onEvent(ComposerUiEvent.RemoveAttachment(attachment.localFileID)); true }
                }
                strip.addView(chip, LinearLayout.LayoutParams(WRAP, context.chatDpInt(32f)).apply { marginEnd = context.chatDpInt(6f) })
                strip.addView(HarpBarButton.make(
                    context,
                    icon = Icon.Close,
                    iconSizeDp = 10f,
                    contentDescription = L10n.commonDelete(context),
                ) { onEvent(ComposerUiEvent.RemoveAttachment(attachment.localFileID)) }, LinearLayout.LayoutParams(WRAP, WRAP))
            }
            // The strip shows only while there are attachments.
            attachmentScroll?.visibility = if (state.attachments.isEmpty()) View.GONE else View.VISIBLE
        }
        if (state.edit is ComposerEditMachine.State.Editing && strip != null) {
            // During an edit, a Cancel button goes first in the strip, and the strip shows even
            // with no attachments.
            strip.addView(HarpBarButton.make(context, title = L10n.commonCancel(context)) {
                onEvent(ComposerUiEvent.CancelEdit)
            }, 0)
            attachmentScroll?.visibility = View.VISIBLE
        }

        panelView?.let { panel ->
            panel.visibility = if (panelOpen) View.VISIBLE else View.GONE
            // The panel renders its state with the recent photos and whether images and files are
            // allowed.
            panel.render(state.panel, state.recentPhotos, state.selectedRecentPhotoIDs, state.imagesAllowed, state.filesAllowed)
        }
    }

    // ---- Voice input --------------------------------------------------------------------------

    private fun runVoice(effect: VoiceInputMachine.Effect, send: (VoiceInputMachine.Event) -> Unit) {
        val context = context ?: return
        when (effect) {
            VoiceInputMachine.Effect.RequestPermission -> {
                // An existing grant answers at once through send, without launching the permission
                // dialog.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    send(VoiceInputMachine.Event.Permission(true))
                } else {
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            // Every start result other than Started becomes an Error event with a message.
            VoiceInputMachine.Effect.BeginRecording -> when (val result = recorder.start()) {
                AudioRecorder.StartResult.Started -> Unit
                AudioRecorder.StartResult.AlreadyActive -> send(VoiceInputMachine.Event.Error(getString(R.string.chat_list_recording_busy)))
                AudioRecorder.StartResult.PermissionDenied -> send(VoiceInputMachine.Event.Error(L10n.errorMicDenied(context)))
                is AudioRecorder.StartResult.Failed -> send(VoiceInputMachine.Event.Error(result.error.format(context)))
            }
            is VoiceInputMachine.Effect.EndRecording -> {
                // Stopping always happens; only a kept recording is stored and reported, with size
                // 0 when the recorder returned nothing.
                val wav = recorder.stop(effect.keep)
                if (effect.keep) {
                    recordedWav = wav
                    send(VoiceInputMachine.Event.Recorded(wav?.size ?: 0))
                }
            }
            VoiceInputMachine.Effect.Transcribe -> {
                // Without a stored WAV, the "empty" error makes renderVoice show the too-short
                // toast.
                val wav = recordedWav ?: return send(VoiceInputMachine.Event.Error("empty"))
                recordedWav = null
                // Transcription needs the API key; without it the voice machine gets the
                // key-required message.
                val key = engine.env.apiKey ?: return send(VoiceInputMachine.Event.Error(L10n.deepSeekKeyRequired(context)))
                val speech = engine.env.speech
                // Runs in lifecycleScope. Cancellation is rethrown, and any other failure becomes
                // an Error with its message or a generic one.
                lifecycleScope.launch {
                    try {
                        val text = speech.transcribe(wav, key)
                        voice.send(VoiceInputMachine.Event.Transcribed(text))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        voice.send(VoiceInputMachine.Event.Error(e.message ?: L10n.commonError(context)))
                    }
                }
            }
            is VoiceInputMachine.Effect.Deliver -> {
                // A transcript from a hold is stashed for SubmitTranscript to send at once;
                // otherwise it goes to the composer, which inserts it into the field.
                if (talk.state is TalkModeMachine.State.Finishing) {
                    talkTranscript = effect.text
                    talk.send(TalkModeMachine.Event.TranscriptDelivered)
                } else {
                    composer.send(ComposerMachine.Event.TranscriptReady(effect.text))
                }
            }
        }
    }

    /** Shows the voice state: the level in the talk overlay, failures as a toast. */
    internal fun renderVoice(state: VoiceInputMachine.State) {
        val context = context ?: return
        when (state) {
            is VoiceInputMachine.State.Recording -> {
                // Levels arrive many times a second and change nothing in the composer.
                talkOverlay?.pushLevel(state.level)
                return
            }
            VoiceInputMachine.State.Denied -> {
                // A denied microphone shows its toast, then hands the machines back.
                ToastPresenter.show(L10n.errorMicDenied(context), ToastStyle.ATTENTION)
                voiceFailed()
            }
            is VoiceInputMachine.State.Failed -> {
                ToastPresenter.show(
                    if (state.message == "empty") L10n.talkTooShort(context) else state.message,
                    ToastStyle.ATTENTION,
                )
                voiceFailed()
            }
            VoiceInputMachine.State.Idle,
            VoiceInputMachine.State.RequestingPermission,
            VoiceInputMachine.State.Transcribing -> Unit
        }
        // The remaining states only need the composer redrawn.
        renderComposer()
    }

    /** A failed capture or transcription hands the composer and the talk mode back. */
    private fun voiceFailed() {
        // Posted, so these events are sent after the voice store's current notification returns.
        main.post {
            // Only a composer still recording or transcribing is told that transcription failed.
            when (composer.state) {
                is ComposerMachine.State.Recording,
                is ComposerMachine.State.Transcribing -> composer.send(ComposerMachine.Event.TranscriptionFailed)
                else -> Unit
            }
            // A hold or a hold that is finishing is told its capture failed, returning the talk
            // mode to rest.
            if (talk.state is TalkModeMachine.State.Holding || talk.state is TalkModeMachine.State.Finishing) {
                talk.send(TalkModeMachine.Event.CaptureFailed)
            }
            // The voice machine is reset last, ready for the next capture.
            voice.send(VoiceInputMachine.Event.Reset)
        }
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        /**
         * Sources, selection and similar sheets share this tag on the child manager.
         */
        const val TAG_SHEET = "chat.sheet"
        /**
         * The reply editor has its own tag.
         */
        const val TAG_EDIT_REPLY = "chat.edit_reply"
        /** Streaming rows are re-rendered at most this often. */
        const val FRAME_INTERVAL_MS = 50L
        /** The effort slider hides after this long without a touch. */
        const val EFFORT_IDLE_MS = 1_500L
    }
}
