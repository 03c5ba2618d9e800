/*
 * Shows an add-or-edit dialog for one provider key, with name and credential fields, a status line
 * and test, save, cancel and optional delete buttons. Button taps build a Draft from the trimmed
 * fields and send DraftChanged followed by a request event to a KeyDialogMachine store. The store
 * hands each effect to run. A test effect launches a reachability check in the given scope, a save
 * effect builds a ProviderKey for onSaved, and the dismiss effect closes the dialog. render is
 * attached to the store in show and detached in dismiss, so state changes redraw the dialog only
 * while it is showing. Button enablement is also recomputed from key text edits through
 * updateButtons.
 */
package app.harp.settings.providers

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.L10n
import app.harp.designsystem.R
import app.harp.designsystem.Tokens
import app.harp.enginecore.KeyDialogMachine
import app.harp.providerkit.AuthHeaderType
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderKey
import app.harp.providerkit.ReachabilityResult
import app.harp.settings.grouped.HarpAlertDialog
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import app.harp.toast.ToastPresenter
import app.harp.toast.ToastStyle
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A null existing key means add mode. hasEnabledKey is read only when a new key is saved, to
 * choose whether it starts enabled.
 */
class KeyEditorDialog(
    context: Context,
    private val providerId: String,
    private val connection: ProviderConnection,
    private val existing: ProviderKey?,
    private val hasEnabledKey: Boolean,
    private val scope: CoroutineScope,
    private val dataSource: ProviderSettingsDataSource,
    private val onSaved: (ProviderKey) -> Unit,
    private val onAuthDetected: (AuthHeaderType) -> Unit,
    private val onDeleted: (() -> Unit)? = null,
) : Dialog(context) {
    /**
     * Later drafts copy this one and replace only name and credential, so providerId, connection
     * and keyID stay fixed for the dialog's life. keyID stays null when adding a key.
     */
    private val initial = KeyDialogMachine.Draft(
        providerId = providerId,
        connection = connection,
        keyID = existing?.id,
        name = existing?.name ?: "",
        credential = existing?.credential ?: "",
    )
    /**
     * Effects go to run, and the send given to run feeds results such as TestFinished and Saved
     * back into the store.
     */
    private val store = Store<KeyDialogMachine.State, KeyDialogMachine.Event, KeyDialogMachine.Effect>(
        initial = KeyDialogMachine.initial(initial),
        machine = KeyDialogMachine,
        runner = { effect, send -> run(effect, send) },
    )
    /**
     * The label and the hint use the same text.
     */
    private val nameField = ProviderTextField(context, L10n.providerKeyName(context), initial.name, L10n.providerKeyName(context))
    /**
     * The password variation masks the credential while it is typed.
     */
    private val keyField = ProviderTextField(
        context = context,
        label = L10n.customApiKey(context),
        value = initial.credential,
        hint = L10n.providerKeyPlaceholder(context),
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
    )
    /**
     * Starts empty; render fills it for each state except Saving.
     */
    private val status: TextView = providerLabel(context, "", Tokens.Font.footnote, Tokens.Color.textTertiary).apply {
        gravity = Gravity.START
        setPadding(0, dp(context, 8f), 0, 0)
    }
    private val testButton = HarpButton.make(context, L10n.t(context, R.string.provider_key_test), kind = HarpButtonKind.Standard) { test() }
    private val saveButton = HarpButton.make(context, L10n.providerKeySave(context), kind = HarpButtonKind.Prominent) { save() }
    /**
     * Delete is offered only when editing an existing key and a delete callback was given.
     * Otherwise this is null, which is why later uses of it are null-safe.
     */
    private val deleteButton = if (existing != null && onDeleted != null) {
        HarpButton.make(context, L10n.providerKeyDelete(context), kind = HarpButtonKind.Destructive) { confirmDelete() }
    } else {
        null
    }
    /**
     * Non-null while render is subscribed to the store.
     */
    private var token: ObservationToken? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = providerCard(context).apply {
            padCard(context)
            addView(
                providerLabel(context, dialogTitle(), Tokens.Font.headline, Tokens.Color.textPrimary),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
            addView(nameField, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 16f)
            })
            addView(keyField, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 16f)
            })
            addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(context, 12f)
                }
                addView(testButton, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(context, 16f)
                }
                addView(
                    HarpButton.make(context, L10n.commonCancel(context), kind = HarpButtonKind.Plain) { dismiss() },
                    LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(saveButton, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(context, 8f)
                })
            })
            deleteButton?.let {
                addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(context, 12f)
                })
            }
        }
        // The window is full width with a transparent background, so this padding is what insets
        // the card from the screen edges.
        setContentView(FrameLayout(context).apply {
            setPadding(dp(context, 24f), dp(context, 32f), dp(context, 24f), dp(context, 32f))
            addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        })
        // A tap outside the card does not close it and discard typed input.
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Whether save is enabled depends on the key text, which is not part of store state, so it
        // is recomputed on every edit.
        keyField.input.onTextChanged { updateButtons() }
        updateButtons()
    }

    override fun show() {
        super.show()
        // The guard keeps a repeated show from subscribing render a second time.
        if (token == null) {
            token = store.observe(::render)
        }
    }

    /**
     * Cancelling first stops render from running after the dialog is gone. Effect.Dismiss and the
     * delete confirmation also end here.
     */
    override fun dismiss() {
        token?.cancel()
        token = null
        super.dismiss()
    }

    private fun dialogTitle(): String =
        if (existing == null) L10n.providerKeyAddTitle(context) else L10n.providerKeyEditTitle(context)

    /**
     * Testing and Saving count as busy and disable every action button. Saving leaves the status
     * text from the previous state in place.
     */
    private fun render(state: KeyDialogMachine.State) {
        val busy = state is KeyDialogMachine.State.Testing || state is KeyDialogMachine.State.Saving
        testButton.setTitle(
            if (state is KeyDialogMachine.State.Testing) {
                L10n.t(context, R.string.provider_key_testing)
            } else {
                L10n.t(context, R.string.provider_key_test)
            },
        )
        testButton.isEnabled = !busy
        // For example, a key field holding only spaces is blank, so save stays disabled even when
        // the dialog is not busy.
        saveButton.isEnabled = !busy && keyField.text.isNotBlank()
        deleteButton?.isEnabled = !busy
        when (state) {
            is KeyDialogMachine.State.Editing -> {
                // With no draft error the status line is cleared.
                status.text = state.draft.error.orEmpty()
                status.setTextColor(color(context, Tokens.Color.statusDanger))
            }
            is KeyDialogMachine.State.Testing -> {
                status.text = L10n.t(context, R.string.provider_key_testing)
                status.setTextColor(color(context, Tokens.Color.textTertiary))
            }
            is KeyDialogMachine.State.Tested -> {
                status.text = reachabilityLabel(context, state.result)
                status.setTextColor(
                    color(context,
                        if (state.result is ReachabilityResult.Reachable) Tokens.Color.statusSuccess else Tokens.Color.statusDanger,
                    ),
                )
            }
            is KeyDialogMachine.State.Saving -> Unit
        }
    }

    /**
     * DraftChanged is sent first so the machine tests the current field text rather than the
     * previous draft.
     */
    private fun test() {
        store.send(KeyDialogMachine.Event.DraftChanged(draftFromFields()))
        store.send(KeyDialogMachine.Event.TestRequested)
    }

    private fun save() {
        // This repeats the enablement rule in case save runs while the field is blank.
        if (keyField.text.isBlank()) return
        store.send(KeyDialogMachine.Event.DraftChanged(draftFromFields()))
        store.send(KeyDialogMachine.Event.SaveRequested)
    }

    /**
     * Only a confirmation runs onDeleted and closes the editor. Cancelling leaves the editor open.
     */
    private fun confirmDelete() {
        HarpAlertDialog(
            context,
            null,
            L10n.providerKeyDeleteConfirm(context),
            L10n.providerKeyDelete(context),
            L10n.commonCancel(context),
            true,
            {
                onDeleted?.invoke()
                dismiss()
            },
        ).show()
    }

    /**
     * Surrounding whitespace is dropped, so a typed " abc " is stored as "abc".
     */
    private fun draftFromFields(): KeyDialogMachine.Draft =
        initial.copy(
            name = nameField.text.trim(),
            credential = keyField.text.trim(),
        )

    private fun run(effect: KeyDialogMachine.Effect, send: (KeyDialogMachine.Event) -> Unit) {
        when (effect) {
            is KeyDialogMachine.Effect.TestReachability -> {
                // TestFinished is sent before the auth check. onAuthDetected and the success toast
                // run only for a Reachable result that carries a non-null detectedAuthHeader.
                scope.launch {
                    val result = dataSource.testReachability(providerId, effect.connection, effect.apiKey)
                    send(KeyDialogMachine.Event.TestFinished(result))
                    val detected = (result as? ReachabilityResult.Reachable)?.detectedAuthHeader
                    if (detected != null) {
                        onAuthDetected(detected)
                        ToastPresenter.show(
                            L10n.providerKeyTestAuthSwitched(context, authHeaderLabel(context, detected)),
                            ToastStyle.SUCCESS,
                        )
                    }
                }
            }
            is KeyDialogMachine.Effect.SaveKey -> {
                // One timestamp serves as both createdAt for a new key and updatedAt, so a new key
                // gets two equal values.
                val now = System.currentTimeMillis()
                // An edited key keeps its id, createdAt and enabled flag. A new key gets a random
                // UUID, and if hasEnabledKey is true it starts disabled.
                onSaved(
                    ProviderKey(
                        id = effect.draft.keyID ?: UUID.randomUUID().toString(),
                        name = effect.draft.name,
                        credential = effect.draft.credential,
                        // A new key starts enabled only when the provider has no enabled key yet.
                        enabled = existing?.enabled ?: !hasEnabledKey,
                        createdAt = existing?.createdAt ?: now,
                        updatedAt = now,
                    ),
                )
                // Saved is sent only after onSaved returns.
                send(KeyDialogMachine.Event.Saved)
            }
            // Closing goes through the overridden dismiss, so the store observation is cancelled
            // too.
            KeyDialogMachine.Effect.Dismiss -> dismiss()
        }
    }

    /**
     * Uses the same busy rule as render but reads store.state directly. That lets it run from
     * init, before show has subscribed render.
     */
    private fun updateButtons() {
        val state = store.state
        val busy = state is KeyDialogMachine.State.Testing || state is KeyDialogMachine.State.Saving
        saveButton.isEnabled = !busy && keyField.text.isNotBlank()
        testButton.isEnabled = !busy
    }
}
