/*
 * Shows an editable form for one custom model of a provider profile, used to add a model when no
 * model id argument is given and to edit an existing one otherwise. Two stores drive it:
 * ProviderModelMachine holds the draft and its validation error and emits save, remove and
 * effort-required effects, while ModelAvailabilityMachine tracks a single availability test.
 * render rebuilds the whole sheet from the draft whenever a toggle-level part of it changes, while
 * text fields push their edits back as Changed events. Effects run in lifecycleScope, write the
 * updated profile through the data source, and pop the fragment off the back stack only when the
 * write succeeds.
 */
package app.harp.settings.providers

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.harp.harpApplication
import app.harp.designsystem.Haptics
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.domain.ThinkingEffort
import app.harp.enginecore.ModelAvailabilityMachine
import app.harp.enginecore.ProviderModelMachine
import app.harp.enginecore.ProviderModelMachine.Draft
import app.harp.enginecore.ProviderModelMachine.Effect
import app.harp.enginecore.ProviderModelMachine.Event
import app.harp.enginecore.ProviderModelMachine.Field
import app.harp.enginecore.ProviderModelMachine.State
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.ModelAvailability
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
import kotlinx.coroutines.launch

class ProviderModelFragment : Fragment() {

    /**
     * Set in onCreateView; render and sectionParams add views into sheet.content, so onCreateView
     * must run before either.
     */
    private lateinit var sheet: ProviderSheetScaffold
    /**
     * When set, this replaces the application's provider settings; dataSource re-reads it on every
     * access.
     */
    internal var injectedDataSource: ProviderSettingsDataSource? = null

    private val dataSource: ProviderSettingsDataSource
        get() = injectedDataSource ?: requireContext().harpApplication.providerSettings

    /**
     * A missing argument becomes an empty string, which is passed on to the profile and key
     * lookups unchanged.
     */
    private val providerId: String
        get() = requireArguments().getString(ARG_PROVIDER_ID).orEmpty()
    /**
     * Null means a new model is being added; it picks the title, skips the model lookup and hides
     * the Remove button.
     */
    private val modelId: String?
        get() = requireArguments().getString(ARG_MODEL_ID)

    /**
     * Both stores are created in onViewCreated only after the provider profile is found.
     */
    private lateinit var store: Store<State, Event, Effect>
    private var token: ObservationToken? = null
    private lateinit var availabilityStore: Store<ModelAvailabilityMachine.State, ModelAvailabilityMachine.Event, ModelAvailabilityMachine.Effect>
    private var availabilityToken: ObservationToken? = null

    /**
     * Views built by the latest render; they are null before the first render and after
     * onDestroyView, and commitFields then keeps the draft's stored text.
     */
    private var nameField: ProviderTextField? = null
    private var modelField: ProviderTextField? = null
    private var contextField: ProviderTextField? = null
    private var maxOutputField: ProviderTextField? = null
    private var extraBodyField: ProviderTextField? = null
    private var availabilityLabelView: TextView? = null
    private var availabilityDetailView: TextView? = null
    /**
     * Snapshot of what the current views were built from; setting it to null makes the next render
     * rebuild even if nothing changed.
     */
    private var rendered: RenderedState? = null

