/*
 * Shows a settings screen that lists saved keys by their masked text, checks the active one and
 * lets the user add, activate or delete keys or remove the current key. All screen state lives in
 * a Store driven by KeyManagerMachine. The store calls render for each state it emits and hands
 * effects to run. run calls ChatEngine and sends result events back into the store. The view tree
 * is built in onCreateView, the store is created and seeded in onViewCreated, and the observation
 * is cancelled in onDestroyView.
 */
package app.harp.settings

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.harp.android.R
import app.harp.chat.ChatFragment
import app.harp.designsystem.BlurEdge
import app.harp.designsystem.Haptics
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.ProgressiveBlurView
import app.harp.designsystem.Tokens
import app.harp.engine.ChatEngine
import app.harp.engine.SavedKey
import app.harp.enginecore.settings.KeyManagerMachine
import app.harp.harpApplication
import app.harp.providerkit.ProviderError
import app.harp.settings.grouped.GroupedRowModel
import app.harp.settings.grouped.GroupedSectionModel
import app.harp.settings.grouped.GroupedSectionView
import app.harp.settings.grouped.HarpAlertDialog
import app.harp.settings.grouped.HarpMenuPopup
import app.harp.settings.grouped.HarpPromptDialog
import app.harp.settings.grouped.SheetTitleBarView
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import kotlinx.coroutines.launch
import java.io.IOException
import java.security.GeneralSecurityException

class KeyManagerFragment : Fragment() {
    /**
     * Callbacks a host may set: onClose takes over from the fragment removing itself in
     * requestClose, and onChange takes over from the default refresh of sibling fragments after
     * keys change.
     */
    var onClose: (() -> Unit)? = null
    var onRemoveCurrentKey: (() -> Unit)? = null
    var onChange: (() -> Unit)? = null
    /**
     * When set, this engine is used in place of the application's engine.
     */
    var injectedEngine: ChatEngine? = null

