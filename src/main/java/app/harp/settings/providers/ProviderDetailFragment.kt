/*
 * Shows and edits one custom provider profile, with its connection settings, keys and models, and
 * saves each change through the provider settings data source. onViewCreated builds a Store from
 * ProviderDetailMachine's initial state and the loaded profile and keys, and observes it with
 * render. Views send Events into the store, and the store hands Effects back to run, which saves
 * in the view lifecycle scope, shows dialogs or toasts, refreshes other screens, or pops the back
 * stack. render rebuilds the whole page only when a small summary of the state changes. The store
 * must exist before onResume, refreshModels or dismiss use it.
 */
package app.harp.settings.providers

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.harp.chat.ChatFragment
import app.harp.harpApplication
import app.harp.designsystem.Haptics
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.enginecore.ProviderDetailMachine
import app.harp.enginecore.ProviderDetailMachine.Draft
import app.harp.enginecore.ProviderDetailMachine.Effect
import app.harp.enginecore.ProviderDetailMachine.Event
import app.harp.enginecore.ProviderDetailMachine.State
import app.harp.providerkit.AuthHeaderType
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.ModelAvailability
import app.harp.providerkit.ProviderKey
import app.harp.providerkit.ProviderProtocol
import app.harp.settings.SettingsFragment
import app.harp.settings.grouped.GroupedMenu
import app.harp.settings.grouped.GroupedRowModel
import app.harp.settings.grouped.GroupedRowView
import app.harp.settings.grouped.GroupedSectionModel
import app.harp.settings.grouped.GroupedSectionView
import app.harp.settings.grouped.HarpAlertDialog
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import app.harp.toast.ToastPresenter
import app.harp.toast.ToastStyle
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Full provider detail page. It edits one profile through a
 * [ProviderDetailMachine] store and persists through the provider settings source.
 */
class ProviderDetailFragment : Fragment() {
    /**
     * Scaffold with the title bar and the content container; it is created in onCreateView, and
     * every rebuild in render clears and refills its content.
     */
    private lateinit var sheet: ProviderSheetScaffold
    /**
     * Created only in onViewCreated, and only when the profile exists, so it stays uninitialised
     * when the page closes right away.
     */
    private lateinit var store: Store<State, Event, Effect>
    /**
     * Handle from store.observe; it is cancelled in onDestroyView so render is not called after
     * the view is gone.
     */
    private var token: ObservationToken? = null
    /**
     * Name field from the latest rebuild, kept so dismiss can commit pending text and the
     * blank-name handler can restore the stored name; it is reset on every rebuild and on view
     * destruction.
     */
    private var nameField: ProviderTextField? = null
    private var baseUrlField: ProviderTextField? = null
    /**
     * Summary of the last rebuild; setting it to null makes the next render rebuild even when the
     * state looks the same.
     */
    private var rendered: RenderedState? = null

    /**
     * When set, replaces the application's provider settings, and the model list page gets the
     * same source.
     */
    internal var injectedDataSource: ProviderSettingsDataSource? = null
    /**
     * Clock for the timestamps sent with commit and change events, in milliseconds; it defaults to
     * wall-clock time.
     */
    internal var injectedNow: () -> Long = System::currentTimeMillis

    /**
     * Resolved on each access, so without an injected source it needs the fragment to be attached
     * to a context.
     */
    internal val dataSource: ProviderSettingsDataSource
        get() = injectedDataSource ?: requireContext().harpApplication.providerSettings