    /**
     * Holds the draft's toggle, effort, availability and error values but not its text fields, so
     * typing into a field yields an equal snapshot and render skips the rebuild that would replace
     * the field being edited.
     */
    private data class RenderedState(
        val id: String?,
        val enabled: Boolean,
        val supportsReasoning: Boolean,
        val defaultEffort: ThinkingEffort,
        val allowedEfforts: Set<ThinkingEffort>,
        val supportsImageInput: Boolean,
        val availability: ModelAvailability,
        val error: Field?,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val ctx = requireContext()
        /**
         * Chosen from the argument alone, so an edit title is shown even when the id later matches
         * no model.
         */
        val title = if (modelId == null) {
            L10n.providerModelAddTitle(requireContext())
        } else {
            L10n.providerModelEditTitle(requireContext())
        }
        /**
         * The scaffold's close action leaves the same way as the back button.
         */
        sheet = ProviderSheetScaffold(ctx, title) {
            parentFragmentManager.popBackStack()
        }
        return sheet.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a profile there is nothing to edit, so the fragment closes itself and returns
        // before any store or observer exists.
        val profile = dataSource.profile(providerId) ?: run {
            parentFragmentManager.popBackStack()
            return
        }
        // An id not found in the profile's models falls back to a blank draft.
        val config = modelId?.let { id -> profile.models.firstOrNull { it.id == id } }
        val draft = config?.let(Draft::from) ?: Draft.blank()
        val initial = ProviderModelMachine.initial(draft)
        // Effects from the main store are handled by run; its send argument is passed through
        // there.
        store = Store(initial, ProviderModelMachine) { effect, send -> run(effect, send) }
        // The availability store starts Idle and is only moved on by TestRequested from
        // testAvailability.
        availabilityStore = Store(ModelAvailabilityMachine.State.Idle, ModelAvailabilityMachine) { effect, send ->
            runAvailability(effect, send)
        }
        // Every new state from the main store goes to render, which decides whether a rebuild is
        // needed.
        token = store.observe { state -> render(state) }
        availabilityToken = availabilityStore.observe { availability ->
            val label = availabilityView()
            when (availability) {
                // Idle changes nothing, leaving the label that render built from
                // draft.availability.
                ModelAvailabilityMachine.State.Idle -> Unit
                ModelAvailabilityMachine.State.Testing -> {
                    label.text = L10n.providerStatusTesting(requireContext())
                    label.setTextColor(color(requireContext(), Tokens.Color.textTertiary))
                }
                is ModelAvailabilityMachine.State.Done -> {
                    label.text = availabilityLabel(requireContext(), availability.result)
                    label.setTextColor(color(
                        requireContext(),
                        if (availability.result is ModelAvailability.Verified) {
                            Tokens.Color.statusSuccess
                        } else {
                            Tokens.Color.statusDanger
                        },
                    ))
                    // The detail line shows only a Failed result's message and collapses for any
                    // other result.
                    availabilityDetailView?.let { detail ->
                        detail.text = (availability.result as? ModelAvailability.Failed)?.message.orEmpty()
                        detail.visibility = if (availability.result is ModelAvailability.Failed) View.VISIBLE else View.GONE
                    }
                }
            }
        }

        // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed;
        // while the view exists back always pops this fragment.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    parentFragmentManager.popBackStack()
                }
            },
        )
    }

    /**
     * Cancelling both observations first stops store updates from calling render or requireContext
     * after the view is gone.
     */
    override fun onDestroyView() {
        token?.cancel()
        token = null
        availabilityToken?.cancel()
        availabilityToken = null
        availabilityLabelView = null
        nameField = null
        modelField = null
        contextField = null
        maxOutputField = null
        extraBodyField = null
        rendered = null
        super.onDestroyView()
    }

    internal fun render(state: State) {
        // The cast assumes the machine only ever holds Editing; any other state throws
        // ClassCastException.
        val s = state as State.Editing
        val draft = s.draft
        val rs = RenderedState(
            id = draft.id,
            enabled = draft.enabled,
            supportsReasoning = draft.supportsReasoning,
            defaultEffort = draft.defaultEffort,
            allowedEfforts = draft.allowedEfforts,
            supportsImageInput = draft.supportsImageInput,
            availability = draft.availability,
            error = s.error,
        )
        // For example, typing into the model field sends Changed, the store emits a new state, but
        // the snapshot is equal, so the views stay as they are.
        if (rs == rendered) return
        rendered = rs

        val ctx = requireContext()
        // Every view is discarded and the field references cleared before being recreated, so no
        // reference points at a removed view.
        sheet.content.removeAllViews()
        nameField = null
        modelField = null
        contextField = null
        maxOutputField = null
        extraBodyField = null
        availabilityLabelView = null
        availabilityDetailView = null

        // Identity
        val identityCard = providerCard(ctx).padCard(ctx)
        // Each text callback copies the draft captured at build time and replaces only its own
        // field.
        nameField = ProviderTextField(
            ctx,
            L10n.providerModelDisplayName(requireContext()),
            draft.displayName,
            L10n.providerModelDisplayPlaceholder(requireContext()),
        ) { value -> sendDraft(draft.copy(displayName = value)) }
        identityCard.addView(nameField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        modelField = ProviderTextField(
            ctx,
            L10n.providerModelId(requireContext()),
            draft.model,
            L10n.providerModelIdPlaceholder(requireContext()),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
        ) { value -> sendDraft(draft.copy(model = value)) }
        identityCard.addView(
            modelField,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 16f) },
        )
        // The toggle handler commits all text fields first so the event is applied to a draft
        // holding the latest typed text, since the rebuild it triggers reads text from the draft.
        val enabledRow = GroupedRowView(ctx)
        enabledRow.bind(
            GroupedRowModel(
                title = L10n.providerEnabled(requireContext()),
                accessory = GroupedRowModel.Accessory.Toggle(draft.enabled),
                onToggle = { enabled ->
                    commitFields()
                    store.send(Event.EnabledChanged(enabled))
                },
            ),
        )
        enabledRow.showsSeparator = false
        identityCard.addView(enabledRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addSection(identityCard)

        // Capabilities
        sheet.content.addView(providerSectionHeader(ctx, L10n.providerModelCapabilities(requireContext())))
        // Row order is reasoning, then effort rows only while reasoning is on, then image input.
        val capabilityRows = buildList {
            add(
                GroupedRowModel(
                    title = L10n.providerModelReasoning(requireContext()),
                    accessory = GroupedRowModel.Accessory.Toggle(draft.supportsReasoning),
                    onToggle = { supportsReasoning ->
                        commitFields()
                        store.send(Event.ReasoningChanged(supportsReasoning))
                    },
                ),
            )
            // The default effort menu lists only allowed efforts, sorted by enum ordinal, with the
            // current default checked.
            if (draft.supportsReasoning) {
                add(
                    GroupedRowModel(
                        title = L10n.providerModelDefaultEffort(requireContext()),
                        value = effortTitle(draft.defaultEffort),
                        accessory = GroupedRowModel.Accessory.UpDown,
                        menu = {
                            GroupedMenu(
                                L10n.providerModelDefaultEffort(ctx),
                                draft.allowedEfforts.sortedBy { it.ordinal }.map { effort ->
                                    GroupedMenu.Item(effortTitle(effort), effort == draft.defaultEffort) {
                                        // Text is committed before the change for the same reason
                                        // as the toggles above.
                                        commitFields()
                                        store.send(Event.DefaultEffortChanged(effort))
                                    }
                                },
                            )
                        },
                    ),
                )
                // One toggle per entry of Draft.EFFORT_CHOICES; the event carries only the effort,
                // so the switch's new value is ignored and the store decides membership.
                for (effort in Draft.EFFORT_CHOICES) {
                    add(
                        GroupedRowModel(
                            title = effortTitle(effort),
                            accessory = GroupedRowModel.Accessory.Toggle(effort in draft.allowedEfforts),
                            onToggle = { _ ->
                                Haptics.selection(requireView())
                                commitFields()
                                store.send(Event.AllowedEffortToggled(effort))
                            },
                        ),
                    )
                }
            }
            add(
                GroupedRowModel(
                    title = L10n.providerModelImage(requireContext()),
                    accessory = GroupedRowModel.Accessory.Toggle(draft.supportsImageInput),
                    onToggle = { supportsImageInput ->
                        commitFields()
                        store.send(Event.ImageInputChanged(supportsImageInput))
                    },
                ),
            )
        }
        val capabilitiesSection = GroupedSectionView(ctx)
        capabilitiesSection.bind(GroupedSectionModel(rows = capabilityRows))
        sheet.content.addView(capabilitiesSection, sectionParams())

        // Limits
        sheet.content.addView(providerSectionHeader(ctx, L10n.providerModelLimits(requireContext())))
        val limitsCard = providerCard(ctx).padCard(ctx)
        // Context length and max output are held as text in the draft; errorMessage shows their
        // per-field messages when the store reports them invalid.
        contextField = ProviderTextField(
            ctx,
            L10n.providerModelContextLength(requireContext()),
            draft.contextLength,
            L10n.providerModelContextPlaceholder(requireContext()),
            InputType.TYPE_CLASS_NUMBER,
        ) { value -> sendDraft(draft.copy(contextLength = value)) }
        limitsCard.addView(contextField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        maxOutputField = ProviderTextField(
            ctx,
            L10n.providerModelMaxOutputTokens(requireContext()),
            draft.maxOutputTokens,
            L10n.providerModelMaxOutputPlaceholder(requireContext()),
            InputType.TYPE_CLASS_NUMBER,
        ) { value -> sendDraft(draft.copy(maxOutputTokens = value)) }
        limitsCard.addView(
            maxOutputField,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 16f) },
        )
        extraBodyField = ProviderTextField(
            ctx,
            L10n.providerModelExtraBody(requireContext()),
            draft.extraBody,
            L10n.providerModelExtraBodyPlaceholder(requireContext()),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            false,
        ) { value -> sendDraft(draft.copy(extraBody = value)) }
        limitsCard.addView(
            extraBodyField,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 16f) },
        )
        limitsCard.addView(providerFootnote(ctx, L10n.providerModelExtraBodyFooter(requireContext())))
        // The single validation error, whichever field it names, is shown at the bottom of the
        // limits card.
        s.error?.let { field ->
            limitsCard.addView(
                providerLabel(ctx, errorMessage(field), Tokens.Font.footnote, Tokens.Color.statusDanger).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(ctx, 8f) }
                },
            )
        }
        addSection(limitsCard)

        // Actions
        val actions = providerCard(ctx).padCard(ctx)

        val testRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val testTitle = providerLabel(ctx, 
            L10n.providerModelTestAvailability(requireContext()),
            Tokens.Font.body,
            Tokens.Color.textPrimary,
        )
        testRow.addView(testTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The label starts from the availability stored in the draft; the availability observer
        // overwrites it while a test runs and when it ends.
        val statusLabel = availabilityStatus()
        statusLabel.text = availabilityLabel(ctx, draft.availability)
        statusLabel.setTextColor(color(ctx, when (draft.availability) {
            is ModelAvailability.Verified -> Tokens.Color.statusSuccess
            is ModelAvailability.Failed -> Tokens.Color.statusDanger
            ModelAvailability.Untested -> Tokens.Color.textTertiary
        }))
        // Stored so availabilityView writes test progress into this visible label rather than a
        // detached one.
        availabilityLabelView = statusLabel
        testRow.addView(statusLabel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        actions.addView(testRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Failure messages are capped at three lines; the view stays GONE for Verified and
        // Untested.
        availabilityDetailView = providerLabel(ctx, "", Tokens.Font.footnote, Tokens.Color.statusDanger).also { detail ->
            detail.text = (draft.availability as? ModelAvailability.Failed)?.message.orEmpty()
            detail.visibility = if (draft.availability is ModelAvailability.Failed) View.VISIBLE else View.GONE
            detail.maxLines = 3
        }
        actions.addView(
            availabilityDetailView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(ctx, 8f)
            },
        )

        // Starts a test of the current form values without saving them.
        actions.addView(HarpButton.make(ctx, L10n.providerModelTestAvailability(requireContext()), Icon.SettingsSearch, HarpButtonKind.Standard) {
            testAvailability()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(ctx, 12f)
        })
        actions.addView(HarpButton.make(ctx, L10n.providerModelSave(requireContext()), kind = HarpButtonKind.Prominent) {
            save()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(ctx, 16f)
        })
        // Removal is only offered when editing an existing model.
        if (modelId != null) {
            actions.addView(HarpButton.make(ctx, L10n.providerModelRemove(requireContext()), kind = HarpButtonKind.Destructive) {
                confirmRemove()
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(ctx, 16f)
            })
        }
        addSection(actions)
    }

    /**
     * Runs the main store's effects; save and remove write in a coroutine and close the sheet only
     * when the write reports success.
     */
    private fun run(effect: Effect, send: (Event) -> Unit) {
        when (effect) {
            is Effect.Save -> {
                lifecycleScope.launch {
                    if (saveModel(effect.config)) {
                        parentFragmentManager.popBackStack()
                    }
                }
            }
            is Effect.Remove -> {
                lifecycleScope.launch {
                    if (removeModel(effect.id)) {
                        parentFragmentManager.popBackStack()
                    }
                }
            }
            // The effort error is shown as a toast, then the snapshot is cleared so every row is
            // rebuilt from the store's state even when it equals the last snapshot.
            Effect.ShowEffortRequired -> {
                ToastPresenter.show(L10n.providerModelErrorEfforts(requireContext()), ToastStyle.ATTENTION)
                rendered = null
                render(store.state)
            }
        }
    }

    /**
     * Runs the test in lifecycleScope and reports the result twice: to the availability store for
     * the live label and to the main store so it is kept in draft.availability.
     */
    private fun runAvailability(
        effect: ModelAvailabilityMachine.Effect,
        send: (ModelAvailabilityMachine.Event) -> Unit,
    ) {
        when (effect) {
            ModelAvailabilityMachine.Effect.TestAvailability -> {
                lifecycleScope.launch {
                    // currentConfig commits the text fields and returns null for a draft that
                    // fails validation, in which case no event is sent.
                    val config = currentConfig() ?: return@launch
                    // Uses the first key marked enabled, in the order the data source returns
                    // them.
                    val key = dataSource.keys(providerId).firstOrNull { it.enabled }
                    if (key == null) {
                        // With no enabled key the test is not attempted and a Failed result with
                        // this message is reported instead.
                        val result = ModelAvailability.Failed("NO_API_KEY")
                        send(ModelAvailabilityMachine.Event.TestFinished(result))
                        store.send(Event.AvailabilityChanged(result))
                        return@launch
                    }
                    val result = dataSource.testAvailability(providerId, key.credential, config)
                    send(ModelAvailabilityMachine.Event.TestFinished(result))
                    // Updating the main store changes the snapshot's availability, so render
                    // rebuilds the sheet with the new status.
                    store.send(Event.AvailabilityChanged(result))
                }
            }
        }
    }

    /**
     * Committing first ensures the save request sees the latest text; the store answers with Save
     * or ShowEffortRequired.
     */
    private fun save() {
        commitFields()
        store.send(Event.SaveRequested)
    }

    /**
     * Validates the draft with configFor before starting the test, so an incomplete form shows the
     * required-field toast and the availability store stays put.
     */
    private fun testAvailability() {
        commitFields()
        val s = store.state as State.Editing
        if (ProviderModelMachine.configFor(s.draft) == null) {
            ToastPresenter.show(L10n.providerModelErrorRequired(requireContext()), ToastStyle.ATTENTION)
            return
        }
        availabilityStore.send(ModelAvailabilityMachine.Event.TestRequested)
    }

    private fun confirmRemove() {
        // Only an existing model can be removed; the dialog's confirm sends RemoveRequested to the
        // store.
        modelId ?: return
        val ctx = requireContext()
        HarpAlertDialog(
            context = ctx,
            title = null,
            message = L10n.providerModelRemoveConfirm(ctx),
            positive = L10n.commonDelete(ctx),
            negative = L10n.commonCancel(ctx),
            destructive = true,
            onPositive = { store.send(Event.RemoveRequested) },
        ).show()
    }

    /**
     * Re-reads the profile so the write is based on its stored models rather than the copy read
     * when the view was created.
     */
    private suspend fun saveModel(config: CustomModelConfig): Boolean {
        val ctx = requireContext()
        val profile = dataSource.profile(providerId) ?: return false
        // Replaces by id and appends: with models a, b, c, saving b gives a, c, b, and saving a
        // new d gives a, b, c, d.
        val models = profile.models.filterNot { it.id == config.id } + config
        // The first saved model becomes the default when the profile has none; an existing default
        // is kept.
        val defaultModelId = profile.defaultModelId ?: config.id
        // Only IOException is caught and shown in a dialog with its message; any other exception
        // is not handled here.
        try {
            dataSource.saveProfile(
                profile.copy(models = models, defaultModelId = defaultModelId, updatedAt = System.currentTimeMillis()),
            )
        } catch (e: IOException) {
            HarpAlertDialog(
                context = ctx,
                title = null,
                message = L10n.providerStorageFailed(ctx, e.message.orEmpty()),
                positive = L10n.commonOk(ctx),
            ).show()
            return false
        }
        return true
    }

    /**
     * Mirrors saveModel, dropping the model with this id and keeping the rest in order.
     */
    private suspend fun removeModel(id: String): Boolean {
        val ctx = requireContext()
        val profile = dataSource.profile(providerId) ?: return false
        val models = profile.models.filterNot { it.id == id }
        // If the removed model was the default, the first remaining model takes over: removing a
        // from a, b makes b the default, and removing the last model leaves no default.
        val defaultModelId = if (profile.defaultModelId == id) models.firstOrNull()?.id else profile.defaultModelId
        try {
            dataSource.saveProfile(
                profile.copy(models = models, defaultModelId = defaultModelId, updatedAt = System.currentTimeMillis()),
            )
        } catch (e: IOException) {
            HarpAlertDialog(
                context = ctx,
                title = null,
                message = L10n.providerStorageFailed(ctx, e.message.orEmpty()),
                positive = L10n.commonOk(ctx),
            ).show()
            return false
        }
        return true
    }

    /**
     * Copies the live text of every field into the draft and sends it; fields that do not exist
     * keep the draft's values, so calling it without views changes nothing.
     */
    private fun commitFields() {
        val s = store.state as State.Editing
        val old = s.draft
        val draft = old.copy(
            displayName = nameField?.text ?: old.displayName,
            model = modelField?.text ?: old.model,
            contextLength = contextField?.text ?: old.contextLength,
            maxOutputTokens = maxOutputField?.text ?: old.maxOutputTokens,
            extraBody = extraBodyField?.text ?: old.extraBody,
        )
        store.send(Event.Changed(draft))
    }

    /**
     * Sends a draft built by a field callback without reading the other fields.
     */
    private fun sendDraft(draft: Draft) {
        store.send(Event.Changed(draft))
    }

    /**
     * Commits the fields first so the config reflects what is on screen, then returns null for an
     * invalid draft.
     */
    private fun currentConfig(): CustomModelConfig? {
        commitFields()
        val s = store.state as State.Editing
        return ProviderModelMachine.configFor(s.draft)
    }

    /**
     * The detached label made here is cached but never shown; the next render replaces it.
     */
    private fun availabilityView(): TextView =
        availabilityLabelView ?: availabilityStatus().also { availabilityLabelView = it }

    private fun availabilityStatus(): TextView =
        providerLabel(requireContext(), "", Tokens.Font.footnote, Tokens.Color.textTertiary)

    /**
     * Every ThinkingEffort value has its own label, so adding a value makes this when fail to
     * compile until it is handled.
     */
    private fun effortTitle(effort: ThinkingEffort): String = when (effort) {
        ThinkingEffort.OFF -> L10n.thinkingLevelOff(requireContext())
        ThinkingEffort.LOW -> L10n.thinkingLevelLow(requireContext())
        ThinkingEffort.HIGH -> L10n.thinkingLevelHigh(requireContext())
        ThinkingEffort.MAX -> L10n.thinkingLevelMax(requireContext())
    }

    /**
     * Display name and model id share the required-field message; each other field has its own.
     */
    private fun errorMessage(field: Field): String = when (field) {
        Field.DISPLAY_NAME, Field.MODEL_ID -> L10n.providerModelErrorRequired(requireContext())
        Field.EFFORTS -> L10n.providerModelErrorEfforts(requireContext())
        Field.CONTEXT_LENGTH -> L10n.providerModelErrorContext(requireContext())
        Field.MAX_OUTPUT_TOKENS -> L10n.providerModelErrorMaxOutput(requireContext())
        Field.EXTRA_BODY -> L10n.providerModelExtraBodyInvalid(requireContext())
    }

    private fun addSection(view: View) {
        sheet.content.addView(view, sectionParams())
    }

    /**
     * Gives every section full width and a 32 dp gap above it.
     */
    private fun sectionParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(requireContext(), 32f)
        }

    companion object {
        private const val ARG_PROVIDER_ID = "providerId"
        private const val ARG_MODEL_ID = "modelId"

        /**
         * A null modelId is stored as a null string, which the modelId getter reads back as null,
         * opening the form in add mode.
         */
        fun newInstance(providerId: String, modelId: String?): ProviderModelFragment =
            ProviderModelFragment().apply {
                arguments = Bundle().also {
                    it.putString(ARG_PROVIDER_ID, providerId)
                    it.putString(ARG_MODEL_ID, modelId)
                }
            }
    }
}