    private lateinit var root: FrameLayout
    private lateinit var scrollView: ScrollView
    private lateinit var content: LinearLayout
    private var token: ObservationToken? = null
    /**
     * Created in onViewCreated, so render, run and the dialog callbacks that use it must not run
     * before the view exists.
     */
    private lateinit var store: Store<KeyManagerMachine.State, KeyManagerMachine.Event, KeyManagerMachine.Effect>
    /**
     * Re-read on every access; without an injected engine it needs the fragment to be attached,
     * since it goes through requireContext.
     */
    private val chatEngine: ChatEngine
        get() = injectedEngine ?: requireContext().harpApplication.engine

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        root = FrameLayout(context).apply {
            id = R.id.settings_import_key_root
            background = ColorDrawable(ContextCompat.getColor(context, Tokens.Color.bgGrouped.res))
        }
        scrollView = ScrollView(context).apply { isFillViewport = true }
        content = LinearLayout(context).apply {
            id = R.id.settings_import_key_content
            orientation = LinearLayout.VERTICAL
            // The 88dp top padding keeps the first section clear of the title bar, which sits 20dp
            // down, and of the 80dp blur band drawn over the top edge.
            setPadding(dp(16f), dp(88f), dp(16f), dp(32f))
        }
        scrollView.addView(content, FrameLayout.LayoutParams(-1, -2))
        root.addView(scrollView, FrameLayout.LayoutParams(-1, -1))
        // An 80dp blur band pinned to the top (gravity 48 is Gravity.TOP) and bound to the scroll
        // view, so content blurs as it scrolls under the title.
        root.addView(
            ProgressiveBlurView(context, BlurEdge.Top).apply { bind(scrollView) },
            FrameLayout.LayoutParams(-1, dp(80f), 48),
        )
        root.addView(
            SheetTitleBarView(context).apply {
                id = R.id.settings_import_key_title
                setTitle(L10n.keysTitle(context))
                onClose = { requestClose() }
                layoutParams = FrameLayout.LayoutParams(-1, -2, 48).apply { topMargin = dp(20f) }
            },
        )
        // Pads the root by the system bar insets so the scroll view and the top overlays stay
        // between the bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, bars.top, 0, bars.bottom)
            insets
        }
        return root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        store =
            Store(
                initial = KeyManagerMachine.initialState,
                machine = KeyManagerMachine,
                runner = ::run,
            )
        token = store.observe(::render)
        // Seeds the machine with the engine's current saved keys and active key id, so the first
        // real list comes from this event.
        store.send(KeyManagerMachine.Event.Start(keyRows(chatEngine.savedKeys), chatEngine.activeKeyID))
    }

    override fun onDestroyView() {
        // Stops store updates from reaching render after the views it fills are gone.
        token?.cancel()
        token = null
        super.onDestroyView()
    }

    /**
     * Rebuilds every section from scratch on each state, so the view always matches the state and
     * keeps no per-row state between renders.
     */
    internal fun render(state: KeyManagerMachine.State) {
        val keys = state.keys
        val activeID = state.activeID
        // While a key is being added, every row's onClick is null, which blocks overlapping
        // requests.
        val adding = state is KeyManagerMachine.State.Adding
        content.removeAllViews()
        val keySection =
            GroupedSectionModel(
                title = L10n.keysSaved(requireContext()),
                rows = keys.map { saved ->
                    GroupedRowModel(
                        title = saved.masked,
                        iconRes = Icon.SettingsApiKey.drawable,
                        accessory = if (saved.id == activeID) {
                            GroupedRowModel.Accessory.Checkmark
                        } else {
                            GroupedRowModel.Accessory.None
                        },
                        onClick = if (saved.id == activeID || adding) null else { -> showOptions(saved) },
                    )
                },
            )
        val addSection =
            GroupedSectionModel(
                title = null,
                footer = L10n.keysFooter(requireContext()),
                rows =
                    listOf(
                        GroupedRowModel(
                            title = L10n.keysAdd(requireContext()),
                            iconRes = Icon.Plus.drawable,
                            accessory = GroupedRowModel.Accessory.Chevron,
                            onClick = if (adding) null else { -> showAddDialog() },
                        ),
                    ),
            )
        val dangerSection =
            GroupedSectionModel(
                title = null,
                rows =
                    listOf(
                        GroupedRowModel(
                            title = L10n.settingsRemoveKey(requireContext()),
                            iconRes = Icon.SettingsRemoveKey.drawable,
                            destructive = true,
                            onClick = if (adding) null else { -> onRemoveCurrentKey?.invoke() },
                        ),
                    ),
            )
        val sections = listOf(keySection, addSection, dangerSection)
        // Adds 32dp below each section but the last; with three sections, indices 0 and 1 get the
        // margin and index 2 does not.
        sections.forEachIndexed { index, section ->
            content.addView(
                GroupedSectionView(requireContext()).apply { bind(section) },
                LinearLayout.LayoutParams(-1, -2).apply { if (index < sections.lastIndex) bottomMargin = dp(32f) },
            )
        }

        // Both the OK button and cancelling the dialog send DismissError, so the machine always
        // gets a way out of Failed.
        if (state is KeyManagerMachine.State.Failed) {
            HarpAlertDialog(
                context = requireContext(),
                title = null,
                message = state.message,
                positive = L10n.commonOk(requireContext()),
                onPositive = { store.send(KeyManagerMachine.Event.DismissError) },
            ).apply {
                setOnCancelListener { store.send(KeyManagerMachine.Event.DismissError) }
                show()
            }
        }
    }

    /**
     * Runs one effect from the machine and reports its outcome through send, which feeds the next
     * event back into the store.
     */
    private fun run(
        effect: KeyManagerMachine.Effect,
        send: (KeyManagerMachine.Event) -> Unit,
    ) {
        when (effect) {
            is KeyManagerMachine.Effect.AddKey ->
                lifecycleScope.launch {
                    try {
                        chatEngine.addKey(effect.key)
                        Haptics.success(requireView())
                        // Reloads the rows and active id from the engine after the add, rather
                        // than working them out locally.
                        send(KeyManagerMachine.Event.AddSucceeded(keyRows(chatEngine.savedKeys), chatEngine.activeKeyID))
                    } catch (_: ProviderError) {
                        // All four failure types show the same rejected message and drop the
                        // exception's own text.
                        send(KeyManagerMachine.Event.Failed(L10n.onboardingErrorRejected(requireContext())))
                    } catch (_: IllegalArgumentException) {
                        // A key with a character no request header can carry.
                        send(KeyManagerMachine.Event.Failed(L10n.onboardingErrorRejected(requireContext())))
                    } catch (_: IOException) {
                        send(KeyManagerMachine.Event.Failed(L10n.onboardingErrorRejected(requireContext())))
                    } catch (_: GeneralSecurityException) {
                        send(KeyManagerMachine.Event.Failed(L10n.onboardingErrorRejected(requireContext())))
                    }
                }
            is KeyManagerMachine.Effect.ActivateKey ->
                try {
                    chatEngine.activateKey(effect.id)
                    Haptics.success(requireView())
                    send(KeyManagerMachine.Event.Activated(keyRows(chatEngine.savedKeys), chatEngine.activeKeyID))
                } catch (e: IOException) {
                    send(KeyManagerMachine.Event.Failed(e.errorMessage()))
                } catch (e: GeneralSecurityException) {
                    send(KeyManagerMachine.Event.Failed(e.errorMessage()))
                }
            is KeyManagerMachine.Effect.DeleteKey ->
                try {
                    chatEngine.deleteSavedKey(effect.id)
                    // Deletion has no result event of its own; it re-sends Start with the
                    // refreshed list, which resets the machine's view of the keys.
                    send(KeyManagerMachine.Event.Start(keyRows(chatEngine.savedKeys), chatEngine.activeKeyID))
                } catch (e: IOException) {
                    send(KeyManagerMachine.Event.Failed(e.errorMessage()))
                } catch (e: GeneralSecurityException) {
                    send(KeyManagerMachine.Event.Failed(e.errorMessage()))
                }
            KeyManagerMachine.Effect.NotifyChanged -> {
                // A set onChange fully replaces the default refresh; the return leaves run without
                // touching any other fragment.
                onChange?.let { it(); return }
                // Otherwise refreshes each SettingsFragment and ChatFragment held by the same
                // fragment manager.
                parentFragmentManager.fragments
                    .filterIsInstance<SettingsFragment>()
                    .forEach { it.refreshAfterKeysChanged() }
                // The chat lists the built-in models only while a key is stored.
                parentFragmentManager.fragments.filterIsInstance<ChatFragment>().forEach { it.refreshAfterProvidersChanged() }
            }
        }
    }

    /**
     * Offers Use and Delete for a key that is not active. Use sends its request at once, while
     * Delete asks for confirmation first.
     */
    private fun showOptions(saved: KeyManagerMachine.KeyRow) {
        val context = requireContext()
        HarpMenuPopup(
            context = context,
            title = saved.masked,
            items =
                listOf(
                    HarpMenuPopup.Item(L10n.keysUse(context), onSelect = { store.send(KeyManagerMachine.Event.ActivateRequested(saved.id)) }),
                    HarpMenuPopup.Item(L10n.keysDelete(context), destructive = true, onSelect = { confirmDelete(saved) }),
                ),
            showCancel = true,
        ).show(requireView())
    }

    private fun confirmDelete(saved: KeyManagerMachine.KeyRow) {
        val context = requireContext()
        HarpAlertDialog(
            context = context,
            title = null,
            message = L10n.keysDeleteConfirm(context),
            positive = L10n.commonDelete(context),
            negative = L10n.commonCancel(context),
            destructive = true,
            onPositive = { store.send(KeyManagerMachine.Event.DeleteRequested(saved.id)) },
        ).show()
    }

    private fun showAddDialog() {
        val context = requireContext()
        HarpPromptDialog(
            context = context,
            title = L10n.keysAdd(context),
            placeholder = L10n.onboardingKeyPlaceholder(context),
            positive = L10n.commonOk(context),
            negative = L10n.commonCancel(context),
            onPositive = { store.send(KeyManagerMachine.Event.AddRequested(it)) },
        ).show()
    }

    /**
     * Falls back to the class's simple name when the exception has no message, so an IOException
     * with a null message shows as "IOException".
     */
    private fun Exception.errorMessage(): String = message ?: javaClass.simpleName

    private fun requestClose() {
        // A host-supplied onClose takes over; only without one does the fragment remove itself
        // from its parent manager.
        onClose?.let {
            it()
            return
        }
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 2.625, 20dp gives 52.5 +
     * 0.5 = 53.0, which becomes 53 px.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Copies only id and masked into each row, so the machine and the screen never hold more of a
     * key than its masked text.
     */
    private fun keyRows(keys: List<SavedKey>): List<KeyManagerMachine.KeyRow> = keys.map { saved ->
        KeyManagerMachine.KeyRow(id = saved.id, masked = saved.masked)
    }
}
