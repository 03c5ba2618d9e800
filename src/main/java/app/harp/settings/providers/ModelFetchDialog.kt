/*
 * Shows a modal list of model ids fetched from a provider, lets the user filter and tick some, and
 * passes the ticked ids back through onAdd. Every button, keystroke and row tap becomes an event
 * sent to a Store driven by ModelFetchMachine. The store's effects go to run(), which either
 * launches model discovery on the supplied scope and feeds the result back as an event, or hands
 * over the chosen ids and closes the dialog. show() subscribes render() to the store before asking
 * for a fetch, and dismiss() cancels that subscription. render() rebuilds the whole list for each
 * new state.
 */
package app.harp.settings.providers

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.enginecore.ModelFetchMachine
import app.harp.providerkit.ModelDiscoveryResult
import app.harp.providerkit.ProviderConnection
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Modal selector for fetched provider models.
 */
class ModelFetchDialog(
    context: Context,
    private val connection: ProviderConnection,
    private val apiKey: String,
    private val existing: Set<String>,
    private val scope: CoroutineScope,
    private val dataSource: ProviderSettingsDataSource,
    private val onAdd: (List<String>) -> Unit,
) : Dialog(context) {
    /**
     * Handle of the render subscription; null means render() is not observing the store.
     */
    private var token: ObservationToken? = null
    /**
     * The store starts Idle and sends each effect to run() together with its send function, so
     * async results come back in as ordinary events.
     */
    private val store = Store(ModelFetchMachine.State.Idle, ModelFetchMachine) { effect, send -> run(effect, send) }
    /**
     * Starts with empty text; render() supplies the message and colour for each state.
     */
    private val status = providerLabel(context, "", Tokens.Font.footnote, Tokens.Color.textTertiary)
    private val search = ProviderTextField(
        context = context,
        label = L10n.providerFetchSearch(context),
        hint = L10n.providerFetchSearch(context),
    )
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val listScroll = ScrollView(context).apply {
        addView(list, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // These weighted params are replaced when the card adds the scroll view with a fixed
        // height.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
    }
    private val selectAll = HarpButton.make(context, L10n.providerFetchSelectAll(context), kind = HarpButtonKind.Plain) {
        store.send(ModelFetchMachine.Event.SelectAll)
    }
    private val clear = HarpButton.make(context, L10n.providerFetchClear(context), kind = HarpButtonKind.Plain) {
        store.send(ModelFetchMachine.Event.ClearSelection)
    }
    /**
     * The title starts at a count of 0, and render() updates it from the current selection size.
     */
    private val add = HarpButton.make(context, L10n.providerFetchAddCount(context, 0), kind = HarpButtonKind.Prominent) {
        store.send(ModelFetchMachine.Event.AddSelected)
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = providerCard(context).apply {
            padCard(context)
            addView(providerLabel(context, L10n.providerFetchTitle(context), Tokens.Font.headline, Tokens.Color.textPrimary), LinearLayout.LayoutParams(-1, -2))
            addView(search, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 16f) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8f) }
                addView(selectAll, LinearLayout.LayoutParams(0, -2, 1f))
                addView(clear, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(context, 8f) })
            })
            addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8f) })
            // The list gets a fixed share of the screen height: on a 2000 px tall display it is
            // 1240 px, however many rows there are.
            val height = (context.resources.displayMetrics.heightPixels * 0.62f).toInt()
            addView(listScroll, LinearLayout.LayoutParams(-1, height).apply { topMargin = dp(context, 8f) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 16f) }
                addView(HarpButton.make(context, L10n.commonCancel(context), kind = HarpButtonKind.Plain) { dismiss() }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(add, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(context, 8f) })
            })
        }
        val root = FrameLayout(context).apply {
            setPadding(dp(context, 24f), dp(context, 32f), dp(context, 24f), dp(context, 32f))
            addView(card, FrameLayout.LayoutParams(-1, -2))
        }
        // Each text change sends the raw query; trimming and matching happen later in render().
        search.input.onTextChanged { store.send(ModelFetchMachine.Event.QueryChanged(it)) }
        setContentView(root)
        // Tapping outside the card does not close it, so the dialog only ends through Cancel or
        // Add.
        setCanceledOnTouchOutside(false)
        // A transparent window lets only the padded card show over the screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(-1, -2)
    }

    override fun show() {
        super.show()
        // The guard keeps a repeated show() from adding a second observer that would render every
        // state twice.
        if (token == null) token = store.observe { state -> render(state) }
        // The request is sent after observing, so the Fetching state is already drawn. Every
        // show() asks for a fresh fetch.
        store.send(ModelFetchMachine.Event.FetchRequested)
    }

    override fun dismiss() {
        // Cancelling first stops render() from touching views after the dialog is gone. This path
        // also runs when AddModels closes the dialog.
        token?.cancel()
        token = null
        super.dismiss()
    }

    private fun render(state: ModelFetchMachine.State) {
        // The status line is hidden only in Loaded; a Loaded state whose filter matches nothing
        // shows it again further down.
        status.visibility = if (state is ModelFetchMachine.State.Loaded) View.GONE else View.VISIBLE
        selectAll.visibility = if (state is ModelFetchMachine.State.Loaded) View.VISIBLE else View.GONE
        clear.visibility = selectAll.visibility
        // Add is enabled only when something is selected.
        add.isEnabled = state is ModelFetchMachine.State.Loaded && state.selection.isNotEmpty()
        add.setTitle(L10n.providerFetchAddCount(context, (state as? ModelFetchMachine.State.Loaded)?.selection?.size ?: 0))
        // Rows are rebuilt from scratch on every state, including each keystroke, so row views
        // never keep stale checked or enabled flags.
        list.removeAllViews()
        when (state) {
            // Idle sets the fetching text but keeps whatever text colour was set before.
            ModelFetchMachine.State.Idle -> status.text = L10n.providerFetching(context)
            ModelFetchMachine.State.Fetching -> {
                status.text = L10n.providerFetching(context)
                status.setTextColor(color(context, Tokens.Color.textTertiary))
            }
            is ModelFetchMachine.State.Failed -> {
                status.text = discoveryErrorLabel(context, state.error)
                status.setTextColor(color(context, Tokens.Color.statusDanger))
            }
            is ModelFetchMachine.State.Loaded -> {
                // Matching ignores case and surrounding spaces: a query of "  gpt " matches
                // "GPT-4o", and a blank query keeps every id.
                val query = state.query.trim()
                val models = state.ids.filter { query.isEmpty() || it.contains(query, ignoreCase = true) }
                // An empty result from a non-empty fetch, or from a query that matches nothing,
                // shows the empty message instead of a blank list.
                if (models.isEmpty()) {
                    status.visibility = View.VISIBLE
                    status.text = L10n.providerFetchEmpty(context)
                    status.setTextColor(color(context, Tokens.Color.textTertiary))
                }
                models.forEach { id ->
                    list.addView(modelRow(id, existing = id in existing, selected = id in state.selection), LinearLayout.LayoutParams(-1, -2))
                }
            }
        }
    }

    /**
     * Builds one tappable row with a checkbox and the id. Ids already in existing are drawn
     * disabled with an extra label and cannot be toggled.
     */
    private fun modelRow(id: String, existing: Boolean, selected: Boolean): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 52f)
            setPadding(0, dp(context, 8f), 0, dp(context, 8f))
            isEnabled = !existing
            isClickable = !existing
            // Only new ids get a click listener, so ToggleSelection is never sent for an already
            // added model.
            if (!existing) setOnClickListener { store.send(ModelFetchMachine.Event.ToggleSelection(id)) }
            addView(CheckBox(context).apply {
                isChecked = selected
                isEnabled = !existing
                // The checked state uses the tint colour; the empty state set matches every other
                // state and falls back to the chevron colour.
                buttonTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(color(context, Tokens.Color.tint), color(context, Tokens.Color.iconChevron)),
                )
                // The row itself is the accessible element; the checkbox is hidden from accessibility.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(-2, -2))
            addView(providerLabel(context, id, Tokens.Font.body, Tokens.Color.textPrimary).apply {
                // Long ids are cut to one line with a trailing ellipsis so every row keeps the
                // same height.
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (existing) {
                addView(providerLabel(context, L10n.providerFetchAdded(context), Tokens.Font.footnote, Tokens.Color.textTertiary), LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(context, 8f) })
            }
        }

    /**
     * Runs the machine's side effects. Fetch results return only through send, and adding ends the
     * dialog.
     */
    private fun run(effect: ModelFetchMachine.Effect, send: (ModelFetchMachine.Event) -> Unit) {
        when (effect) {
            // Discovery runs on the caller's scope, not a scope owned by the dialog. On success
            // the existing set goes along with the fetched ids.
            ModelFetchMachine.Effect.FetchModels -> scope.launch {
                when (val result = dataSource.discoverModels(connection, apiKey)) {
                    is ModelDiscoveryResult.Success -> send(ModelFetchMachine.Event.FetchSucceeded(result.modelIds, existing))
                    is ModelDiscoveryResult.Failure -> send(ModelFetchMachine.Event.FetchFailed(result))
                }
            }
            is ModelFetchMachine.Effect.AddModels -> {
                // The callback receives the ids before the dialog closes, and dismiss() also
                // cancels the render subscription.
                onAdd(effect.ids)
                dismiss()
            }
        }
    }
}
