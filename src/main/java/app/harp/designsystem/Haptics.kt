package app.harp.designsystem

import android.os.Build
import android.view.View
import app.harp.statekit.StateKitDiagnostics
import app.harp.statekit.Transition

/**
 * Haptics for the Android shell, with an enablement flag that gates every
 * pulse. Driven by the `HapticsMachine` state machine.
 *
 * Each call maps to the SDK primitive this device supports ([constant]).
 *
 * The enabled flag lives in this process-wide object ([HapticsState]).
 */
object Haptics {
    /**
     * Starts enabled, so pulses play until something disables them.
     */
    private var state: HapticsState = HapticsState.Enabled

    /**
     * Whether pulses are emitted.
     */
    var enabled: Boolean
        get() = state is HapticsState.Enabled
        set(value) = dispatch(if (value) HapticsEvent.Enable else HapticsEvent.Disable, view = null)

    /** Pulse a light impact. No-op while disabled. */
    fun light(view: View) = play(view, HapticKind.Light)

    /** Pulse a medium impact. No-op while disabled. */
    fun medium(view: View) = play(view, HapticKind.Medium)

    /** Pulse a success notification. No-op while disabled. */
    fun success(view: View) = play(view, HapticKind.Success)

    /** Pulse an error notification. No-op while disabled. */
    fun error(view: View) = play(view, HapticKind.Error)

    /** Pulse a selection change. No-op while disabled. */
    fun selection(view: View) = play(view, HapticKind.Selection)

    private fun play(view: View, kind: HapticKind) = dispatch(HapticsEvent.Play(kind), view)

    /**
     * Routes [event] through [HapticsMachine], performs the requested
     * effects on [view], and reports invalid transitions.
     */
    private fun dispatch(event: HapticsEvent, view: View?) {
        when (val next = HapticsMachine.transition(state, event)) {
            is Transition.Move -> {
                // State is committed before effects run.
                state = next.state
                // The view is null only for Enable and Disable. Those transitions must request no
                // Perform effect, or the !! throws.
                next.effects.forEach { effect ->
                    when (effect) {
                        is HapticsEffect.Perform -> perform(view!!, effect.kind)
                    }
                }
            }
            // Ignore keeps the current state and performs nothing.
            Transition.Ignore -> {}
            is Transition.Invalid -> StateKitDiagnostics.onInvalid(next.reason)
        }
    }

    private fun perform(view: View, kind: HapticKind) {
        // The id is resolved against the running device's SDK on every pulse.
        view.performHapticFeedback(hapticFeedback(kind, Build.VERSION.SDK_INT).constant())
    }
}
