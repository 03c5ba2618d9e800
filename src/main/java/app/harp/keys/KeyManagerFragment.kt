package app.harp.keys

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import app.harp.harpApplication
import app.harp.designsystem.Haptics
import app.harp.engine.ChatEngine
import app.harp.engine.SavedKey
import app.harp.enginecore.KeyManagerMachine
import app.harp.enginecore.KeyManagerMachine.Effect
import app.harp.enginecore.KeyManagerMachine.Event
import app.harp.enginecore.KeyManagerMachine.State
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * The key manager. It lists the saved keys with their masked value and a
 * per-row options menu; an Add button opens a dialog that captures a new key.
 *
 * ## Architecture
 *
 * This fragment owns exactly two things:
 *
 *   1. **View creation + observation** — it constructs the `KeyManagerView`,
 *      creates a `Store` for `KeyManagerMachine`, subscribes its
 *      `observe { render(it) }`, and cancels the `ObservationToken` via
 *      `onDestroyView`.
 *
 *   2. **The runner** — performs each `Effect` the machine emits by driving the
 *      `ChatEngine` (activate, delete, validate) and feeding back the matching
 *      `Event`s. This is the one place that reaches into the engine.
 *
 * The machine itself owns the keys list, the activation and the dialog phase.
 *
 * `ChatEngine` is read from the application unless one was injected.
 */
class KeyManagerFragment : Fragment() {

    /**
     * A host may inject the engine before mounting. When null, the engine is
     * read from the application.
     */
    var engine: ChatEngine? = null

    /** Called after a change to the saved keys or the active key. */
    var onChange: (() -> Unit)? = null

    /** Called when the user closes the manager. */
    var onClose: (() -> Unit)? = null

    internal var managerView: KeyManagerView? = null
    private var store: Store<State, Event, Effect>? = null
    private var token: ObservationToken? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val ctx = requireContext()
        val view = KeyManagerView(ctx)
        managerView = view
        view.onClose = { onClose?.invoke() }
        // The store exists only between onViewCreated and onDestroyView, so the safe calls drop
        // any view events sent outside that window.
        view.onOpenOptions = { id -> store?.send(Event.OpenOptions(id)) }
        view.onUseKey = { id -> store?.send(Event.UseKey(id)) }
        view.onDeleteKey = { id -> store?.send(Event.AskDelete(id)) }
        view.onConfirmDelete = { id -> store?.send(Event.ConfirmDelete(id)) }
        view.onAdd = { store?.send(Event.OpenAdd) }
        view.onDismissDialog = { store?.send(Event.DismissDialog) }
        view.onSubmitAdd = { raw -> store?.send(Event.SubmitAdd(raw)) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The engine is resolved once and captured by runEffect, so assigning engine later does
        // not affect this store.
        val engine = chatEngine()
        val initial = KeyManagerMachine.initialState(
            keys = engine.savedKeys.map { keyRow(it) },
            activeKeyID = engine.activeKeyID,
        )
        val s = Store(
            initial = initial,
            machine = KeyManagerMachine,
            runner = { effect, send -> run(engine, effect, send) },
        )
        store = s
        token = s.observe { render -> managerView?.render(render) }
    }

    override fun onDestroyView() {
        // Cancel observation first so no render reaches the view while it is torn down.
        token?.cancel()
        token = null
        store = null
        // Dismiss any open dialog so it does not outlive the view.
        managerView?.dismissDialog()
        managerView = null
        super.onDestroyView()
    }

    /** Perform one effect: drive the engine and feed back the result event. */
    private fun run(engine: ChatEngine, effect: Effect, send: (Event) -> Unit) {
        when (effect) {
            is Effect.ValidateKey -> engine.env.scope.launch {
                // addKey suspends, so it runs on the engine's scope. On success fire the
                // haptic here and report the saved key back to the store.
                try {
                    val saved = engine.addKey(effect.key)
                    // The view may already be gone when addKey finishes; the haptic is then
                    // skipped, but the result is still sent.
                    managerView?.let { Haptics.success(it) }
                    send(Event.AddSucceeded(keyRow(saved)))
                } catch (c: CancellationException) {
                    // Rethrow cancellation so the coroutine actually stops; the generic catch
                    // below would otherwise swallow it and report AddFailed for a cancelled add.
                    throw c
                } catch (_: Exception) {
                    send(Event.AddFailed)
                }
            }
            is Effect.ActivateKey -> {
                try {
                    engine.activateKey(effect.keyID)
                    reload(engine, send)
                } catch (ex: Exception) {
                    // Falls back to the exception's class name when it has no message, so the
                    // event always carries some text.
                    send(Event.ActivateFailed(ex.message ?: ex.javaClass.simpleName))
                    // Returning here skips the haptic and onChange, so the host only hears about a
                    // change that went through. A failure in reload after activateKey succeeds is
                    // also reported as ActivateFailed.
                    return
                }
                // Success — the active key changed. Fire the haptic here, not in the
                // View's render, and notify the host.
                managerView?.let { Haptics.success(it) }
                onChange?.invoke()
            }
            is Effect.DeleteKey -> {
                try {
                    engine.deleteSavedKey(effect.keyID)
                    reload(engine, send)
                } catch (ex: Exception) {
                    send(Event.DeleteFailed(ex.message ?: ex.javaClass.simpleName))
                }
            }
            Effect.NotifyChanged -> onChange?.invoke()
        }
    }

    /** Re-read the engine's keys + active id, then feed them back. */
    private fun reload(engine: ChatEngine, send: (Event) -> Unit) {
        val keys = engine.savedKeys.map { keyRow(it) }
        send(Event.Reloaded(keys, engine.activeKeyID))
    }

    internal fun keyRow(saved: SavedKey): KeyManagerMachine.KeyRow =
        KeyManagerMachine.KeyRow(saved.id, saved.masked)

    /**
     * An injected engine takes precedence over the application's.
     */
    private fun chatEngine(): ChatEngine =
        engine ?: requireContext().harpApplication.engine
}
