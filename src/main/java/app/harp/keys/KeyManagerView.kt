package app.harp.keys

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.harp.android.R
import app.harp.designsystem.BlurEdge
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.ProgressiveBlurView
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.enginecore.KeyManagerMachine
import app.harp.settings.grouped.GroupedRowModel
import app.harp.settings.grouped.GroupedSectionModel
import app.harp.settings.grouped.GroupedSectionView

/**
 * Key manager screen. Takes a [KeyManagerMachine.State] snapshot, renders the saved
 * keys and an "add" row as grouped sections, forwards row and dialog intents through
 * the callbacks below, and shows at most one dialog built by [KeyDialogs] at a time.
 *
 * The saved section marks the active key with a checkmark; other keys open Options.
 * The title is an accessibility heading and the close button is labeled.
 */
class KeyManagerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    // Intents, forwarded as-is.
    var onOpenOptions: ((String) -> Unit)? = null   // non-active key row tapped
    var onUseKey: ((String) -> Unit)? = null        // Options dialog: use this key
    var onDeleteKey: ((String) -> Unit)? = null     // Options dialog: delete
    var onConfirmDelete: ((String) -> Unit)? = null // delete confirmed
    var onAdd: (() -> Unit)? = null                 // "add" row tapped
    var onSubmitAdd: ((String) -> Unit)? = null     // key entered in the add prompt
    var onClose: (() -> Unit)? = null               // close button
    var onDismissDialog: (() -> Unit)? = null       // any dialog dismissed or cancelled

    private val scrollView = ScrollView(context).also { it.id = R.id.onboarding_keys_scroll }
    private val content = LinearLayout(context).also { it.id = R.id.onboarding_keys_content }
    private val titleBar: FrameLayout
    private var dialog: Dialog? = null
    /**
     * This stays null until the first render, which forces the first list build.
     */
    private var lastRendered: KeyManagerMachine.State? = null
    private fun color(t: Tokens.SemanticColor) = ContextCompat.getColor(context, t.res)
    /**
     * Adding 0.5 rounds to the nearest pixel. For example, 44dp at density 2.625 is 115.5, which
     * becomes 116.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    init {
        id = R.id.onboarding_keys_root
        setBackgroundColor(color(Tokens.Color.bgGrouped))

        content.orientation = LinearLayout.VERTICAL
        // Top padding leaves room for the floating title bar, which is a separate overlay.
        content.setPadding(dp(16f), dp(88f), dp(16f), dp(32f))
        // When the list is short, the content stretches to the full height of the viewport.
        scrollView.isFillViewport = true
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The floating title bar — outside the ScrollView so it doesn't scroll.
        // Centered title + close button.
        titleBar = buildTitleBar()
        addView(
            titleBar,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(44f)).apply {
                topMargin = dp(20f)
                gravity = Gravity.TOP
            },
        )
        // Progressive blur behind the title bar only, bound to the ScrollView's scroll state.
        val blur = ProgressiveBlurView(context, BlurEdge.Top).apply { bind(scrollView) }
        // At 80dp the blur covers the 20dp top margin plus the 44dp bar, with 16dp to spare.
        addView(
            blur,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(80f)).apply { gravity = Gravity.TOP },
        )
        // The blur was added after the title bar and would draw over it. This puts the bar back on
        // top.
        titleBar.bringToFront()

        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            // Pads for the top and bottom system bars.
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding goes on the root, so the scroll view, title bar and blur all shift together.
            // The insets are returned unconsumed.
            v.setPadding(0, b.top, 0, b.bottom); insets
        }
    }

    /** Re-derive the surface from the machine snapshot. */
    fun render(state: KeyManagerMachine.State) {
        // The first render always rebuilds. After that the list is rebuilt only when the keys or
        // the active key change, so a snapshot that only changes the dialog leaves the rows alone.
        if (lastRendered == null || lastRendered!!.keys != state.keys ||
            lastRendered!!.activeKeyID != state.activeKeyID
        ) {
            rebuildList(state)
        }
        // Open a dialog only when the dialog slot changes.
        if (lastRendered?.dialog != state.dialog) syncDialog(state)
        // This is stored only after both comparisons, so each check compares against the previous
        // snapshot.
        lastRendered = state
    }

    private fun rebuildList(state: KeyManagerMachine.State) {
        // Rows are replaced, not appended, on every rebuild.
        content.removeAllViews()
        val savedRows = state.keys.map { row ->
            val isActive = row.id == state.activeKeyID
            GroupedRowModel(
                row.masked, Icon.SettingsApiKey.drawable,
                accessory = if (isActive) GroupedRowModel.Accessory.Checkmark else GroupedRowModel.Accessory.None,
                // The active key has no action; others open Options.
                onClick = if (isActive) null else ({ onOpenOptions?.invoke(row.id) }),
            )
        }
        val addRow = GroupedRowModel(
            L10n.keysAdd(context), Icon.Plus.drawable,
            accessory = GroupedRowModel.Accessory.Chevron, onClick = { onAdd?.invoke() },
        )
        val sections = listOf(
            GroupedSectionModel(L10n.keysSaved(context), savedRows),
            GroupedSectionModel(null, listOf(addRow), L10n.keysFooter(context)),
        )
        sections.forEachIndexed { index, section ->
            val v = GroupedSectionView(context).apply { bind(section) }
            content.addView(
                v,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    // With two sections, only the first gets the 32dp gap, so nothing is added
                    // after the last one.
                    if (index < sections.lastIndex) bottomMargin = dp(32f)
                },
            )
        }
    }

    /** Dismiss any open dialog. */
    fun dismissDialog() {
        // Clearing the reference makes repeated calls no-ops, and a later syncDialog starts from
        // an empty slot.
        dialog?.dismiss(); dialog = null
    }

    override fun onDetachedFromWindow() {
        // This dismisses any open dialog so that it does not outlive the view's window.
        dismissDialog(); super.onDetachedFromWindow()
    }

    // The floating title bar: a centered title that fills the bar, with side margins
    // that keep it clear of the close button.
    private fun buildTitleBar(): FrameLayout {
        val bar = FrameLayout(context)

        val title = TextView(context).apply {
            id = R.id.onboarding_keys_title
            text = L10n.keysTitle(context)
            applyHarpType(Tokens.Font.headline)
            setTextColor(color(Tokens.Color.textPrimary))
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            ViewCompat.setAccessibilityHeading(this, true)
        }
        // The close button takes 20dp of margin plus 44dp of width, 64dp in all, which leaves an
        // 8dp gap. The same margin on both sides keeps the title centered in the bar.
        val side = dp(72f) // keeps the title clear of the close button
        val titleLp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            marginStart = side
            marginEnd = side
        }
        bar.addView(title, titleLp)

        // Close button at the start edge.
        val close = HarpButton.make(
            context, icon = Icon.Close, kind = HarpButtonKind.Standard, iconSizeDp = 15f,
        ) { onClose?.invoke() }
        close.id = R.id.onboarding_keys_close
        close.contentDescription = L10n.settingsClose(context)
        bar.addView(
            close,
            FrameLayout.LayoutParams(dp(44f), dp(44f), Gravity.CENTER_VERTICAL or Gravity.START)
                .apply { marginStart = dp(20f) },
        )
        return bar
    }

    private fun syncDialog(state: KeyManagerMachine.State) {
        // Any old dialog is dismissed before the new one is built, so at most one is ever showing,
        // and Dialog.None ends with dialog == null.
        dismissDialog()
        // Options needs d.keyID to be in state.keys. first throws if no key matches.
        dialog = when (val d = state.dialog) {
            KeyManagerMachine.Dialog.None -> null
            KeyManagerMachine.Dialog.AddKey -> KeyDialogs.promptKey(
                context, onOk = { onSubmitAdd?.invoke(it) }, onDismiss = { onDismissDialog?.invoke() },
            )
            is KeyManagerMachine.Dialog.Options -> KeyDialogs.options(
                context,
                masked = state.keys.first { it.id == d.keyID }.masked,
                onUse = { onUseKey?.invoke(d.keyID) },
                onDelete = { onDeleteKey?.invoke(d.keyID) },
                onDismiss = { onDismissDialog?.invoke() },
            )
            is KeyManagerMachine.Dialog.ConfirmDelete -> KeyDialogs.confirmDelete(
                context,
                onDelete = { onConfirmDelete?.invoke(d.keyID) },
                onDismiss = { onDismissDialog?.invoke() },
            )
            is KeyManagerMachine.Dialog.Rejected -> KeyDialogs.rejected(context) { onDismissDialog?.invoke() }
            is KeyManagerMachine.Dialog.Error -> KeyDialogs.error(
                context, d.message, onDismiss = { onDismissDialog?.invoke() },
            )
        }
    }
}
