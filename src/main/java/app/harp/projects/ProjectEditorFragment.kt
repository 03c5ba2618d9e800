/*
 * Shows a bottom sheet for creating or editing a Project, with the draft and any failure held in a
 * Store driven by ProjectEditorMachine. Text watchers send each edit into the store, render writes
 * the store's state back into the views, and the store's runner calls save when the machine emits
 * a Save effect. onCreate must build the store before onCreateView wires events to it, and
 * onDestroyView detaches the observation and watchers that onViewCreated and onCreateView attach.
 * The outcome reaches the caller as a fragment result under a caller-supplied key, which
 * readResult turns back into a Result.
 */
package app.harp.projects

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import app.harp.android.R
import app.harp.harpApplication
import app.harp.designsystem.Haptics
import app.harp.designsystem.HarpBarButton
import app.harp.designsystem.HarpButton
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import app.harp.domain.Project
import app.harp.domain.domainJson
import app.harp.enginecore.ProjectEditorMachine
import app.harp.enginecore.ProjectEditorMachine.Effect
import app.harp.enginecore.ProjectEditorMachine.Event
import app.harp.enginecore.ProjectEditorMachine.Failure
import app.harp.enginecore.ProjectEditorMachine.State
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store

import java.time.Instant

public class ProjectEditorFragment : Fragment() {
    /**
     * Outcome decoded by readResult; Saved carries the project the engine returned, not the local
     * draft.
     */
    public sealed interface Result {
        public data class Saved(val project: Project) : Result

        public data object Cancelled : Result
    }