    /**
     * Read from the arguments on each access; a missing entry becomes an empty id, not null.
     */
    private val providerId: String
        get() = requireArguments().getString(ARG_PROVIDER_ID).orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The scaffold's close action goes through dismiss, so typed text is committed before the
        // machine closes.
        sheet = ProviderSheetScaffold(requireContext(), L10n.providerDetailTitle(requireContext())) { dismiss() }
        return sheet.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no stored profile for this id the page leaves the back stack and no store is built,
        // which is why onResume checks that the store exists.
        val profile = dataSource.profile(providerId) ?: run {
            parentFragmentManager.popBackStack()
            return
        }
        // Effects from the machine run in run, and the send it receives lets async results such as
        // storage failures reach the store.
        store = Store(
            initial = ProviderDetailMachine.initial(profile, dataSource.keys(providerId)),
            machine = ProviderDetailMachine,
            runner = ::run,
        )
        token = store.observe(::render)
        // The callback is tied to the view lifecycle, so it is removed with the view, and back
        // presses go through dismiss like the close button.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = dismiss()
            },
        )
    }

    override fun onResume() {
        super.onResume()
        if (!::store.isInitialized) return
        // Re-reads the profile and keys so changes saved elsewhere reach the draft; if the profile
        // is gone, nothing is sent.
        val reloaded = dataSource.profile(providerId) ?: return
        store.send(Event.Reloaded(reloaded, dataSource.keys(providerId)))
        // Other settings and chat screens are also told to refresh, since the reload may carry
        // changes they show.
        notifyChanged()
    }

    override fun onDestroyView() {
        // Observation stops before the views are released, so render does not run against cleared
        // fields.
        token?.cancel()
        token = null
        nameField = null
        baseUrlField = null
        rendered = null
        super.onDestroyView()
    }

    internal fun render(state: State) {
        // Editing and Removing both carry a draft; Closed leaves the current views untouched.
        val draft = when (state) {
            is State.Editing -> state.draft
            is State.Removing -> state.draft
            State.Closed -> return
        }
        val baseUrl = draft.profile.connection.baseUrl
        val renderState = RenderedState(
            enabled = draft.profile.enabled,
            protocol = draft.profile.connection.protocol,
            authHeader = draft.profile.connection.authHeader,
            keys = draft.keys,
            models = draft.profile.models,
            advanced = draft.advanced,
            removing = state is State.Removing,
            canFetchModels = draft.canFetchModels,
            baseUrlInvalid = baseUrl.isNotEmpty() && !baseUrl.startsWith("http://") && !baseUrl.startsWith("https://"),
        )
        // With an equal summary the existing views stay, including any text being typed.
        if (renderState == rendered) return
        val context = requireContext()
        // Old field references are dropped with their views, so dismiss never commits a field from
        // an earlier rebuild.
        sheet.content.removeAllViews()
        nameField = null
        baseUrlField = null
        rendered = renderState

        val basic = providerCard(context).padCard(context)
        basic.addView(
            ProviderTextField(
                context = context,
                label = L10n.providerName(context),
                value = draft.name,
                hint = L10n.providerNamePlaceholder(context),
                onCommit = { value ->
                    if (value.isBlank()) {
                        // A blank name is not sent; the field goes back to the name in the store,
                        // or to the name in this render's draft if the store is closed.
                        nameField?.text = (currentDraft() ?: draft).profile.name
                    } else {
                        // The change is sent before the commit, so the commit, stamped with the
                        // clock, applies the new name.
                        store.send(Event.NameChanged(value))
                        store.send(Event.NameCommitted(injectedNow()))
                    }
                },
            ).also { nameField = it },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        basic.addView(
            GroupedRowView(context).apply {
                bind(GroupedRowModel(
                    title = L10n.providerEnabled(context),
                    accessory = GroupedRowModel.Accessory.Toggle(draft.profile.enabled),
                    onToggle = { checked ->
                        Haptics.selection(requireView())
                        store.send(Event.EnabledChanged(checked, injectedNow()))
                    },
                ))
                // Last row in the card, so no separator is drawn under it.
                showsSeparator = false
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        addSection(basic)

        sheet.content.addView(providerSectionHeader(context, L10n.providerConnection(context)))
        val connection = providerCard(context).padCard(context)
        // A locked connection shows base URL and protocol as read-only rows, and the preset
        // footnote appears only when the profile has a preset id.
        if (draft.connectionLocked) {
            connection.addView(
                GroupedRowView(context).apply {
                    bind(GroupedRowModel(title = L10n.customBaseUrl(context), subtitle = draft.profile.connection.baseUrl))
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
            connection.addView(
                GroupedRowView(context).apply {
                    bind(GroupedRowModel(title = L10n.customProtocol(context), subtitle = protocolName(context, draft.profile.connection.protocol)))
                    showsSeparator = false
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
            draft.profile.presetId?.let {
                connection.addView(providerFootnote(context, L10n.providerPresetLocked(context)))
            }
        } else {
            ProviderTextField(
                context = context,
                label = L10n.customBaseUrl(context),
                value = draft.baseUrl,
                hint = L10n.providerBaseUrlPlaceholder(context),
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                onCommit = { value ->
                    store.send(Event.BaseUrlChanged(value))
                    store.send(Event.BaseUrlCommitted(injectedNow()))
                },
            ).also { baseUrlField = it }.let { field ->
                connection.addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            connection.addView(
                GroupedRowView(context).apply {
                    bind(GroupedRowModel(
                        title = L10n.customProtocol(context),
                        subtitle = protocolName(context, draft.profile.connection.protocol),
                        accessory = GroupedRowModel.Accessory.UpDown,
                        menu = {
                            GroupedMenu(L10n.customProtocol(context), ProviderProtocol.entries.map { protocol ->
                                GroupedMenu.Item(protocolName(context, protocol), protocol == draft.profile.connection.protocol) {
                                    store.send(Event.ProtocolSelected(protocol, injectedNow()))
                                }
                            })
                        },
                    ))
                    showsSeparator = false
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
        }
        connection.addView(
            GroupedRowView(context).apply {
                bind(GroupedRowModel(
                    title = L10n.providerAdvanced(context),
                    accessory = GroupedRowModel.Accessory.UpDown,
                    onClick = { store.send(Event.AdvancedToggled) },
                ))
                showsSeparator = false
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        if (draft.advanced) {
            connection.addView(
                GroupedRowView(context).apply {
                    bind(GroupedRowModel(
                        title = L10n.providerAuth(context),
                        value = authName(context, draft.profile.connection.authHeader, draft.profile.connection.protocol),
                        accessory = GroupedRowModel.Accessory.UpDown,
                        menu = {
                            GroupedMenu(L10n.providerAuth(context), AuthHeaderType.entries.map { type ->
                                GroupedMenu.Item(authHeaderLabel(context, type), type == draft.profile.connection.authHeader) {
                                    store.send(Event.AuthSelected(type, injectedNow()))
                                }
                            })
                        },
                    ))
                    showsSeparator = false
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
            connection.addView(providerFootnote(context, L10n.providerAuthFooter(context)))
        }
        // The invalid-URL footnote appears only when the base URL can be edited.
        if (!draft.connectionLocked && renderState.baseUrlInvalid) {
            connection.addView(providerFootnote(context, L10n.providerBaseUrlInvalid(context)))
        }
        addSection(connection)

        sheet.content.addView(providerSectionHeader(context, L10n.providerKeys(context)))
        // One row per key, followed by an add row; a tap opens the key dialog, and a toggle sends
        // KeyToggled, which the machine can answer with ShowSingleKeyWarning.
        val keyRows = draft.keys.map { key ->
            GroupedRowModel(
                title = key.name.ifBlank { L10n.providerKeyUnnamed(context) },
                iconRes = Icon.SettingsApiKey.drawable,
                subtitle = key.masked,
                onClick = { showKeyDialog(key) },
                accessory = GroupedRowModel.Accessory.Toggle(key.enabled),
                onToggle = { checked -> store.send(Event.KeyToggled(key.id, checked, injectedNow())) },
            )
        } + GroupedRowModel(
            title = L10n.providerKeyAdd(context),
            iconRes = Icon.Plus.drawable,
            accessory = GroupedRowModel.Accessory.Chevron,
            onClick = { showKeyDialog(null) },
        )
        sheet.content.addView(GroupedSectionView(context).apply { bind(GroupedSectionModel(rows = keyRows)) }, sectionParams())

        sheet.content.addView(modelSectionHeader(context))
        val modelRows = draft.profile.models.map { model ->
            GroupedRowModel(
                title = model.displayName,
                iconRes = Icon.SettingsModel.drawable,
                subtitle = model.model,
                value = when (model.availability) {
                    // Untested models show no value and no colour; Verified uses the success
                    // colour and Failed the danger colour.
                    ModelAvailability.Untested -> null
                    else -> availabilityLabel(context, model.availability)
                },
                valueColorToken = when (model.availability) {
                    ModelAvailability.Untested -> null
                    is ModelAvailability.Verified -> Tokens.Color.statusSuccess
                    is ModelAvailability.Failed -> Tokens.Color.statusDanger
                },
                onClick = { openModel(model.id) },
                accessory = GroupedRowModel.Accessory.Toggle(model.enabled),
                onToggle = { enabled ->
                    val models = draft.profile.models.map { candidate ->
                        if (candidate.id == model.id) candidate.copy(enabled = enabled) else candidate
                    }
                    store.send(Event.ModelsChanged(models, (currentDraft() ?: draft).profile.defaultModelId, injectedNow()))
                },
            )
        } + listOf(
            GroupedRowModel(
                title = L10n.providerFetchModels(context),
                iconRes = Icon.ImportIcon.drawable,
                accessory = if (draft.canFetchModels) GroupedRowModel.Accessory.Chevron else GroupedRowModel.Accessory.None,
                onClick = if (draft.canFetchModels) ::openModelFetch else null,
            ),
            GroupedRowModel(
                title = L10n.providerAddModel(context),
                iconRes = Icon.Plus.drawable,
                accessory = GroupedRowModel.Accessory.Chevron,
                onClick = { openModel(null) },
            ),
        )
        // Disabled fetching takes precedence: a provider that cannot fetch and has no models shows
        // the fetch-disabled footer, not the empty-models one.
        val footer = when {
            !draft.canFetchModels -> L10n.providerFetchDisabled(context)
            draft.profile.models.isEmpty() -> L10n.providerModelsEmpty(context)
            else -> null
        }
        sheet.content.addView(GroupedSectionView(context).apply {
            bind(GroupedSectionModel(rows = modelRows, footer = footer))
        }, sectionParams())

        sheet.content.addView(GroupedSectionView(context).apply {
            // Removal goes through confirmRemove, so nothing is sent until the user confirms.
            bind(GroupedSectionModel(rows = listOf(
                GroupedRowModel(
                    title = L10n.providerRemove(context),
                    destructive = true,
                    iconRes = Icon.Trash.drawable,
                    onClick = ::confirmRemove,
                ),
            )))
        }, sectionParams(top = 32f))
    }

    /**
     * Both fields commit first, so pending text reaches the store before Dismissed; this needs the
     * store to exist.
     */
    internal fun dismiss() {
        nameField?.commit()
        baseUrlField?.commit()
        store.send(Event.Dismissed)
    }

    internal fun confirmRemove() {
        val context = requireContext()
        HarpAlertDialog(
            context = context,
            title = null,
            message = L10n.providerRemoveConfirm(context),
            positive = L10n.commonDelete(context),
            negative = L10n.commonCancel(context),
            destructive = true,
            onPositive = { store.send(Event.RemoveRequested) },
        ).show()
    }

    private fun run(effect: Effect, send: (Event) -> Unit) {
        when (effect) {
            is Effect.SaveProfile -> viewLifecycleOwner.lifecycleScope.launch {
                persist { dataSource.saveProfile(effect.profile) }
            }
            is Effect.SaveKeys -> viewLifecycleOwner.lifecycleScope.launch {
                persist { dataSource.saveKeys(effect.providerId, effect.keys) }
            }
            is Effect.DeleteProvider -> {
                // The state is read before launching, because the store may have moved on when the
                // deletion finishes; Removed is sent only if the deletion began while removing.
                val wasRemoving = store.state is State.Removing
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        dataSource.deleteProvider(effect.providerId)
                        if (wasRemoving) send(Event.Removed)
                    } catch (error: IOException) {
                        // A failed delete reports the same storage failure as a failed save.
                        send(Event.StorageFailed(storageFailure(error)))
                    }
                }
            }
            // Runs the same path as the fetch row, so it does nothing without a draft or an
            // enabled key.
            Effect.OpenModelFetch -> openModelFetch()
            Effect.NotifyChanged -> notifyChanged()
            Effect.ShowSingleKeyWarning -> {
                // Forget the last render so the rows are rebuilt from the
                // store's state and the switch snaps back.
                ToastPresenter.show(L10n.providerKeySingle(requireContext()), ToastStyle.ATTENTION)
                rendered = null
                render(store.state)
            }
            is Effect.ShowError -> HarpAlertDialog(
                context = requireContext(),
                title = null,
                message = effect.message,
                positive = L10n.commonOk(requireContext()),
            ).show()
            // Popping this page is how the machine's Close takes effect.
            Effect.Close -> parentFragmentManager.popBackStack()
        }
    }

    /**
     * Only IOException is turned into StorageFailed; any other exception from the block is not
     * caught here.
     */
    private suspend fun persist(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: IOException) {
            store.send(Event.StorageFailed(storageFailure(error)))
        }
    }

    private fun storageFailure(error: IOException): String {
        val context = requireContext()
        // A null exception message is passed on as empty text.
        return L10n.providerStorageFailed(context, error.message.orEmpty())
    }

    /**
     * Header row: the label takes the free width through weight 1, and the edit button keeps its
     * own width on the right.
     */
    private fun modelSectionHeader(context: Context): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val horizontal = dp(context, 16f)
        setPadding(horizontal, 0, horizontal, dp(context, 8f))
        addView(
            providerLabel(context, L10n.providerModels(context)),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        val button = HarpButton.make(context, L10n.providerModelsEdit(context), kind = HarpButtonKind.Plain) {
            // The model list gets this page's data source, so an injected source also applies
            // there.
            val fragment = ProviderModelListFragment.newInstance(providerId).apply {
                injectedDataSource = this@ProviderDetailFragment.dataSource
            }
            // Added over the activity content and put on the back stack under a name that holds
            // the provider id, so Back returns here.
            parentFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, "provider.models.$providerId")
                .addToBackStack("provider.models.$providerId")
                .commit()
        }
        button.render(HarpButtonSpec(
            kind = HarpButtonKind.Plain,
            title = L10n.providerModelsEdit(context),
            titleStyle = Tokens.Font.footnote,
        ))
        // Read at rebuild time, and removing changes the summary, so the button is disabled while
        // removal is pending.
        button.isEnabled = store.state is State.Editing
        // Keeps a tappable height of 44 dp even with the small footnote title.
        button.minimumHeight = dp(context, 44f)
        addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /** Reloads the draft when [profile] is the one currently being edited. */
    internal fun refreshModels(profile: CustomProviderProfile) {
        val current = store.state
        // A reload is sent only while editing the same profile; Removing and Closed ignore it, and
        // the keys are read again with it.
        if (current is State.Editing && current.draft.profile.id == profile.id) {
            store.send(Event.Reloaded(profile, dataSource.keys(providerId)))
        }
    }

    /**
     * A null key means a new key; the delete action is passed only for an existing key.
     */
    private fun showKeyDialog(existing: ProviderKey?) {
        val draft = currentDraft() ?: return
        val context = requireContext()
        KeyEditorDialog(
            context = context,
            providerId = providerId,
            connection = draft.profile.connection,
            existing = existing,
            hasEnabledKey = draft.keys.any { it.enabled },
            scope = viewLifecycleOwner.lifecycleScope,
            dataSource = dataSource,
            onSaved = { key -> store.send(Event.KeySaved(key, injectedNow())) },
            onAuthDetected = { type -> store.send(Event.AuthSelected(type, injectedNow())) },
            onDeleted = existing?.let { { store.send(Event.KeyDeleted(it.id, injectedNow())) } },
        ).show()
    }

    private fun openModelFetch() {
        val draft = currentDraft() ?: return
        val key = draft.enabledKey ?: return
        // Model ids already in the profile go to the dialog as a set.
        val existing = draft.profile.models.mapTo(mutableSetOf()) { it.model }
        ModelFetchDialog(
            context = requireContext(),
            connection = draft.profile.connection,
            apiKey = key.credential,
            existing = existing,
            scope = viewLifecycleOwner.lifecycleScope,
            dataSource = dataSource,
            onAdd = { fetched ->
                val current = currentDraft() ?: return@ModelFetchDialog
                val appended = fetched.map { modelId ->
                    CustomModelConfig(id = UUID.randomUUID().toString(), model = modelId, displayName = modelId)
                }
                val all = current.profile.models + appended
                val defaultModel = current.profile.defaultModelId ?: appended.firstOrNull()?.id
                store.send(Event.ModelsChanged(all, defaultModel, injectedNow()))
            },
        ).show()
    }

    /**
     * A null modelId opens an empty model page, and the tag then ends in "null", for example
     * "provider.model.p1.null".
     */
    private fun openModel(modelId: String?) {
        parentFragmentManager.beginTransaction()
            .add(
                android.R.id.content,
                ProviderModelFragment.newInstance(providerId, modelId),
                "provider.model.$providerId.$modelId",
            )
            .addToBackStack("provider.model.$providerId.$modelId")
            .commit()
    }

    /**
     * Same draft choice as in render; Closed yields null, and callers then do nothing.
     */
    private fun currentDraft(): Draft? = when (val current = store.state) {
        is State.Editing -> current.draft
        is State.Removing -> current.draft
        State.Closed -> null
    }

    private fun notifyChanged() {
        // Every SettingsFragment in this fragment manager is refreshed, not only the one that
        // opened this page, and the chat's model list with them.
        parentFragmentManager.fragments.filterIsInstance<SettingsFragment>().forEach {
            // Each settings page reloads its provider list; open chat pages are refreshed the same
            // way next.
            it.refreshAfterProvidersChanged()
        }
        parentFragmentManager.fragments.filterIsInstance<ChatFragment>().forEach { it.refreshAfterProvidersChanged() }
    }

    private fun addSection(view: View) {
        sheet.content.addView(view, sectionParams())
    }

    /**
     * Top margin given in dp and converted with the current context; every section uses 32 by
     * default.
     */
    private fun sectionParams(top: Float = 32f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(requireContext(), top)
        }

    /**
     * Value-equality summary compared in render; the two lists are compared element by element, so
     * a changed key or model causes a rebuild.
     */
    private data class RenderedState(
        val enabled: Boolean,
        val protocol: app.harp.providerkit.ProviderProtocol,
        val authHeader: AuthHeaderType,
        val keys: List<ProviderKey>,
        val models: List<CustomModelConfig>,
        val advanced: Boolean,
        val removing: Boolean,
        val canFetchModels: Boolean,
        val baseUrlInvalid: Boolean,
    )

    companion object {
        /**
         * Bundle key under which newInstance stores the provider id and providerId reads it.
         */
        private const val ARG_PROVIDER_ID = "providerId"

        /**
         * The id goes into the arguments, so the fragment can still find it after the system
         * recreates it.
         */
        fun newInstance(providerId: String): ProviderDetailFragment = ProviderDetailFragment().apply {
            arguments = Bundle().apply { putString(ARG_PROVIDER_ID, providerId) }
        }
    }
}
