/*
 * Shows one provider's models as a selectable grouped list and turns taps into events for a state
 * machine held by a ViewModel, which also handles saving. On view creation the fragment looks up
 * the profile by the id in its arguments, builds the ViewModel around it, subscribes render to the
 * store and collects UI effects while started. Each state rebuilds the title, the trailing bar
 * buttons and every row from scratch. Changed effects are passed on to sibling fragments in the
 * same fragment manager, and Finish pops the back stack. Both the sheet's close control and the
 * system back button send Close instead of popping directly.
 */
package app.harp.settings.providers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.harp.chat.ChatFragment
import app.harp.designsystem.HarpBarButton
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.enginecore.ProviderModelListMachine
import app.harp.enginecore.ProviderModelListMachine.draft
import app.harp.harpApplication
import app.harp.settings.SettingsFragment
import app.harp.settings.grouped.GroupedRowModel
import app.harp.settings.grouped.GroupedSectionModel
import app.harp.settings.grouped.GroupedSectionView
import app.harp.settings.grouped.HarpAlertDialog
import app.harp.statekit.ObservationToken

import kotlinx.coroutines.launch

/**
 * Model-list editor for a provider: select, select-all, undo and delete of the provider's models.
 */
class ProviderModelListFragment : Fragment() {
    /**
     * When set, this replaces the application's provider settings; it is read through dataSource
     * on every access.
     */
    internal var injectedDataSource: ProviderSettingsDataSource? = null
    /**
     * The getter runs on each access, so it needs an attached context whenever injectedDataSource
     * is null.
     */
    private val dataSource: ProviderSettingsDataSource
        get() = injectedDataSource ?: requireContext().harpApplication.providerSettings

    /**
     * A missing argument becomes an empty string rather than null, so the profile lookup always
     * receives a string.
     */
    private val providerId: String
        get() = requireArguments().getString(ARG_PROVIDER_ID).orEmpty()