    /**
     * The view fields are assigned in onCreateView and are only valid between that call and
     * onDestroyView.
     */
    private lateinit var sheet: ProjectSheetView
    private lateinit var saveButton: HarpButton
    private lateinit var nameField: AppCompatEditText
    private lateinit var instructionsField: AppCompatEditText
    private lateinit var errorLabel: TextView
    /**
     * The watchers are kept as fields so updateText and onDestroyView can detach the exact
     * instances that were attached.
     */
    private lateinit var nameChanges: TextWatcher
    private lateinit var instructionsChanges: TextWatcher
    /**
     * Assigned in onCreate, so it outlives view recreation within the same fragment instance.
     */
    private lateinit var store: Store<State, Event, Effect>
    /**
     * Non-null only while a view exists, so render is never driven without views to write to.
     */
    private var observation: ObservationToken? = null
    /**
     * Read from the arguments on every access; null means creation mode, which picks the title,
     * createProject over updateProject, and the initial keyboard focus.
     */
    private val existingID: String? get() = requireArguments()
        .getString(argExisting)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved-state draft wins over the argument, so edits survive recreation; newInstance
        // always writes argDraft, which the non-null assertion relies on.
        val draft = domainJson.decodeFromString<Project>(
            savedInstanceState?.getString(stateDraft) ?: requireArguments()
                .getString(argDraft)!!,
        )
        // Rebuilds the state from the failure tag written by onSaveInstanceState: no tag gives
        // Editing, "name" gives NameRequired, "save" gives a save failure with its message. Saving
        // and Saved are never written, so an instance recreated mid-save comes back as Editing
        // with its draft.
        val initial: State = when (savedInstanceState?.getString(stateFailure)) {
            null -> State.Editing(draft)
            failureName -> State.Failed(draft, Failure.NameRequired)
            failureSave -> State.Failed(
                draft,
                Failure.Save(
                    savedInstanceState?.getString(stateError)!!,
                ),
            )
            else -> error("Unknown project editor failure")
        }
        // Every effect the machine emits is handed to save together with a send function for
        // reporting the outcome.
        store = Store(
            initial = initial,
            machine = ProjectEditorMachine,
            runner = { effect, send -> save(effect, send) },
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        sheet = ProjectSheetView(context).apply {
            id = R.id.project_editor
        }
        // Hides the keyboard before submitting; the machine decides from the Submit event what
        // happens next, and render reflects it.
        saveButton = HarpBarButton.make(context, title = L10n.projectSave(context), onClick = {
            ViewCompat.getWindowInsetsController(sheet)
                ?.hide(WindowInsetsCompat.Type.ime())
            store.send(Event.Submit(Instant.now()))
        }).apply {
            id = R.id.project_save
        }
        // The close button goes through cancel, which does nothing while a save is in progress or
        // finished.
        sheet.titleBar.apply {
            setTitle(
                if (existingID == null) {
                    L10n.projectNew(context)
                } else {
                    L10n.projectEdit(context)
                },
            )
            setTrailingButtons(listOf(saveButton))
            centerTitle()
            onClose = { cancel() }
        }

        nameField = field(multiline = false).apply {
            id = R.id.project_name
            hint = L10n.projectNamePlaceholder(context)
            contentDescription = L10n.projectName(context)
            minimumHeight = context.projectDp(52f)
            imeOptions = EditorInfo.IME_ACTION_NEXT
            // Next on the name field moves focus to the instructions; returning true consumes the
            // action so the default handling does not also run.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    instructionsField.requestFocus()
                    true
                } else {
                    false
                }
            }
        }
        val nameCard = context.projectCard()
        nameCard.contentView.addView(
            nameField,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        sheet.content.addView(
            section(L10n.projectName(context), nameCard, null),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )

        instructionsField = field(multiline = true).apply {
            id = R.id.project_instructions
            hint = L10n.projectInstructionsPlaceholder(context)
            contentDescription = L10n.projectInstructionsOptional(context)
            minimumHeight = context.projectDp(160f)
        }
        val instructionsCard = context.projectCard()
        instructionsCard.contentView.addView(
            instructionsField,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        sheet.content.addView(
            section(
                L10n.projectInstructionsOptional(context),
                instructionsCard,
                L10n.projectInstructionsHint(context),
            ),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = context.projectDp(32f)
            },
        )

        // Starts empty and hidden by render unless the state is Failed; the polite live region
        // announces new error text without interrupting speech.
        errorLabel = context.projectLabel("", Tokens.Font.footnote, Tokens.Color.statusDanger).apply {
            id = R.id.project_error
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        sheet.content.addView(
            errorLabel,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = context.projectDp(12f)
                marginStart = context.projectDp(16f)
                marginEnd = context.projectDp(16f)
            },
        )

        // Only afterTextChanged reports, sending the full field text each time; updateText
        // detaches this watcher while render writes text, so store updates do not echo back as
        // events.
        nameChanges = object : TextWatcher {
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = Unit

            override fun afterTextChanged(s: Editable?) {
                store.send(Event.NameChanged(s.toString()))
            }
        }
        nameField.addTextChangedListener(nameChanges)
        instructionsChanges = object : TextWatcher {
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = Unit

            override fun afterTextChanged(s: Editable?) {
                store.send(Event.InstructionsChanged(s.toString()))
            }
        }
        instructionsField.addTextChangedListener(instructionsChanges)
        return sheet
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observation = store.observe(::render)
        // Tied to viewLifecycleOwner so it is removed with the view; it is always enabled, so Back
        // never falls through to the default pop and is ignored while saving.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = cancel()
            },
        )
        // Autofocus only when creating a new project for the first time, not after recreation;
        // post defers the keyboard request until the view is attached.
        if (existingID == null && savedInstanceState == null) {
            nameField.requestFocus()
            nameField.post {
                ViewCompat.getWindowInsetsController(nameField)
                    ?.show(WindowInsetsCompat.Type.ime())
            }
        }
    }

    /**
     * The draft is always saved; the failure kind and message only when the state is Failed.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(
            stateDraft,
            domainJson.encodeToString(draft(store.state)),
        )
        val state = store.state
        if (state !is State.Failed) return
        when (val failure = state.failure) {
            Failure.NameRequired -> outState.putString(stateFailure, failureName)
            is Failure.Save -> {
                outState.putString(stateFailure, failureSave)
                outState.putString(stateError, failure.message)
            }
        }
    }

    override fun onDestroyView() {
        // Cancelling first stops render from touching views that are being torn down.
        observation?.cancel()
        observation = null
        nameField.removeTextChangedListener(nameChanges)
        instructionsField.removeTextChangedListener(instructionsChanges)
        super.onDestroyView()
    }

    /**
     * View state saving is off, so text is only ever set from the store's draft.
     */
    private fun field(multiline: Boolean): AppCompatEditText = AppCompatEditText(requireContext()).apply {
        // The view's own state saving is off; the fragment's saved-state
        // bundle restores the text instead.
        isSaveEnabled = false
        isSingleLine = !multiline
        inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or (
                if (multiline) {
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
                } else {
                    0
                }
                )
        gravity = Gravity.START or (if (multiline) Gravity.TOP else Gravity.CENTER_VERTICAL)
        background = null
        applyHarpType(Tokens.Font.body)
        setTextColor(Tokens.Color.textPrimary.resolve(context))
        setHintTextColor(Tokens.Color.textTertiary.resolve(context))
        // Example with a 16dp inset: both fields get 16dp start and end padding; only the
        // multiline field gets 16dp top and bottom, while the single-line one centers its text
        // within its 52dp minimum height.
        context.projectDp(16f).let { inset ->
            setPadding(inset, if (multiline) inset else 0, inset, if (multiline) inset else 0)
        }
    }

    /**
     * Builds a heading label marked as an accessibility heading, then the card, then a footer
     * label only when footer is non-null.
     */
    private fun section(title: String, card: View, footer: String?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                context.projectLabel(title, Tokens.Font.footnote, Tokens.Color.textSecondary).apply {
                    ViewCompat.setAccessibilityHeading(this, true)
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    marginStart = context.projectDp(16f)
                    marginEnd = context.projectDp(16f)
                    bottomMargin = context.projectDp(8f)
                },
            )
            addView(
                card,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
            footer?.let {
                addView(
                    context.projectLabel(it, Tokens.Font.footnote, Tokens.Color.textTertiary),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = context.projectDp(8f)
                        marginStart = context.projectDp(16f)
                        marginEnd = context.projectDp(16f)
                    },
                )
            }
        }

    /**
     * Writes the state into every view: text from the draft, controls enabled only in Editing or
     * Failed, and the save button retitled to the saving label otherwise.
     */
    private fun render(state: State) {
        val draft = draft(state)
        updateText(nameField, nameChanges, draft.name)
        updateText(instructionsField, instructionsChanges, draft.instructions)
        val editable = state is State.Editing || state is State.Failed
        nameField.isEnabled = editable
        instructionsField.isEnabled = editable
        saveButton.isEnabled = editable
        sheet.titleBar.setCloseEnabled(editable)
        HarpBarButton.update(
            saveButton,
            title = if (editable) {
                L10n.projectSave(requireContext())
            } else {
                L10n.projectSaving(requireContext())
            },
        )
        // In Failed, NameRequired shows the localized message and a save failure shows its stored
        // text; every other state clears and hides the label.
        val failed = state is State.Failed
        errorLabel.text = when (state) {
            is State.Failed ->
                when (val failure = state.failure) {
                    Failure.NameRequired -> L10n.projectNameRequired(requireContext())
                    is Failure.Save -> failure.message
                }

            else -> ""
        }
        errorLabel.visibility = if (failed) View.VISIBLE else View.GONE
    }

    /**
     * Sets a field to the draft text without triggering its watcher and with the cursor at the
     * end.
     */
    private fun updateText(
        field: AppCompatEditText,
        changes: TextWatcher,
        value: String,
    ) {
        // Equal text is skipped so typing does not reset the cursor; for example, after typing
        // "Plan" the store echoes "Plan" and nothing changes.
        if (field.text.toString() == value) return
        // Detaching around setText stops the write from sending a change event back into the
        // store.
        field.removeTextChangedListener(changes)
        field.setText(value)
        field.setSelection(value.length)
        field.addTextChangedListener(changes)
    }

    /**
     * The store's effect runner; only Effect.Save is handled, and the cast requires it.
     */
    private fun save(effect: Effect, send: (Event) -> Unit) {
        val draft = (effect as Effect.Save).project
        val context = requireContext()
        val engine = context.harpApplication.engine
        // A null existingID creates a new project, otherwise the existing one is updated with the
        // draft's name and instructions.
        val saved = try {
            val existing = existingID
            if (existing == null) {
                engine.createProject(draft.name, draft.instructions)
            } else {
                engine.updateProject(existing, draft.name, draft.instructions)
            }
        } catch (error: Exception) {
            // Uses the exception message, or its class's simple name when that is null, so a
            // message-less IOException reports "IOException".
            send(
                Event.SaveFailed(
                    error.message ?: error::class.java.simpleName,
                ),
            )
            return
        }
        // A null result from the engine is reported as a failure with the localized save-failed
        // text.
        if (saved == null) {
            send(Event.SaveFailed(L10n.projectSaveFailed(requireContext())))
            return
        }
        // The store is moved to Saved before the fragment is finished, so cancel ignores any later
        // close or Back.
        send(Event.SaveSucceeded)
        Haptics.success(requireView())
        finish(
            Bundle().apply {
                putString(resultKind, resultSaved)
                // The encoded project is the engine's returned value, which readResult decodes
                // into Result.Saved.
                putString(resultProject, domainJson.encodeToString(Project.serializer(), saved))
            },
        )
    }

    /**
     * Cancelling is only allowed while editable; in Saving or Saved, close and Back are ignored.
     */
    private fun cancel() {
        when (store.state) {
            is State.Editing,
            is State.Failed,
            ->
                finish(
                    Bundle().apply {
                        putString(resultKind, resultCancelled)
                    },
                )

            is State.Saving,
            is State.Saved,
            -> Unit
        }
    }

    /**
     * Hides the keyboard, pops the back stack through the entry named by this fragment's tag, then
     * delivers the result under the caller's key from the arguments.
     */
    private fun finish(result: Bundle) {
        ViewCompat.getWindowInsetsController(sheet)?.hide(WindowInsetsCompat.Type.ime())
        parentFragmentManager.popBackStack(
            tag,
            FragmentManager.POP_BACK_STACK_INCLUSIVE,
        )
        parentFragmentManager.setFragmentResult(
            requireArguments().getString(argResultKey)!!,
            result,
        )
    }

    /**
     * Every state carries a draft, so the when is exhaustive without a default.
     */
    private fun draft(state: State): Project = when (state) {
        is State.Editing -> state.draft
        is State.Failed -> state.draft
        is State.Saving -> state.draft
        is State.Saved -> state.draft
    }

    public companion object {
        /**
         * A null project starts a new one with an empty name and no existing ID; the result key is
         * required so finish knows where to deliver.
         */
        public fun newInstance(project: Project? = null, resultKey: String): ProjectEditorFragment =
            ProjectEditorFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(
                            argDraft,
                            domainJson.encodeToString(
                                project ?: Project(name = ""),
                            ),
                        )
                        putString(argExisting, project?.id)
                        putString(argResultKey, resultKey)
                    }
                // All three transitions slide from the bottom over 250 milliseconds.
                enterTransition = Slide(Gravity.BOTTOM).setDuration(250)
                exitTransition = Slide(Gravity.BOTTOM).setDuration(250)
                returnTransition = Slide(Gravity.BOTTOM).setDuration(250)
            }

        /**
         * Decodes the kind written by finish; any other kind, including a missing one, throws.
         */
        public fun readResult(bundle: Bundle): Result = when (bundle.getString(resultKind)) {
            resultSaved ->
                Result.Saved(
                    domainJson.decodeFromString(
                        bundle.getString(resultProject)!!,
                    ),
                )
            resultCancelled -> Result.Cancelled
            else -> error("Unknown project editor result")
        }

        /**
         * Argument keys come from newInstance, the editor keys belong to the saved-state bundle,
         * and kind, project, saved and cancelled form the result bundle.
         */
        private const val argDraft = "project.draft"
        private const val argExisting = "project.existing"
        private const val argResultKey = "project.result_key"
        private const val resultKind = "kind"
        private const val resultProject = "project"
        private const val resultSaved = "saved"
        private const val resultCancelled = "cancelled"
        private const val stateDraft = "project.editor.draft"
        private const val stateFailure = "project.editor.failure"
        private const val stateError = "project.editor.error"
        /**
         * Tags stored under stateFailure to tell NameRequired apart from a save failure.
         */
        private const val failureName = "name"
        private const val failureSave = "save"
    }
}
