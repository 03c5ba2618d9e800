package app.harp.update

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import app.harp.android.R
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import app.harp.enginecore.Announcement
import app.harp.enginecore.AppUpdateMachine
import app.harp.rendering.MarkdownView

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.target

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The app update dialog: one content-sized card — hero image, localized release title and
 * date, release notes as markdown, and `HarpButton` actions — on a [GlassSurfaceView].
 * The host drives [render] with every update machine state.
 */
internal class AppUpdateDialog(
    context: Context,
    private val actions: Actions,
) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {

    /** The vertical stack holding every row of the card. */
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24f), dp(24f), dp(24f), dp(24f))
    }

    /** The whole card scrolls once it would pass 92% of the screen height, less the outer
     *  margins. */
    private val scroller = CappedScrollView(context) {
        (context.resources.displayMetrics.heightPixels * 0.92f - dp(32f) * 2).toInt()
    }.apply {
        id = R.id.update_dialog_scroll
        // The content fills the card's width and wraps its height. The scroller decides whether it
        // scrolls.
        addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
    }

    init {
        // This must run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val glass = GlassSurfaceView(context, 26f)
        glass.contentView.addView(scroller, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        val frame = FrameLayout(context).apply {
            // This 32dp padding matches the two 32dp margins subtracted in the scroller's height
            // cap.
            setPadding(dp(32f), dp(32f), dp(32f), dp(32f))
            addView(glass, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
        }
        setContentView(frame, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        // A transparent window background lets only the glass card and the dim behind it show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This is set after setContentView so the window stays full width and only as tall as the
        // card.
        window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // Dim the window behind the floating card.
        window?.setDimAmount(0.35f)
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Touching outside never cancels the dialog, even when applyDismiss has made it
        // cancellable.
        setCanceledOnTouchOutside(false)
    }

    /**
     * Repaint for [state]. A `Downloading` state for the release already on screen only
     * advances the progress bar and its text in place; anything else — a new state, a new
     * release, the first frame — builds from scratch. During a check the previous state stays
     * visible, the dialog cannot be dismissed and every action is disabled.
     */
    fun render(state: AppUpdateMachine.State) = render(state, rebuild = false)

    /** Force a full rebuild, e.g. after a theme change. */
    fun rebuild(state: AppUpdateMachine.State) = render(state, rebuild = true)

    private fun render(state: AppUpdateMachine.State, rebuild: Boolean) {
        val descriptor = downloading
        // The fast path applies only when not rebuilding, the new state is Downloading, and its
        // release equals the one whose views are on screen. Otherwise the card is rebuilt, so a
        // different release never reuses the old bar.
        if (!rebuild && state is AppUpdateMachine.State.Downloading &&
            descriptor != null && descriptor.release == state.release
        ) {
            // The body string takes the same percent argument as the bar.
            renderDownloadProgress(descriptor, state.progress.percent)
            return
        }

        // Checking shows the previous state (resumable) underneath. The `rebuild` flag passes
        // through, so a forced rebuild during a check also rebuilds that state.
        val checking = state is AppUpdateMachine.State.Checking
        if (checking) {
            // Show the resumable state underneath, with every action disabled until the check ends.
            render(state.resumable, rebuild)
            // This runs after the recursive render because that render sets its own dismiss
            // action. This call replaces it so the check cannot be cancelled.
            applyDismiss(dismissAction = null)
            // The disabled views must not be reused by the fast path once the check ends.
            downloading = null
            // Only direct HarpButton children are found. Buttons are always added straight to
            // `content`, never nested.
            for (index in 0 until content.childCount) {
                (content.getChildAt(index) as? HarpButton)?.apply {
                    isEnabled = false
                    // The listener is cleared as well as disabled, so no click path reaches an
                    // action while the check runs.
                    setOnClickListener(null)
                }
            }
            return
        }

        // This is cleared before every rebuild so a stale section can never match the fast path.
        // Only the Downloading branch sets it again, after its views exist.
        downloading = null
        content.removeAllViews()
        // The new content starts at the top instead of at the old scroll offset.
        scroller.scrollTo(0, 0)
        // dismissesOnBack is checked first, so a mandatory release is never cancellable, whatever
        // action its state would map to.
        applyDismiss(
            when {
                !dismissesOnBack(state) -> null
                state is AppUpdateMachine.State.Downloading -> actions.onCancelDownload
                state is AppUpdateMachine.State.Available ||
                    state is AppUpdateMachine.State.ReadyToInstall ||
                    state is AppUpdateMachine.State.AwaitingInstallPermission ||
                    state is AppUpdateMachine.State.Failed -> actions.onLater
                else -> null
            },
        )

        // Checking has already returned above. It is listed here only to keep the branch
        // exhaustive.
        when (state) {
            // Nothing to show for these states.
            is AppUpdateMachine.State.Idle,
            is AppUpdateMachine.State.Checking,
            is AppUpdateMachine.State.UpToDate,
            -> Unit

            is AppUpdateMachine.State.Available -> {
                // No hero row is added when the release has no image URL.
                addHero(state.release.heroImage)
                addTitle(
                    state.release.title?.text(updateLanguage(context))
                        ?: context.getString(R.string.update_title_version, state.release.version),
                )
                addVersion(state.release.version, state.release.publishedAt)
                if (state.release.mandatory) addBody(context.getString(R.string.update_required))
                // Notes are picked in the update language. The title falls back to a version
                // string when the release has no localized title.
                addNotes(state.release.releaseNotes.text(updateLanguage(context)))
                addPrimary(context.getString(R.string.update_now)) { actions.onUpdate() }
                if (!state.release.mandatory) {
                    addSecondary(context.getString(R.string.update_later)) { actions.onLater() }
                    addSecondary(context.getString(R.string.update_skip_version)) {
                        actions.onSkipVersion()
                    }
                }
            }

            is AppUpdateMachine.State.Downloading -> {
                addTitle(context.getString(R.string.update_title))
                addVersion(state.release.version, state.release.publishedAt)
                val bar = addProgress(state.progress.percent)
                val body = addBody(context.getString(R.string.update_downloading, state.progress.percent))
                // This is kept after the views are added so the next Downloading tick for the same
                // release updates them in place.
                downloading = DownloadingSection(state.release, bar, body)
                if (!state.release.mandatory) {
                    addSecondary(context.getString(R.string.update_cancel_download)) {
                        actions.onCancelDownload()
                    }
                }
            }

            is AppUpdateMachine.State.Verifying -> {
                addTitle(context.getString(R.string.update_title))
                addVersion(state.release.version, state.release.publishedAt)
                addBody(context.getString(R.string.update_verifying))
            }

            is AppUpdateMachine.State.ReadyToInstall -> {
                addTitle(context.getString(R.string.update_ready))
                addVersion(state.release.version, state.release.publishedAt)
                addNotes(state.release.releaseNotes.text(updateLanguage(context)))
                addPrimary(context.getString(R.string.update_install)) { actions.onInstall() }
                if (!state.release.mandatory) {
                    addSecondary(context.getString(R.string.update_later)) { actions.onLater() }
                    addSecondary(context.getString(R.string.update_skip_version)) {
                        actions.onSkipVersion()
                    }
                }
            }

            is AppUpdateMachine.State.AwaitingInstallPermission -> {
                addTitle(context.getString(R.string.update_permission_title))
                addBody(context.getString(R.string.update_permission_body))
                addPrimary(context.getString(R.string.update_open_settings)) {
                    actions.onOpenSettings()
                }
                if (!state.release.mandatory) {
                    addSecondary(context.getString(R.string.update_later)) { actions.onLater() }
                }
            }

            is AppUpdateMachine.State.Installing -> {
                addTitle(context.getString(R.string.update_title))
                addBody(context.getString(R.string.update_installing))
            }

            is AppUpdateMachine.State.Failed -> {
                addTitle(context.getString(R.string.update_failed_title))
                state.release?.let { addVersion(it.version, it.publishedAt) }
                addBody(updateFailureText(context, state.failure))
                // For these two failures the primary action is the website and retry becomes
                // secondary. Every other failure gets retry as the primary action.
                if (state.failure == AppUpdateMachine.Failure.InstallNotCompleted ||
                    state.failure == AppUpdateMachine.Failure.InstallerUnavailable
                ) {
                    // The install cannot finish here: offer the website ahead of a retry.
                    addPrimary(context.getString(R.string.update_open_website)) {
                        actions.onOpenWebsite()
                    }
                    addSecondary(context.getString(R.string.update_retry)) { actions.onRetry() }
                } else {
                    addPrimary(context.getString(R.string.update_retry)) { actions.onRetry() }
                }
                // A failure with no release counts as non-mandatory, so it still offers Later.
                if (state.release?.mandatory != true) {
                    addSecondary(context.getString(R.string.update_later)) { actions.onLater() }
                }
            }
        }
    }

    /**
     * The announcement card: title, markdown message and a single "Got it" action. Cancelling
     * the dialog acknowledges the announcement just as the action does.
     */
    fun renderAnnouncement(announcement: Announcement) {
        downloading = null
        content.removeAllViews()
        scroller.scrollTo(0, 0)
        // Cancelling an announcement runs the same callback as its button.
        applyDismiss(actions.onDismissAnnouncement)
        addTitle(announcement.title.text(updateLanguage(context)))
        addNotes(announcement.body.text(updateLanguage(context)))
        addPrimary(context.getString(R.string.update_announcement_got_it)) {
            actions.onDismissAnnouncement()
        }
    }

    /** Makes the dialog cancelable exactly when there is a [dismissAction], which then runs
     *  on cancel (touch-outside/back). */
    private fun applyDismiss(dismissAction: (() -> Unit)?) {
        // Passing null makes the dialog non-cancellable and removes the previous listener. This
        // way a cancel never runs an action from an earlier state.
        setCancelable(dismissAction != null)
        setOnCancelListener(dismissAction?.let { action -> DialogInterface.OnCancelListener { action() } })
    }

    /** Live views of the downloading state, updated in place on progress ticks. */
    private var downloading: DownloadingSection? = null

    private fun addHero(url: String?) {
        if (url == null) return
        val hero = ImageView(context).apply {
            id = R.id.update_dialog_hero
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The hero is decorative and carries no description.
            contentDescription = null
            // Clip the image to rounded corners.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The outline is read from the current size on each call, so it follows layout
                    // changes. The corner radius is 14dp.
                    outline.setRoundRect(0, 0, view.width, view.height, dp(14f).toFloat())
                }
            }
        }
        content.addView(
            hero,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160f)).apply {
                bottomMargin = dp(16f)
            },
        )
        val loader = SingletonImageLoader.get(hero.context)
        val request = ImageRequest.Builder(hero.context)
            .data(url)
            .target(hero)
            .crossfade(true)
            .build()
        // The image loads asynchronously. The row already has its fixed 160dp height, so the card
        // does not jump when the image arrives.
        loader.enqueue(request)
    }

    /** Title line in the primary text colour. */
    private fun addTitle(text: String) {
        content.addView(
            label(text, Tokens.Font.title, Tokens.Color.textPrimary)
                .apply { id = R.id.update_dialog_title; setPadding(0, 0, 0, dp(8f)) },
        )
    }

    /** Version and release date, as one callout line in secondary text. */
    private fun addVersion(version: String, publishedAt: String) {
        content.addView(
            label(
                context.getString(R.string.update_version_date, version, publishedDate(publishedAt)),
                Tokens.Font.callout,
                Tokens.Color.textSecondary,
            ).apply { id = R.id.update_dialog_version; setPadding(0, 0, 0, dp(12f)) },
        )
    }

    private fun addBody(text: String): TextView =
        label(text, Tokens.Font.callout, Tokens.Color.textSecondary)
            .apply { setPadding(0, 0, 0, dp(16f)) }
            .also(content::addView)

    /** Markdown notes that grow with their content up to 60% of the screen height, then
     *  scroll inside it. */
    private fun addNotes(markdown: String) {
        // The notes cap is 60% of the screen height. Longer notes scroll inside this view while
        // the whole card may also scroll.
        val sheet = CappedScrollView(context) {
            (context.resources.displayMetrics.heightPixels * 0.6f).toInt()
        }.apply { id = R.id.update_dialog_notes_scroll }
        sheet.addView(
            MarkdownView(context).apply {
                id = R.id.update_dialog_notes
                setMarkdown(markdown)
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        content.addView(
            sheet,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(16f) },
        )
    }

    /** A slim determinate bar tinted with the accent colour. */
    private fun addProgress(percent: Int): ProgressBar =
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            id = R.id.update_dialog_progress
            // Progress is a percentage. ProgressBar clamps values outside 0..max.
            max = 100
            progress = percent
            progressTintList = ColorStateList.valueOf(Tokens.Color.fillAccent.resolve(context))
            progressBackgroundTintList = ColorStateList.valueOf(Tokens.Color.bgSubtle.resolve(context))
            // The description repeats the body text so screen readers announce the percentage.
            contentDescription = context.getString(R.string.update_downloading, percent)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4f))
                .apply { bottomMargin = dp(12f) }
        }.also(content::addView)

    /** Updates the progress bar, its content description and the body text together. */
    private fun renderDownloadProgress(descriptor: DownloadingSection, percent: Int) {
        val text = context.getString(R.string.update_downloading, percent)
        // The bar, its description and the body text all come from one formatted string, so they
        // never disagree.
        descriptor.progressBar.progress = percent
        descriptor.progressBar.contentDescription = text
        descriptor.body.text = text
    }

    private fun addPrimary(title: String, onClick: () -> Unit) =
        addButton(title, HarpButtonKind.Prominent, onClick)

    private fun addSecondary(title: String, onClick: () -> Unit) =
        addButton(title, HarpButtonKind.Plain, onClick)

    /** One full-width action row. */
    private fun addButton(title: String, kind: HarpButtonKind, onClick: () -> Unit) {
        content.addView(
            HarpButton.make(context, title, kind = kind, onClick = onClick),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(8f) },
        )
    }

    private fun label(
        text: CharSequence,
        style: Tokens.TypeStyle,
        color: Tokens.SemanticColor,
    ): TextView = TextView(context).apply {
        this.text = text
        applyHarpType(style)
        setTextColor(color.resolve(context))
        // Wrap to however many lines the width demands.
        maxLines = Integer.MAX_VALUE
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
    }

    /** The release date in the medium localized date style. */
    private fun publishedDate(iso: String): String {
        // The first configured locale decides the date format.
        val locale = context.resources.configuration.locales[0]
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale)
            .format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
    }

    /**
     * Rounds to the nearest pixel. For example, 24dp at density 2.75 is 66 plus 0.5 rounding,
     * which gives 67px.
     */
    private fun dp(value: Float): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Callbacks for the dialog's actions. */
    data class Actions(
        val onUpdate: () -> Unit,
        val onInstall: () -> Unit,
        val onLater: () -> Unit,
        val onSkipVersion: () -> Unit,
        val onOpenSettings: () -> Unit,
        val onRetry: () -> Unit,
        val onCancelDownload: () -> Unit,
        val onDismissAnnouncement: () -> Unit,
        val onOpenWebsite: () -> Unit,
    )

    /** The views of a `Downloading` state, kept so a progress tick updates them in place
     *  instead of rebuilding the card. */
    private data class DownloadingSection(
        val release: AppUpdateMachine.Release,
        val progressBar: ProgressBar,
        val body: TextView,
    )

    /**
     * dismissesOnBack lists every state with no else branch, so a new state must be classified
     * here before this compiles.
     */
    companion object {
        /** Whether back/cancel may close the dialog: only states with a non-mandatory
         *  release that offer "Later" or "Cancel"; a failure without a release counts as
         *  dismissable. */
        fun dismissesOnBack(state: AppUpdateMachine.State): Boolean = when (state) {
            is AppUpdateMachine.State.Available -> !state.release.mandatory
            is AppUpdateMachine.State.Downloading -> !state.release.mandatory
            is AppUpdateMachine.State.ReadyToInstall -> !state.release.mandatory
            is AppUpdateMachine.State.AwaitingInstallPermission -> !state.release.mandatory
            is AppUpdateMachine.State.Failed -> state.release?.mandatory != true
            is AppUpdateMachine.State.Verifying,
            is AppUpdateMachine.State.Installing,
            is AppUpdateMachine.State.Idle,
            is AppUpdateMachine.State.Checking,
            is AppUpdateMachine.State.UpToDate,
            -> false
        }
    }

    /**
     * A scroll view that grows to its content up to [maxHeight], then scrolls inside it.
     */
    private class CappedScrollView(
        context: Context,
        private val maxHeight: () -> Int,
    ) : ScrollView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The cap is read on every measure, so a rotation or resize picks up the new screen
            // height. For example, on a 2000px screen at density 2 the outer cap is 1840 minus
            // 128, or 1712px.
            val cap = maxHeight()
            // An unspecified parent height becomes at most the cap. Otherwise the smaller of the
            // parent's size and the cap is used. Either way the spec is AT_MOST, so short content
            // still wraps.
            val bounded = MeasureSpec.makeMeasureSpec(
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) cap
                else minOf(cap, MeasureSpec.getSize(heightMeasureSpec)),
                MeasureSpec.AT_MOST,
            )
            super.onMeasure(widthMeasureSpec, bounded)
        }
    }
}
