/*
 * Shows either the onboarding flow or the main conversation view in one FrameLayout, switching as
 * the engine's launch state changes, and layers prompt dialogs over the main view. Observers set
 * up in onCreate and several lifecycle callbacks all lead into renderPrompts, which picks an
 * update prompt first, then an announcement, then What's New. A launch state that arrives after
 * fragment state is saved waits in pendingState until onStart. A conversation id from the saved
 * bundle or the remembered preference is used once by showMain, loaded asynchronously, and
 * installed only while the activity is resumed.
 */
package app.harp.root

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withResumed

import app.harp.HarpApplication
import app.harp.android.R
import app.harp.harpApplication
import app.harp.designsystem.AppAppearance
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import app.harp.designsystem.Tokens
import app.harp.engine.ChatSession
import app.harp.engine.EngineFailure
import app.harp.enginecore.AnnouncementMachine
import app.harp.enginecore.AppLaunchMachine
import app.harp.enginecore.AppUpdateMachine
import app.harp.enginecore.AppUpdateRouting
import app.harp.enginecore.WhatsNewMachine
import app.harp.onboarding.OnboardingFragment
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import app.harp.toast.ErrorMessages
import app.harp.toast.ToastPresenter
import app.harp.toast.ToastStyle
import app.harp.update.AppUpdateDialog
import app.harp.update.shouldShowAnnouncementDialog
import app.harp.update.shouldShowUpdateDialog
import app.harp.update.WhatsNewDialog

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Whether the status-bar icons draw light for the current [surface] and
 * system [nightMode].
 *
 * The onboarding surface always uses light icons; the main and
 * startup-failure surfaces follow the night mode.
 */
fun statusBarIconsLight(
    surface: RootSurface,
    nightMode: Boolean,
): Boolean =
    when (surface) {
        RootSurface.MAIN -> nightMode
        RootSurface.ONBOARDING -> true
        RootSurface.STARTUP_FAILURE -> nightMode
    }

class RootActivity : AppCompatActivity() {
    /**
     * Lazy, so the SharedPreferences lookup happens on first use in onCreate rather than while the
     * activity is being constructed.
     */
    private val activeConversation by lazy { ActiveConversationPreferences(this) }

    // 欢迎引导用独立 Dialog 呈现，确认后写入 whatsNewSeen，下次不再自动弹。
    private val whatsNewStore = Store<WhatsNewMachine.State, WhatsNewMachine.Event, WhatsNewMachine.Effect>(
        initial = WhatsNewMachine.State.Unknown,
        machine = WhatsNewMachine,
        runner = { effect, _ ->
            when (effect) {
                is WhatsNewMachine.Effect.PersistSeen ->
                    harpApplication.engine.env.preferences.whatsNewSeen = effect.releaseID
            }
        },
    )
    /**
     * At most one What's New dialog exists; showWhatsNew returns early while this is set.
     */
    private var whatsNewDialog: WhatsNewDialog? = null

