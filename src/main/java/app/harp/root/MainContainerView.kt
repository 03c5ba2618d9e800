/*
 * Hosts a conversation sidebar, the chat screen and a dimming overlay in one layout, and owns the
 * fragments, back stack and conversation routing for the main screen. The sidebar, project detail,
 * settings, import and chat fragments report user choices through callbacks, and these feed one
 * path into `replaceChat` that swaps the visible `ChatSession`. The drawer's position lives in a
 * `Store` driven by `DrawerMachine`. Touch handling, size changes and public calls send events to
 * it, and its state observer and effects move the views. `bind` must run before anything touches
 * the chat, session or fragment manager. `dispatchTouchEvent` feeds the velocity tracker that
 * `sendDragEnded` reads when a drag is released.
 */
package app.harp.root

import android.content.Context
import android.transition.Slide
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import app.harp.android.R
import app.harp.harpApplication
import app.harp.chat.ChatFragment
import app.harp.designsystem.Haptics
import app.harp.designsystem.Tokens
import app.harp.designsystem.resolve
import app.harp.engine.ChatSession
import app.harp.enginecore.ChatTopBarAction
import app.harp.enginecore.ConversationRetention
import app.harp.enginecore.DrawerMachine
import app.harp.enginecore.EmptyGreetingCatalog
import app.harp.enginecore.EmptyGreetingID
import app.harp.importing.ImportFragment
import app.harp.projects.ProjectDetailFragment
import app.harp.settings.SettingsFragment
import app.harp.sidebar.SidebarFragment
import app.harp.statekit.Store

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * 主页面容器：左侧会话侧栏 + 右侧 ChatFragment，另承载项目详情 / 设置 / 导入页。
 * 负责 Fragment 属主、返回栈、会话路由，以及抽屉几何与自绘拖拽手势。
 *
 * 抽屉状态由 [DrawerMachine] 驱动；对外通过 [isSidebarPinned] / [isSidebarOpen] 暴露。
 */
class MainContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Fragment tags let `bind` find fragments the `FragmentManager` restored, instead of adding
     * duplicates. They also name the back stack entries that the close methods pop.
     */
    companion object {
        const val TAG_SIDEBAR = "main.sidebar"
        const val TAG_CHAT = "main.chat"
        const val TAG_PROJECT = "main.project"
        const val TAG_SETTINGS = "main.settings"
        const val TAG_IMPORT = "main.import"
        // 抽屉几何
        private const val PARALLAX = 0.3f
        /**
         * The width threshold for the wide width class reported in `onSizeChanged`. At density 2.0
         * it becomes `dp(600f)` = 1200 px.
         */
        private const val WIDE_LAYOUT_DP = 600f
        /**
         * A drag needs |dx| > 1.5·|dy|. For example, dx 30 and dy 20 gives 30 ≤ 30, so no drag
         * starts.
         */
        private const val HORIZONTAL_DOMINANCE = 1.5f
    }

    /**
     * The hosts carry resource ids so fragment transactions can target them with
     * `R.id.sidebar_host` and `R.id.chat_host`.
     */
    private val sidebarHost = FrameLayout(context).apply { id = R.id.sidebar_host }
    private val chatHost = FrameLayout(context).apply { id = R.id.chat_host }
    private val dimView = View(context).apply { id = R.id.root_drawer_dim }
    /**
     * These are set only in `bind`. Reading any of them earlier throws
     * `UninitializedPropertyAccessException`, and that includes `chat` through
     * `setChatSidebarButtonHidden`.
     */
    private lateinit var fragments: FragmentManager
    private lateinit var sidebar: SidebarFragment
    private lateinit var chat: ChatFragment
    private lateinit var session: ChatSession
    private val activeConversation = ActiveConversationPreferences(context)
    /**
     * The pending conversation lookup. Each new route cancels it, so a slow earlier lookup cannot
     * replace a later choice.
     */
    private var routeJob: Job? = null
    /**
     * The press point in this view's coordinates. It is the base for the slop and dominance
     * checks, for drag progress and for the swipe-row hit test.
     */
    private var downX = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Exists only between `ACTION_DOWN` and `UP`/`CANCEL` in `dispatchTouchEvent`. While it is
     * null, `sendDragEnded` reports a velocity of 0.
     */
    private var velocityTracker: VelocityTracker? = null

    /** 抽屉状态机；效果驱动开关动画与收起键盘。 */
    private val drawer = Store(DrawerMachine.State.Closed, DrawerMachine) { effect, _ ->
        when (effect) {
            is DrawerMachine.Effect.Animate -> animateDrawer(effect.toOpen)
            DrawerMachine.Effect.DismissKeyboard -> dismissKeyboard()
        }
    }

    /**
     * Children are added in the order sidebar, chat, dim. The dim layer therefore draws over the
     * chat, and the chat covers the sidebar until it is translated right.
     */
    init {
        setBackgroundColor(Tokens.Color.bgSecondary.resolve(context))
        dimView.setBackgroundColor(Tokens.Color.scrim.resolve(context))
        dimView.isClickable = false
        isFocusableInTouchMode = true
        sidebarHost.descendantFocusability = FOCUS_BLOCK_DESCENDANTS // 抽屉关闭时侧栏不接收焦点
        addView(sidebarHost)
        addView(chatHost)
        addView(dimView)
        dimView.setOnClickListener { drawer.send(DrawerMachine.Event.Close) } // 遮罩点击关抽屉
        dimView.isClickable = false // 初始关闭态遮罩不拦截点击
        // `Dragging` is rendered directly from its progress. `Pinned` relayouts so the chat
        // narrows, renders full progress and hides the chat's sidebar button. `Open` and `Closed`
        // are not rendered here; their motion comes from `animateDrawer` when the machine emits
        // `Animate`.
        drawer.observe { state ->
            when (state) {
                is DrawerMachine.State.Dragging -> applyDrawerProgress(state.progress)
                DrawerMachine.State.Pinned -> {
                    requestLayout()
                    applyDrawerProgress(1.0)
                    setChatSidebarButtonHidden(true)
                }
                DrawerMachine.State.Closed -> {
                    // 关闭时清除侧栏内的焦点
                    sidebarHost.findFocus()?.clearFocus()
                }
                DrawerMachine.State.Open -> Unit
            }
            sidebarHost.descendantFocusability = if (state is DrawerMachine.State.Closed) {
                FOCUS_BLOCK_DESCENDANTS
            } else {
                FOCUS_AFTER_DESCENDANTS
            } // 非关闭态允许侧栏子视图获取焦点
        }
    }

    /**
     * `isFocusableInTouchMode` is set in `init`, so this view can take focus when nothing inside
     * it holds focus.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (findFocus() == null) requestFocus()
    }

    /** 当前会话 id。 */
    val conversationID: String get() = session.conversation.id

    /**
     * The callbacks are plain properties, so a fragment the `FragmentManager` re-creates comes
     * back without them and they are set again here. `commitNow` attaches the sidebar and chat
     * synchronously before their callbacks are set and before `bindChat` selects the current
     * conversation.
     */
    fun bind(fragmentManager: FragmentManager, session: ChatSession) {
        this.fragments = fragmentManager
        this.session = session

        // 重新接上已存在页面（设置 / 导入 / 项目）的回调
        (fragmentManager.findFragmentByTag(TAG_SETTINGS) as? SettingsFragment)
            ?.onClose = { closeSettings() }
        (fragmentManager.findFragmentByTag(TAG_IMPORT) as? ImportFragment)
            ?.also { wireImport(it) }
        (fragmentManager.findFragmentByTag(TAG_PROJECT) as? ProjectDetailFragment)
            ?.also { wireProject(it) }

        sidebar = fragmentManager.findFragmentByTag(TAG_SIDEBAR) as? SidebarFragment
            ?: SidebarFragment().also {
                fragmentManager.beginTransaction().replace(R.id.sidebar_host, it, TAG_SIDEBAR).commitNow()
            }
        // A reused `ChatFragment` is not bound to `session` here. Only a newly created one gets
        // `bind` and a fresh greeting.
        chat = fragmentManager.findFragmentByTag(TAG_CHAT) as? ChatFragment
            ?: ChatFragment().also {
                it.bind(session, nextEmptyGreeting(session))
                fragmentManager.beginTransaction().replace(R.id.chat_host, it, TAG_CHAT).commitNow()
            }

        sidebar.onSelect = { openConversation(it) }
        sidebar.onNewChat = { newChat() }
        sidebar.onOpenProject = { presentProject(it) }
        sidebar.onNewChatInProject = { newChat(it) }
        sidebar.onImported = { openConversation(it) }
        sidebar.onDeleted = { conversationDeleted(it) }
        sidebar.onOpenImport = { presentImport() }
        sidebar.onOpenSettings = { presentSettings() }
        bindChat()
        persistActiveConversation()
        setChatSidebarButtonHidden(drawer.state is DrawerMachine.State.Pinned)
        requestLayout()
    }

    /** 抽屉开闭。
     *  false = 发送 Close；true = 仅当前 Closed 时发送 Toggle（打开）。 */
    var isSidebarOpen: Boolean
        get() = drawer.state is DrawerMachine.State.Open ||
            drawer.state is DrawerMachine.State.Dragging
        set(open) {
            // In the getter, `Dragging` counts as open and `Pinned` does not. Setting true does
            // nothing unless the state is `Closed`, so it sends nothing while dragging, open or
            // pinned. Setting false sends `Close` in every state and leaves the outcome to the
            // machine.
            if (open) {
                if (drawer.state is DrawerMachine.State.Closed) drawer.send(DrawerMachine.Event.Toggle)
            } else {
                drawer.send(DrawerMachine.Event.Close)
            }
        }

    /** 侧栏是否常驻（状态为 Pinned）。 */
    val isSidebarPinned: Boolean
        get() = drawer.state is DrawerMachine.State.Pinned

    fun closeSidebar() {
        drawer.send(DrawerMachine.Event.Close)
    }

    /**
     * Runs after every chat fragment swap, because a new `ChatFragment` starts with no callbacks.
     * Both temporary actions replace the shown session with a new engine session, either temporary
     * or default retention, and the sidebar selection then follows `session`.
     */
    private fun bindChat() {
        chat.onToggleSidebar = { drawer.send(DrawerMachine.Event.Toggle) }
        chat.onCloudDeletion = { conversationDeleted(it) }
        chat.onTopBarAction = { action ->
            when (action) {
                ChatTopBarAction.NEW_CHAT -> newChat()
                ChatTopBarAction.START_TEMPORARY -> replaceChat(context.harpApplication.engine.newSession(ConversationRetention.TEMPORARY))
                ChatTopBarAction.END_TEMPORARY -> replaceChat(context.harpApplication.engine.newSession())
            }
        }
        setChatSidebarButtonHidden(drawer.state is DrawerMachine.State.Pinned)
        sidebar.setSelectedConversation(session.conversation.id)
    }

    /**
     * The drawer is closed first even when nothing changes. Choosing the shown conversation only
     * re-persists it. Otherwise the engine lookup runs in the view tree's `lifecycleScope`. A null
     * result leaves the screen as it is, and a missing lifecycle owner throws from
     * `requireNotNull`.
     */
    private fun openConversation(id: String) {
        drawer.send(DrawerMachine.Event.Close)
        routeJob?.cancel()
        if (id == session.conversation.id) {
            persistActiveConversation()
            return
        }
        routeJob = requireNotNull(findViewTreeLifecycleOwner()) {
            "MainContainerView 必须附着在 LifecycleOwner 上"
        }.lifecycleScope.launch {
            val next = context.harpApplication.engine.session(id) ?: return@launch
            // 已脱离窗口或状态已保存时不再提交 Fragment 事务
            if (isAttachedToWindow && !fragments.isStateSaved) replaceChat(next)
        }
    }

    /**
     * The remembered conversation is cleared before anything else. The shown session is reused and
     * only the composer is focused when it is empty, saved and in the same project. For example, a
     * new chat in project P while an empty saved chat in P is shown creates nothing. An empty
     * temporary session is still replaced.
     */
    internal fun newChat(projectID: String? = null) {
        routeJob?.cancel()
        activeConversation.clear()
        drawer.send(DrawerMachine.Event.Close)
        if (session.isEmpty && session.retention == ConversationRetention.SAVED && session.conversation.projectID == projectID) {
            chat.focusComposer()
            return
        }
        replaceChat(context.harpApplication.engine.newSession(projectID))
    }

    internal fun persistActiveConversation() {
        activeConversation.remember(session)
    }

    /**
     * When the visible conversation is the deleted one, it is replaced by a new chat, so the
     * screen never keeps showing a deleted conversation.
     */
    private fun conversationDeleted(id: String) {
        activeConversation.deleted(id)
        if (id == session.conversation.id) newChat()
    }

    /**
     * When detached or after state is saved, this returns before any change, so `session` and
     * `chat` stay as they were. The order is: commit the new fragment, swap `session`, rebind,
     * persist, then discard the previous session if it was temporary, after it is no longer on
     * screen.
     */
    private fun replaceChat(next: ChatSession) {
        if (!isAttachedToWindow || fragments.isStateSaved) return
        chat = ChatFragment().also {
            it.bind(next, nextEmptyGreeting(next))
            fragments.beginTransaction().replace(R.id.chat_host, it, TAG_CHAT).commitNow()
        }
        val previous = session
        session = next
        bindChat()
        persistActiveConversation()
        if (previous.retention == ConversationRetention.TEMPORARY) {
            // 被替换下来的临时会话随即丢弃
            findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                context.harpApplication.engine.discard(previous)
            }
        }
    }

    /**
     * `lastEmptyGreeting` starts as null, so the first pick excludes nothing.
     */
    private var lastEmptyGreeting: EmptyGreetingID? = null

    /** 挑选空态问候，避免与上一次重复；只有空的已保存会话才记为上一次。 */
    private fun nextEmptyGreeting(next: ChatSession): EmptyGreetingID {
        // A pick for a temporary or non-empty session is returned but not recorded. Only greetings
        // shown on empty saved chats steer the next exclusion. For example, after greeting A on an
        // empty saved chat, the next pick excludes A.
        val picked = EmptyGreetingCatalog.pick(excluding = lastEmptyGreeting)
        if (next.isEmpty && next.retention == ConversationRetention.SAVED) lastEmptyGreeting = picked
        return picked
    }

    /**
     * The page is added on `root_container` with a back stack entry named by its tag, so the
     * system back action and `closeSettings` both remove it. Slide transitions run from the bottom
     * for 250 ms.
     */
    private fun presentSettings() {
        if (fragments.findFragmentByTag(TAG_SETTINGS) != null) return // 已在设置页：不重复堆栈
        val page = SettingsFragment().apply {
            enterTransition = Slide(Gravity.BOTTOM).setDuration(250)
            exitTransition = Slide(Gravity.BOTTOM).setDuration(250)
            returnTransition = Slide(Gravity.BOTTOM).setDuration(250)
            onClose = { closeSettings() }
            // The chat on screen was deleted with the rest, so a new one takes its place.
            onDeletedAll = { replaceChat(this@MainContainerView.context.harpApplication.engine.newSession()) }
        }
        fragments.beginTransaction().setReorderingAllowed(true)
            .add(R.id.root_container, page, TAG_SETTINGS).addToBackStack(TAG_SETTINGS).commit()
    }

    /**
     * Popping by name with `INCLUSIVE` removes the settings entry and any entries added after it.
     */
    private fun closeSettings() {
        fragments.popBackStack(TAG_SETTINGS, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * The tag check keeps a second import page off the stack. Its callbacks are wired before the
     * transaction commits.
     */
    private fun presentImport() {
        if (fragments.findFragmentByTag(TAG_IMPORT) != null) return
        val page = ImportFragment().apply {
            enterTransition = Slide(Gravity.BOTTOM).setDuration(250)
            exitTransition = Slide(Gravity.BOTTOM).setDuration(250)
            returnTransition = Slide(Gravity.BOTTOM).setDuration(250)
            wireImport(this)
        }
        fragments.beginTransaction().setReorderingAllowed(true)
            .add(R.id.root_container, page, TAG_IMPORT).addToBackStack(TAG_IMPORT).commit()
    }

    /**
     * After an import the page is closed first, then the imported conversation is routed like a
     * sidebar selection.
     */
    private fun wireImport(page: ImportFragment) {
        page.onClose = { closeImport() }
        page.onImported = { id -> closeImport(); openConversation(id) }
    }

    private fun closeImport() {
        fragments.popBackStack(TAG_IMPORT, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * The drawer closes even if the engine has no such project. When a detail page is already
     * present, no page is added and the existing page keeps its project.
     */
    private fun presentProject(id: String) {
        drawer.send(DrawerMachine.Event.Close)
        val project = context.harpApplication.engine.project(id) ?: return
        // 详情页未打开时才添加
        if (fragments.findFragmentByTag(TAG_PROJECT) == null) {
            val page = ProjectDetailFragment.newInstance(project).also { wireProject(it) }
            fragments.beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.root_container, page, TAG_PROJECT)
                .addToBackStack(TAG_PROJECT)
                .commit()
        }
    }

    /**
     * A project page's new-chat, open and delete actions use the same routes as the sidebar, so
     * the shown chat and the remembered conversation stay in step.
     */
    private fun wireProject(detail: ProjectDetailFragment) {
        detail.onNewChatInProject = { newChat(it) }
        detail.onSelectConversation = { openConversation(it) }
        detail.onDeleted = { conversationDeleted(it) }
    }

    // 侧栏宽度：可用宽度 ×0.82，封顶 340dp
    private fun sidebarWidthPx(availableWidth: Int = width): Int =
        (availableWidth * 0.82f).toInt().coerceAtMost(dp(340f))

    /** 按 progress 渲染：推动侧栏 / 聊天区位移与遮罩透明度；
     *  遮罩仅在 Open 时可点击，Pinned 时遮罩透明。 */
    private fun applyDrawerProgress(progress: Double) {
        // The sidebar width is 0.82 of the view width, capped at 340 dp. With w = 300 px and p =
        // 0.5, the chat and dim move to 150 and the sidebar to −300·0.3·0.5 = −45. At p = 0 the
        // sidebar sits at −90 and at p = 1 it sits at 0, which gives the parallax.
        val pinned = drawer.state is DrawerMachine.State.Pinned
        val w = sidebarWidthPx().toFloat()
        val p = progress.toFloat()
        val chatX = w * p
        sidebarHost.translationX = -w * PARALLAX * (1f - p)
        chatHost.translationX = chatX
        dimView.translationX = chatX // 遮罩随 chatHost 位移
        dimView.alpha = if (pinned) 0f else p
        dimView.isClickable = drawer.state is DrawerMachine.State.Open
    }

    /** 开/关抽屉动画；Pinned 时不动。 */
    private fun animateDrawer(toOpen: Boolean) {
        // The end positions match `applyDrawerProgress` at progress 0 or 1. The animators start
        // from the current translations, so a drag released midway continues from where the finger
        // left it. The chat's sidebar button is shown in both directions.
        if (drawer.state is DrawerMachine.State.Pinned) return
        val target = if (toOpen) 1.0 else 0.0
        val w = sidebarWidthPx().toFloat()
        val t = target.toFloat()
        val chatTarget = w * t
        val duration = 250L
        val interpolator = DecelerateInterpolator()
        requestLayout()
        sidebarHost.animate().translationX(-w * PARALLAX * (1f - t)).setDuration(duration)
            .setInterpolator(interpolator).start()
        chatHost.animate().translationX(chatTarget).setDuration(duration)
            .setInterpolator(interpolator).start()
        dimView.animate().translationX(chatTarget).alpha(t).setDuration(duration)
            .setInterpolator(interpolator).start()
        dimView.isClickable = toOpen
        setChatSidebarButtonHidden(false)
        if (toOpen) Haptics.light(this) // 打开时轻触觉反馈
    }

    /**
     * `chat` must already be bound. This is reached from the store observer, effects and `bind`.
     */
    private fun setChatSidebarButtonHidden(hidden: Boolean) {
        chat.setSidebarButtonHidden(hidden)
    }

    /** 清除当前焦点并收起键盘。 */
    private fun dismissKeyboard() {
        findFocus()?.clearFocus()
        ViewCompat.getWindowInsetsController(this)?.hide(WindowInsetsCompat.Type.ime())
    }

    /**
     * With a width of 1000 px at density 1, the sidebar width is min(820, 340) = 340. When pinned,
     * the chat and dim are measured at 660 px; otherwise they span the full 1000 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        val sidebarW = sidebarWidthPx(w)
        val contentW = if (drawer.state is DrawerMachine.State.Pinned) w - sidebarW else w
        setMeasuredDimension(w, h)
        sidebarHost.measure(
            MeasureSpec.makeMeasureSpec(sidebarW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
        )
        chatHost.measure(
            MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
        )
        dimView.measure(
            MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
        )
    }

    /**
     * Every child is laid out at x = 0. The sidebar is revealed only by translating the chat, so
     * when pinned the narrowed chat is moved right by `applyDrawerProgress(1.0)` and not by
     * layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val sidebar = sidebarWidthPx()
        val offset = if (drawer.state is DrawerMachine.State.Pinned) sidebar else 0
        sidebarHost.layout(0, 0, sidebar, height)
        chatHost.layout(0, 0, width - offset, height)
        dimView.layout(0, 0, width - offset, height)
    }

    /**
     * Zero sizes are ignored so no width class is reported before the view has real dimensions. At
     * density 2.5, the wide threshold is 1500 px.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        val wide = w >= dp(WIDE_LAYOUT_DP)
        drawer.send(DrawerMachine.Event.WidthClassChanged(wide))
        // 尺寸变化后按当前状态的 progress 重新同步一次渲染
        applyDrawerProgress(drawer.state.progress)
    }

    /**
     * Cancelling `routeJob` stops a pending lookup from reaching a detached view. Running
     * animators are stopped, and the tracker is released if a gesture was still in progress.
     */
    override fun onDetachedFromWindow() {
        routeJob?.cancel()
        routeJob = null
        // 取消在途的抽屉动画
        sidebarHost.animate().cancel()
        chatHost.animate().cancel()
        dimView.animate().cancel()
        velocityTracker?.recycle()
        velocityTracker = null
        super.onDetachedFromWindow()
    }

    // 拖拽手势拦截规则：水平位移超过 touchSlop 且 |Δx| > 1.5|Δy|；
    // 非打开态需右滑且起点在左侧 1/3 内；打开态需左滑且起点不在可滑删的侧栏行上；Pinned 不拦截。

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = when (ev.actionMasked) {
        // `DOWN` only records the press, so children receive the gesture. A qualifying `MOVE` then
        // returns true, which takes the rest of the stream from the children, and Android sends
        // them `ACTION_CANCEL`.
        MotionEvent.ACTION_DOWN -> {
            downX = ev.x; downY = ev.y
            false
        }
        MotionEvent.ACTION_MOVE -> startDragIfPossible(ev)
        else -> false
    }

    /**
     * Returning true on `DOWN` keeps `MOVE`s coming to this view when no child consumed the press,
     * so a drag can still start from empty areas.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean = when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            downX = ev.x; downY = ev.y
            true
        }
        MotionEvent.ACTION_MOVE -> {
            if (drawer.state is DrawerMachine.State.Dragging) sendDragChanged(ev.x)
            else startDragIfPossible(ev)
            true
        }
        // On release or cancel, the last position ends the drag. Outside a drag the event is
        // reported as unhandled.
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            if (drawer.state is DrawerMachine.State.Dragging) {
                sendDragEnded(ev.x)
                true
            } else {
                false
            }
        }
        else -> super.onTouchEvent(ev)
    }

    /**
     * With a slop of 24, a width of 1080, downX 100, dx 40 and dy 10, the check passes: 40 > 24
     * and 40 > 15. From a non-open origin, dx > 0 and 100 < 360, so the drag starts. Returning
     * true from interception takes the gesture.
     */
    private fun startDragIfPossible(ev: MotionEvent): Boolean {
        val state = drawer.state
        if (state is DrawerMachine.State.Pinned) return false
        val dx = ev.x - downX
        val dy = ev.y - downY
        if (abs(dx) <= touchSlop || abs(dx) <= abs(dy) * HORIZONTAL_DOMINANCE) return false
        val originOpen = state is DrawerMachine.State.Open ||
            (state is DrawerMachine.State.Dragging && state.from == DrawerMachine.Origin.OPEN)
        val reveal = if (originOpen) {
            dx < 0 && !startsOnSwipeDeleteRow()
        } else {
            dx > 0 && downX < width / 3f // 只从左侧三分之一处右滑拉开
        }
        if (!reveal) return false
        // Running animators are cancelled so they cannot overwrite the translations the drag now
        // sets.
        cancelDrawerAnimations()
        sendDragChanged(ev.x)
        return true
    }

    /** 按下点是否落在侧栏列表中可左滑删除的行上（坐标换算到列表内判断）。 */
    private fun startsOnSwipeDeleteRow(): Boolean {
        // Moves the press from this view's coordinates into the list's coordinates through their
        // screen offsets. For example, with this view at screen y 80 and the list at y 200, downY
        // 300 becomes 180 in the list. With no list found, no row blocks the drag.
        val list = findViewById<RecyclerView>(R.id.sidebar_list) ?: return false
        val inList = IntArray(2).also { list.getLocationOnScreen(it) }
        val inRoot = IntArray(2).also { getLocationOnScreen(it) }
        return sidebar.canSwipeDeleteAt(
            downX + inRoot[0] - inList[0],
            downY + inRoot[1] - inList[1],
        )
    }

    /**
     * progress = base + dx/width, which is not clamped here. From closed with a width of 300, a
     * 150 px move gives 0.5. From open, a −90 px move gives 0.7. `maxOf(…, 1)` avoids dividing by
     * zero before layout.
     */
    private fun sendDragChanged(x: Float) {
        val width = maxOf(sidebarWidthPx(), 1)
        drawer.send(DrawerMachine.Event.DragChanged(baseProgress() + (x - downX) / width))
    }

    /**
     * `computeCurrentVelocity(1000)` gives px/s, which is divided by density. For example, 1500
     * px/s at density 3.0 gives 500 dp/s; positive values mean the release moved rightwards.
     */
    private fun sendDragEnded(x: Float) {
        val width = maxOf(sidebarWidthPx(), 1)
        val progress = baseProgress() + (x - downX) / width
        val velocityDpPerSecond = velocityTracker?.let { tracker ->
            tracker.computeCurrentVelocity(1000) // pixels/second
            (tracker.xVelocity / resources.displayMetrics.density).toDouble()
        } ?: 0.0
        drawer.send(DrawerMachine.Event.DragEnded(progress, velocityDpPerSecond))
    }

    /** 拖拽起点进度：从打开态起拖为 1，否则为 0。 */
    private fun baseProgress(): Double {
        // During a drag, the base comes from the origin recorded in `Dragging`, so progress stays
        // anchored to where the drag began.
        val state = drawer.state
        if (state is DrawerMachine.State.Dragging) {
            return if (state.from == DrawerMachine.Origin.OPEN) 1.0 else 0.0
        }
        return if (state == DrawerMachine.State.Open) 1.0 else 0.0
    }

    /**
     * Stops the three translation animators started by `animateDrawer`.
     */
    private fun cancelDrawerAnimations() {
        sidebarHost.animate().cancel()
        chatHost.animate().cancel()
        dimView.animate().cancel()
    }

    // 在 dispatch 层把完整事件流喂给 VelocityTracker；ACTION_DOWN 时重建，UP/CANCEL 后回收。
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Tracking happens here because `dispatchTouchEvent` sees every event of the gesture,
        // including those a child consumes before interception.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                velocityTracker?.addMovement(ev)
        }
        // The tracker is recycled only after `super`, so `sendDragEnded`, which runs inside
        // `onTouchEvent` for `UP`, can still read its velocity.
        val handled = super.dispatchTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            velocityTracker?.recycle()
            velocityTracker = null
        }
        return handled
    }

    /**
     * Adds 0.5 before truncating, so the result rounds to the nearest pixel. For example, 340 dp
     * at density 2.75 is 935 + 0.5 = 935.5, which becomes 935.
     */
    private fun dp(value: Float): Int
            = (value * resources.displayMetrics.density + 0.5f).toInt()
}
