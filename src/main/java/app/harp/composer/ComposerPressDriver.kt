package app.harp.composer

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent

import app.harp.enginecore.ComposerPressGesture
import app.harp.statekit.Store

/**
 * Drives [ComposerPressGesture] from real touches.
 *
 * It translates `MotionEvent`s into gesture events, realises `StartTimer` with a handler
 * and `CancelTimer` by clearing it, and renders gesture effects into [ComposerUiEvent]s. The
 * driver never touches a widget; whoever shows the hold listens to those events.
 *
 * Touches are consumed only while a hold is already recognized, unless [consume] is set.
 */
internal class ComposerPressDriver(
    private val delayMs: Long,
    private val cancelDistancePx: Float,
    private val consume: Boolean,
    private val shouldBegin: () -> Boolean,
    private val emit: (ComposerUiEvent.HoldPhase) -> Unit,
    private val takeOver: () -> Unit = {},
) {
    // Main looper, so the Timeout send runs on the main thread, the same thread that delivers
    // touches.
    private val handler = Handler(Looper.getMainLooper())
    private val store = Store(
        initial = ComposerPressGesture.State.Idle,
        machine = ComposerPressGesture(cancelDistancePx),
        runner = { effect, send ->
            when (effect) {
                is ComposerPressGesture.Effect.StartTimer ->
                    handler.postDelayed({ send(ComposerPressGesture.Event.Timeout) }, effect.delayMs)
                // This handler is private to the driver, so clearing all its messages drops only
                // this driver's pending Timeout.
                ComposerPressGesture.Effect.CancelTimer -> handler.removeCallbacksAndMessages(null)
                is ComposerPressGesture.Effect.Emit -> {
                    // Take over before the Began phase is emitted.
                    if (effect.phase == ComposerPressGesture.HoldPhase.Began) takeOver()
                    // The UI phase always goes out after takeOver, so listeners see Began once the
                    // takeover has run.
                    emit(effect.phase.toUi())
                }
            }
        },
    )

    /** Feeds one touch through the gesture. */
    fun onTouch(event: MotionEvent): Boolean {
        // Read before this event is sent, so the return reflects the state the touch arrived in.
        // The Up that ends a hold is still consumed.
        val taken = isHolding
        when (event.actionMasked) {
            // When shouldBegin declines, no Down is sent and the gesture never starts its timer.
            MotionEvent.ACTION_DOWN -> if (shouldBegin()) {
                // Raw screen coordinates, matching Moved, so distances stay correct even if this
                // view moves during the hold.
                store.send(ComposerPressGesture.Event.Down(event.rawX, event.rawY, delayMs))
            }
            MotionEvent.ACTION_MOVE -> store.send(ComposerPressGesture.Event.Moved(event.rawX, event.rawY))
            MotionEvent.ACTION_UP -> store.send(ComposerPressGesture.Event.Up)
            MotionEvent.ACTION_CANCEL -> store.send(ComposerPressGesture.Event.Cancel)
        }
        // Consume only if a hold was already going when this touch arrived, never on the Down.
        return if (consume) true else taken
    }

    private val isHolding: Boolean get() = store.state is ComposerPressGesture.State.Holding

    /** Drops an in-progress hold. */
    fun cancel() = store.send(ComposerPressGesture.Event.Cancel)

    // `when` on the sealed class forces a branch for any case added later - the compiler keeps
    // this mapping total.
    private fun ComposerPressGesture.HoldPhase.toUi(): ComposerUiEvent.HoldPhase = when (this) {
        ComposerPressGesture.HoldPhase.Began -> ComposerUiEvent.HoldPhase.Began
        is ComposerPressGesture.HoldPhase.Dragged -> ComposerUiEvent.HoldPhase.Dragged(inCancelZone)
        ComposerPressGesture.HoldPhase.Ended -> ComposerUiEvent.HoldPhase.Ended
        ComposerPressGesture.HoldPhase.Interrupted -> ComposerUiEvent.HoldPhase.Interrupted
    }
}