    private lateinit var container: FrameLayout
    /**
     * These four subscriptions stay null on the startup-failure path and are cancelled in
     * onDestroy.
     */
    private var launchToken: ObservationToken? = null
    private var updateToken: ObservationToken? = null
    private var announcementToken: ObservationToken? = null
    private var whatsNewToken: ObservationToken? = null
    /**
     * One dialog instance serves both the update prompt and the announcement, so switching between
     * them re-renders it instead of stacking windows.
     */
    private var promptDialog: AppUpdateDialog? = null
    /**
     * Read once by showMain and then cleared; showOnboarding also drops it so a later sign-in
     * starts a new session.
     */
    private var restoreSessionID: String? = null
    private var sessionLoad: Job? = null
    // FragmentManager 已保存状态时暂存，等 onStart 再渲染。
    private var pendingState: AppLaunchMachine.State? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_root)
        AppAppearance.apply(window)
        // The remembered preference applies only on a cold start: a recreated activity whose
        // bundle lacks the id gets null here and starts a new session instead of reviving the old
        // one.
        restoreSessionID = savedInstanceState?.getString(KEY_SESSION_ID)
            ?: if (savedInstanceState == null) activeConversation.conversationID else null
        container = findViewById(R.id.root_container)

        val startup = harpApplication.startup
        // Returning here skips every observer and the back handler, which is why onStart, onResume
        // and onConfigurationChanged check for Ready before rendering prompts.
        if (startup is HarpApplication.Startup.Failed) {
            showStartupFailure(startup.message)
            return
        }

        ToastPresenter.bind(window)

        launchToken = harpApplication.engine.launch.observe { render(it) }
        updateToken = harpApplication.appUpdate.observe { renderPrompts() }
        announcementToken = harpApplication.appUpdate.observeAnnouncement { renderPrompts() }
        whatsNewToken = whatsNewStore.observe { renderPrompts() }
        // hasAccount = 有 API Key 或有已保存的账号会话。
        whatsNewStore.send(
            WhatsNewMachine.Event.Evaluate(
                "2026-11-harp-account-launch",
                harpApplication.engine.env.preferences.whatsNewSeen,
                existingUser = harpApplication.engine.env.apiKey != null
                    || harpApplication.engine.accountService.hasStoredSession(),
            ),
        )
        // Collected for the whole activity lifetime, so each engine failure becomes a toast even
        // while the activity is stopped.
        lifecycleScope.launch {
            harpApplication.engine.failures.collect { showFailure(it) }
        }
        // 按 checkIntervalMillis 周期检查更新；离开 RESUMED 时 repeatOnLifecycle 取消轮询。
        lifecycleScope.launch {
            // The delay runs before each check, so each return to RESUMED restarts the loop and
            // waits a full interval before the first automatic check.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    delay(harpApplication.appUpdate.checkIntervalMillis())
                    harpApplication.appUpdate.checkAutomatically()
                }
            }
        }

        // 返回键：只有 onboarding 时交给 fragment 处理；有回退栈时走默认处理；
        // 会话页先关侧栏，再把 task 推到后台（不销毁）。
        onBackPressedDispatcher.addCallback(this) {
            // Branch order matters: onboarding handles back only when no main view exists, and a
            // non-empty back stack wins over the sidebar and task handling.
            val main = mainContainer()
            val onboarding = supportFragmentManager.findFragmentByTag(TAG_ONBOARDING) as? OnboardingFragment
            when {
                main == null && onboarding != null -> onboarding.handleBack()
                supportFragmentManager.backStackEntryCount > 0 -> {
                    // Disabling this callback first makes the dispatcher pass the press to the
                    // next handler or the default behaviour instead of re-entering this block; it
                    // is re-enabled right after.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
                main != null && main.isSidebarOpen -> main.closeSidebar()
                // Moves the whole task behind other apps without finishing the activity, so the
                // conversation view survives.
                main != null -> moveTaskToBack(true)
                else -> {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Only the latest launch state is kept, so one that was overwritten while state was saved
        // is never rendered.
        pendingState?.let {
            pendingState = null
            render(it)
        }
        // Prompts that could not show while stopped are restored here, after onStop dismissed
        // them.
        if (harpApplication.startup is HarpApplication.Startup.Ready) renderPrompts()
    }

    override fun onResume() {
        super.onResume()
        if (harpApplication.startup !is HarpApplication.Startup.Ready) return
        harpApplication.appUpdate.onResume()
        // 等到 RESUMED 再渲染提示弹窗。
        lifecycleScope.launch { lifecycle.withResumed { renderPrompts() } }
    }

    // 配置变更后按当前状态重建提示弹窗。
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (harpApplication.startup !is HarpApplication.Startup.Ready) return
        // rebuild = true makes an existing update dialog call rebuild rather than render for the
        // new configuration.
        renderPrompts(rebuild = true)
    }

    override fun onStop() {
        // Saved before stopping because the process may be reclaimed while in the background.
        mainContainer()?.persistActiveConversation()
        // 后台只隐藏弹窗，回前台由 renderPrompts 恢复。
        dismissPromptDialog()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        saveSessionID(outState)
        super.onSaveInstanceState(outState)
    }

    // 把当前会话写进 [outState]，供进程被回收/重建后恢复。
    internal fun saveSessionID(outState: Bundle) {
        // Without a main view the key is absent, and onCreate then treats the recreation as having
        // no session to restore.
        mainContainer()?.let { outState.putString(KEY_SESSION_ID, it.conversationID) }
    }

    override fun onDestroy() {
        launchToken?.cancel()
        updateToken?.cancel()
        announcementToken?.cancel()
        whatsNewToken?.cancel()
        // The prompt dialog is not dismissed here; onStop already did that.
        dismissWhatsNew()
        // 销毁时取消在途的会话加载。
        sessionLoad?.cancel()
        super.onDestroy()
    }

    // AppLaunchMachine 状态 → fragment 切换。
    internal fun render(state: AppLaunchMachine.State) {
        // Fragment transactions committed after state is saved would throw, so the state is parked
        // and replayed by onStart.
        if (supportFragmentManager.isStateSaved) {
            pendingState = state
            return
        }
        pendingState = null
        when (state) {
            // Booting keeps whatever surface is already on screen.
            AppLaunchMachine.State.Booting -> Unit // 启动中不做切换
            AppLaunchMachine.State.SignInRequired -> showOnboarding()
            AppLaunchMachine.State.Ready -> showMain()
        }
    }

    private fun showOnboarding() {
        // 进入 onboarding 前关闭旧账号的弹窗。
        dismissPromptDialog()
        dismissWhatsNew()
        // 清掉跨屏状态：取消在途加载，丢弃待恢复的会话 id。
        sessionLoad?.cancel()
        sessionLoad = null
        restoreSessionID = null

        // 先同步执行挂起的事务，再关闭全部 DialogFragment。
        supportFragmentManager.executePendingTransactions()
        dismissDialogs(supportFragmentManager)
        // onboarding 只在根页，清空回退栈。
        supportFragmentManager.popBackStackImmediate(
            null,
            androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE,
        )
        // Popping the back stack can put fragments back, so the dialogs are swept a second time.
        dismissDialogs(supportFragmentManager)
        mainContainer()?.let { container ->
            // 移除会话视图前先持久化当前会话。
            container.animate().cancel()
            container.persistActiveConversation()
            this@RootActivity.container.removeView(container)
        }
        removeMainFragments()

        // Guards against stacking a second onboarding fragment when this runs again with
        // onboarding already present.
        if (supportFragmentManager.findFragmentByTag(TAG_ONBOARDING) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.root_onboarding_host, OnboardingFragment(), TAG_ONBOARDING)
                .commitNow()
        }
        applySystemBarIcons(RootSurface.ONBOARDING)
    }

    /**
     * Depth-first: child dialogs are dismissed before their parent fragment is checked.
     */
    private fun dismissDialogs(manager: androidx.fragment.app.FragmentManager) {
        manager.fragments.forEach { fragment ->
            dismissDialogs(fragment.childFragmentManager)
            (fragment as? androidx.fragment.app.DialogFragment)?.dismissNow()
        }
    }

    private fun showMain() {
        // Returns early if the main view already exists, so repeated Ready states do nothing.
        if (mainContainer() != null) return
        // 有待恢复的会话 id 时异步恢复，否则新建会话。
        val restore = restoreSessionID
        // Cleared before use, so a failed or cancelled restore is not retried on the next Ready.
        restoreSessionID = null
        if (restore == null) {
            installMain(harpApplication.engine.newSession())
            return
        }
        restoreSession(restore)
    }

    // 经 engine.session(id) 取回会话再 installMain；会话不存在时清掉记录并新建会话。
    internal fun restoreSession(id: String) {
        // Only one load may be in flight; a newer id replaces an older request.
        sessionLoad?.cancel()
        sessionLoad = lifecycleScope.launch {
            val restored = harpApplication.engine.session(id)
            // A missing conversation forgets the remembered id only when it still matches this id,
            // and a new session is installed instead.
            if (restored == null) activeConversation.deleted(id)
            // Installing waits for RESUMED, when fragment state is not saved, so the commitNow
            // calls in installMain are allowed.
            lifecycle.withResumed { installMain(restored ?: harpApplication.engine.newSession()) }
        }
    }

    private fun installMain(session: ChatSession) {
        // Checked again because an asynchronous restore and a direct install can both reach this
        // point.
        if (mainContainer() != null) return
        removeMainFragments()
        val onboarding = supportFragmentManager.findFragmentByTag(TAG_ONBOARDING)
        // onboarding 在树时会话视图置顶淡入，结束后移除 onboarding；否则直接就位。
        val main = MainContainerView(this)
        // When onboarding is showing, the main view starts transparent and is placed on top;
        // otherwise it goes in at index 1, fully opaque.
        main.alpha = if (onboarding == null) 1f else 0f
        container.addView(
            main,
            if (onboarding == null) 1 else -1,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        if (onboarding != null) container.bringChildToFront(main)
        main.bind(supportFragmentManager, session)
        applySystemBarIcons(RootSurface.MAIN)
        if (onboarding != null) {
            // After the 250 ms fade the onboarding fragment is removed, allowing state loss
            // because the animation may end after state is saved.
            main.animate().alpha(1f).setDuration(250L).withEndAction {
                supportFragmentManager.beginTransaction()
                    .remove(onboarding)
                    .commitNowAllowingStateLoss()
            }.start()
        }
        harpApplication.engine.backgroundVerifyKey()
        // 进入会话页后自动查一次更新。
        harpApplication.appUpdate.checkAutomatically()
        renderPrompts()
    }

    /**
     * The default nightMode is read at each call, so it follows the configuration at that moment.
     */
    internal fun applySystemBarIcons(surface: RootSurface, nightMode: Boolean = isNightMode()) {
        // setAppearanceLightStatusBars true = 暗图标（贴浅底）。
        val lightBars = statusBarIconsLight(surface, nightMode)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // The platform flag means dark icons, hence the negation: onboarding in day mode
            // yields true here and false for the flag, giving light icons.
            isAppearanceLightStatusBars = !lightBars
            isAppearanceLightNavigationBars = !lightBars
        }
    }

    // 只读 configuration 的夜间模式位。
    private fun isNightMode(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    // 提示弹窗的统一渲染入口：更新优先，其次公告，最后 What's New；
    // 都不显示时关闭旧弹窗。重建时用当前状态呈现。
    private fun renderPrompts(rebuild: Boolean = false) {
        // Update, then announcement, then What's New; each earlier branch returns, so at most one
        // of them is handled per call.
        val state = harpApplication.appUpdate.state
        val announcement = harpApplication.appUpdate.announcement
        val canShowUpdate = shouldShowUpdateDialog(
            state, hasMainContainer = mainContainer() != null,
            started = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
            finishing = isFinishing, destroyed = isDestroyed,
        )
        if (canShowUpdate) {
            // The dialog is shown only when it is first created; later calls only re-render its
            // content.
            val dialog = promptDialog ?: AppUpdateDialog(this, promptActions()).also {
                promptDialog = it
                it.show()
            }
            if (rebuild) dialog.rebuild(state) else dialog.render(state)
            // Available 上屏后通知已呈现。
            if (state is AppUpdateMachine.State.Available) harpApplication.appUpdate.promptPresented()
            // 处于 RESUMED 时尝试自动安装。
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) autoInstallIfReady()
            // Returning here leaves any What's New dialog untouched.
            return
        }
        // 更新弹窗不显示时再判断公告。
        val canShowAnnouncement = shouldShowAnnouncementDialog(
            announcement, state,
            hasMainContainer = mainContainer() != null,
            started = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
            finishing = isFinishing, destroyed = isDestroyed,
        )
        if (canShowAnnouncement) {
            val dialog = promptDialog ?: AppUpdateDialog(this, promptActions()).also {
                promptDialog = it
                it.show()
            }
            when (announcement) {
                // 新公告：呈现并标记已展示。
                is AnnouncementMachine.State.Pending -> {
                    dialog.renderAnnouncement(announcement.announcement)
                    harpApplication.appUpdate.presentAnnouncement()
                }
                is AnnouncementMachine.State.Showing ->
                    dialog.renderAnnouncement(announcement.announcement)
                // Announcement eligibility with an Idle announcement still closes the shared
                // dialog.
                AnnouncementMachine.State.Idle -> dismissPromptDialog()
            }
            return
        }
        // Neither the update nor the announcement applies, so the shared dialog is closed before
        // What's New is considered.
        dismissPromptDialog()

        // What's New 仅在会话页且至少 STARTED 时呈现；Pending 上屏即发送 Presented。
        val sessionPage = mainContainer() != null && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            !isFinishing && !isDestroyed
        val wn = whatsNewStore.state
        when {
            // Pending without a session page stays Pending, so a later renderPrompts can still
            // present it.
            wn is WhatsNewMachine.State.Pending -> {
                if (sessionPage) {
                    showWhatsNew()
                    whatsNewStore.send(WhatsNewMachine.Event.Presented)
                }
            }
            wn is WhatsNewMachine.State.Showing -> {
                // Showing is re-created after onStop or recreation, but hidden while no session
                // page is available.
                if (sessionPage) showWhatsNew() else dismissWhatsNew()
            }
            else -> dismissWhatsNew()
        }
    }

    private fun showWhatsNew() {
        // Repeated renderPrompts calls reuse the open dialog instead of stacking new ones.
        if (whatsNewDialog != null) return
        // 关闭时发送 Dismissed，由状态机的 PersistSeen 记录已读。
        val dialog = WhatsNewDialog(this) { whatsNewStore.send(WhatsNewMachine.Event.Dismissed) }
        dialog.show()
        whatsNewDialog = dialog
    }

    private fun dismissWhatsNew() {
        whatsNewDialog?.dismiss()
        whatsNewDialog = null
    }

    // 仅当 AppUpdateRouting 判定可自动安装时才安装。
    private fun autoInstallIfReady() {
        // Auto-install additionally requires the main view, matching the update dialog's own
        // display condition.
        if (mainContainer() != null && AppUpdateRouting.autoInstall(harpApplication.appUpdate.state) != null) {
            harpApplication.appUpdate.install()
        }
    }

    /**
     * A new Actions set is built for each new dialog; every button forwards to the shared
     * app-update controller.
     */
    private fun promptActions() = AppUpdateDialog.Actions(
        onUpdate = { harpApplication.appUpdate.download() },
        onInstall = { harpApplication.appUpdate.install() },
        onLater = { harpApplication.appUpdate.postpone() },
        onSkipVersion = { harpApplication.appUpdate.skipVersion() },
        onOpenSettings = { harpApplication.appUpdate.requestInstallPermissionSettings() },
        onRetry = { harpApplication.appUpdate.retry() },
        onCancelDownload = { harpApplication.appUpdate.cancelDownload() },
        onDismissAnnouncement = { harpApplication.appUpdate.dismissAnnouncement() },
        onOpenWebsite = {
            startActivity(
                android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(getString(R.string.update_website_url)),
                ),
            )
        },
    )

    private fun dismissPromptDialog() {
        promptDialog?.dismiss()
        promptDialog = null
    }

    private fun showStartupFailure(message: String) {
        // The failure screen is a full-size TextView added over the container; no observers or
        // fragments exist on this path.
        val surface = RootSurface.STARTUP_FAILURE
        applySystemBarIcons(surface)
        val view = TextView(this).apply {
            text = getString(R.string.root_database_error, message)
            gravity = Gravity.CENTER
            setTextColor(Tokens.Color.textPrimary.resolve(context))
            setBackgroundColor(Tokens.Color.bgPrimary.resolve(context))
            applyHarpType(Tokens.Font.body)
            setPadding(dp(32f), dp(32f), dp(32f), dp(32f))
        }
        container.addView(view, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * The presence of a MainContainerView child is the only record that the main surface is
     * showing, used by rendering, back handling and persistence.
     */
    private fun mainContainer(): MainContainerView? =
        container.children.filterIsInstance<MainContainerView>().firstOrNull()

    // 同步移除会话页的 chat / sidebar fragment。
    private fun removeMainFragments() {
        // Chat and sidebar fragments are removed in one synchronous transaction so a fresh main
        // view never binds beside stale ones.
        val tx = supportFragmentManager.beginTransaction()
        supportFragmentManager.findFragmentByTag("main.chat")?.let(tx::remove)
        supportFragmentManager.findFragmentByTag("main.sidebar")?.let(tx::remove)
        tx.commitNow()
    }

    // 引擎失败以 Toast 提示。
    private fun showFailure(failure: EngineFailure) {
        ToastPresenter.show(failureMessage(failure), ToastStyle.ATTENTION)
    }

    // ProviderError 按 kind 取本地化文案，其余 kind 用 errorDescription；
    // 其他异常用其消息，无消息时退回 failure.operation。
    private fun failureMessage(failure: EngineFailure): String {
        val cause = failure.cause
        // A non-provider cause without a message falls back to the operation name.
        if (cause !is ProviderError) return cause.message ?: failure.operation
        return when (cause.kind) {
            ProviderErrorKind.UNAUTHORIZED ->
                ErrorMessages.format(this, "unauthorized")
            ProviderErrorKind.INSUFFICIENT_BALANCE ->
                ErrorMessages.format(this, "insufficientBalance")
            ProviderErrorKind.RATE_LIMITED ->
                ErrorMessages.format(this, "rateLimited")
            ProviderErrorKind.NETWORK ->
                ErrorMessages.format(this, "network")
            ProviderErrorKind.INTERRUPTED ->
                ErrorMessages.format(this, "interrupted")
            else -> cause.errorDescription
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 32 dp at density 1.33 gives 42.56
     * + 0.5 = 43.06, so 43 px.
     */
    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        // 保存/恢复当前会话 id 的 Bundle key。
        const val KEY_SESSION_ID = "root.session_id"
        // Tag used both to add the onboarding fragment and to find it for back handling and
        // removal.
        private const val TAG_ONBOARDING = "root.onboarding"
    }
}