    /**
     * Assigned in onViewCreated only after the profile is found, so every use of it must come
     * after that point.
     */
    private lateinit var model: ProviderModelListViewModel
    private lateinit var sheet: ProviderSheetScaffold
    /**
     * Holds the store subscription so that onDestroyView can cancel it and stop render from
     * running against a destroyed view.
     */
    private var token: ObservationToken? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The close lambda reads model only when it is invoked, which is after onViewCreated has
        // assigned it.
        sheet = ProviderSheetScaffold(
            requireContext(),
            L10n.providerModelsManage(requireContext()),
        ) { model.store.send(ProviderModelListMachine.Event.Close) }
        return sheet.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val profile = dataSource.profile(providerId)
        if (profile == null) {
            // If the provider no longer exists, leave the screen and return before model is
            // assigned or anything is observed.
            parentFragmentManager.popBackStack()
            return
        }
        // A custom factory is needed because the ViewModel takes the profile and data source;
        // ViewModelProvider reuses a stored instance across configuration changes, so the factory
        // and the profile passed to it are used only when none exists yet.
        model = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    modelClass.cast(ProviderModelListViewModel(profile, dataSource))
            },
        )[ProviderModelListViewModel::class.java]
        token = model.store.observe(::render)
        // Collection runs only while the view is at least STARTED and is restarted each time it
        // returns to that state.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.uiEffects.collect { effect ->
                    when (effect) {
                        is ProviderModelListMachine.Effect.Changed -> {
                            // Fans the updated profile out to the detail, settings and chat
                            // fragments currently in the parent manager; filterIsInstance gives an
                            // empty list for any that are absent, so missing screens are simply
                            // skipped.
                            parentFragmentManager.fragments
                                .filterIsInstance<ProviderDetailFragment>()
                                .forEach { it.refreshModels(effect.profile) }
                            parentFragmentManager.fragments
                                .filterIsInstance<SettingsFragment>()
                                .forEach { it.refreshAfterProvidersChanged() }
                            parentFragmentManager.fragments
                                .filterIsInstance<ChatFragment>()
                                .forEach { it.refreshAfterProvidersChanged() }
                        }
                        ProviderModelListMachine.Effect.Finish -> parentFragmentManager.popBackStack()
                        is ProviderModelListMachine.Effect.SaveModels ->
                            error("SaveModels belongs to the ViewModel")
                    }
                }
            }
        }
        // Bound to viewLifecycleOwner, so it is removed with the view; while enabled it catches
        // every back press and sends it through the machine, so the screen closes only on a Finish
        // effect.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    model.store.send(ProviderModelListMachine.Event.Close)
                }
            },
        )
    }

    override fun onDestroyView() {
        // Cancel before super so no render callback arrives after the view is gone.
        token?.cancel()
        token = null
        super.onDestroyView()
    }

    private fun render(state: ProviderModelListMachine.State) {
        // A state without a draft renders nothing and leaves the previous views in place.
        val draft = state.draft ?: return
        val context = requireContext()
        // Only Ready allows interaction; any other state that has a draft disables the buttons,
        // removes row taps and trash buttons, and adds the saving notice.
        val ready = state is ProviderModelListMachine.State.Ready
        // Compares sizes only, so it relies on selectedIDs holding ids from this model list; the
        // non-empty check stops an empty list from counting as all selected. Example: 3 models
        // with 3 selected gives true, and the button offers to clear the selection.
        val allSelected = draft.profile.models.isNotEmpty() &&
            draft.selectedIDs.size == draft.profile.models.size
        // With 2 models selected the title becomes the selected-count string for 2; with none it
        // stays the manage title.
        sheet.setTitle(
            if (draft.selectedIDs.isEmpty()) {
                L10n.providerModelsManage(context)
            } else {
                L10n.providerModelsSelectedCount(context, draft.selectedIDs.size)
            },
        )
        // Buttons are added in the order undo, delete and select-all, and each appears only when
        // it has something to act on.
        sheet.setTrailingButtons(buildList {
            if (draft.undoStack.isNotEmpty()) {
                add(
                    HarpBarButton.make(
                        context,
                        icon = Icon.Undo,
                        iconSizeDp = 15f,
                        contentDescription = L10n.providerModelsUndo(context),
                        onClick = { model.store.send(ProviderModelListMachine.Event.Undo) },
                    ).apply {
                        isEnabled = ready
                        layoutParams = LinearLayout.LayoutParams(
                            HarpBarButton.layoutWidth(context, false),
                            HarpBarButton.layoutHeight(context),
                        )
                    },
                )
            }
            if (draft.selectedIDs.isNotEmpty()) {
                // The count is captured at render time, so the confirmation dialog names the
                // number selected when the button was built.
                val selectedCount = draft.selectedIDs.size
                add(
                    HarpBarButton.make(
                        context,
                        icon = Icon.Trash,
                        iconSizeDp = 15f,
                        foregroundTint = Tokens.Color.statusDanger,
                        contentDescription = L10n.providerModelsDeleteSelected(context, selectedCount),
                        onClick = { confirmDeleteSelected(selectedCount) },
                    ).apply {
                        isEnabled = ready
                        layoutParams = LinearLayout.LayoutParams(
                            HarpBarButton.layoutWidth(context, false),
                            HarpBarButton.layoutHeight(context),
                        )
                    },
                )
            }
            if (draft.profile.models.isNotEmpty()) {
                // allSelected is also captured by the click lambda, so the same tap sends
                // ClearSelection or SelectAll to match the title shown.
                val selectAllTitle =
                    if (allSelected) L10n.providerModelsClearSelection(context) else L10n.providerModelsSelectAll(context)
                add(
                    HarpBarButton.make(
                        context,
                        title = selectAllTitle,
                        titleStyle = Tokens.Font.footnote,
                        contentDescription = selectAllTitle,
                        onClick = {
                            model.store.send(
                                if (allSelected) {
                                    ProviderModelListMachine.Event.ClearSelection
                                } else {
                                    ProviderModelListMachine.Event.SelectAll
                                },
                            )
                        },
                    ).apply {
                        isEnabled = ready
                        layoutParams = LinearLayout.LayoutParams(
                            HarpBarButton.layoutWidth(context, true),
                            HarpBarButton.layoutHeight(context),
                        )
                    },
                )
            }
        })
        // Rows are rebuilt in full on every render instead of being diffed.
        sheet.content.removeAllViews()
        val rows = draft.profile.models.map { modelConfig ->
            val selected = draft.selectedIDs.contains(modelConfig.id)
            GroupedRowModel(
                title = modelConfig.displayName,
                iconRes = if (selected) Icon.SelectionOn.drawable else Icon.SelectionOff.drawable,
                value = modelConfig.model,
                accessory = if (ready) {
                    GroupedRowModel.Accessory.Button(
                        iconRes = Icon.Trash.drawable,
                        description = L10n.providerModelsDeleteOne(context, modelConfig.displayName),
                    ) {
                        confirmDeleteModel(modelConfig.id, modelConfig.displayName)
                    }
                } else {
                    GroupedRowModel.Accessory.None
                },
                onClick = if (ready) {
                    { model.store.send(ProviderModelListMachine.Event.ToggleSelection(modelConfig.id)) }
                } else {
                    null
                },
            )
        }
        // Joins the storage error and the saving text with a blank line; with neither present the
        // empty string becomes null, so the section gets no footer.
        val notice = listOfNotNull(
            draft.errorMessage?.let { L10n.providerStorageFailed(context, it) },
            if (ready) null else L10n.providerModelsSaving(context),
        ).joinToString("\n\n").ifEmpty { null }
        sheet.content.addView(
            GroupedSectionView(context).apply {
                bind(
                    GroupedSectionModel(
                        title = L10n.providerModels(context),
                        rows = rows.ifEmpty {
                            // Placeholder row for an empty model list; it has no accessory and no
                            // click action.
                            listOf(
                                GroupedRowModel(
                                    title = L10n.providerModelsEmpty(context),
                                    iconRes = Icon.SettingsModel.drawable,
                                ),
                            )
                        },
                        footer = notice,
                    ),
                )
            },
            sectionParams(),
        )
    }

    /**
     * DeleteSelected is sent only from the positive button; cancelling sends nothing and leaves
     * the selection unchanged.
     */
    private fun confirmDeleteSelected(count: Int) {
        val context = requireContext()
        HarpAlertDialog(
            context = context,
            title = null,
            message = L10n.providerModelsDeleteSelectedConfirm(context, count),
            positive = L10n.providerModelsDeleteSelected(context, count),
            negative = L10n.commonCancel(context),
            destructive = true,
            onPositive = { model.store.send(ProviderModelListMachine.Event.DeleteSelected) },
        ).show()
    }

    /**
     * Deletes by id, while the dialog message names the model by its display name.
     */
    private fun confirmDeleteModel(modelID: String, displayName: String) {
        val context = requireContext()
        HarpAlertDialog(
            context = context,
            title = null,
            message = L10n.providerModelsDeleteOneConfirm(context, displayName),
            positive = L10n.commonDelete(context),
            negative = L10n.commonCancel(context),
            destructive = true,
            onPositive = { model.store.send(ProviderModelListMachine.Event.DeleteModel(modelID)) },
        ).show()
    }

    /**
     * Builds fresh params on each call because a LayoutParams instance belongs to the view it is
     * attached to; the section gets a 32dp top margin.
     */
    private fun sectionParams() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(requireContext(), 32f) }

    companion object {
        private const val ARG_PROVIDER_ID = "providerId"

        /**
         * The id is stored in the arguments so it survives fragment recreation and is read back by
         * providerId.
         */
        fun newInstance(providerId: String): ProviderModelListFragment =
            ProviderModelListFragment().apply {
                arguments = Bundle().apply { putString(ARG_PROVIDER_ID, providerId) }
            }
    }
}
