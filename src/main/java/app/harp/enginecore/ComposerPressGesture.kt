package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition
import kotlin.math.hypot

/**
 * Pure model of the composer's long-press-to-talk gesture.
 *
 * Invariants:
 * - `Idle` only reacts to `Down`, which starts the long-press timer.
 * - A hold can only be reached from `Pressing` through the timer's `Timeout`.
 * - Leaving `Pressing` before the timeout, through a move beyond the cancel distance, `Up` or
 *   `Cancel`, cancels the timer.
 */
class ComposerPressGesture(
    private val cancelDistance: Float,
) : StateMachine<ComposerPressGesture.State, ComposerPressGesture.Event, ComposerPressGesture.Effect> {
    sealed interface State {
        /** No pointer is down and no timer is live. */
        data object Idle : State

        /** A touch is down and the long-press timer is live. */
        data class Pressing(
            val originX: Float,
            val originY: Float,
            val lastX: Float = originX,
            val lastY: Float = originY,
        ) : State

        /** The long press has fired and the hold is active. */
        data class Holding(val originX: Float, val originY: Float) : State
    }

    sealed interface Event {
        data class Down(
            val x: Float,
            val y: Float,
            val delayMs: Long,
        ) : Event
        data class Moved(val x: Float, val y: Float) : Event
        data object Timeout : Event
        data object Up : Event
        data object Cancel : Event
    }

    /**
     * Phases of a hold: [Began] when the timeout turns a press into a hold, [Dragged] on every
     * move while holding, and [Ended] or [Interrupted] when the hold finishes.
     */
    sealed interface HoldPhase {
        data object Began : HoldPhase
        data class Dragged(val inCancelZone: Boolean) : HoldPhase
        data object Ended : HoldPhase
        data object Interrupted : HoldPhase
    }

    sealed interface Effect {
        data class StartTimer(val delayMs: Long) : Effect
        data object CancelTimer : Effect
        data class Emit(val phase: HoldPhase) : Effect
    }

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> = when (state) {
        is State.Idle ->
            when (event) {
                is Event.Down ->
                    Transition.Move(
                        State.Pressing(event.x, event.y),
                        listOf(Effect.StartTimer(event.delayMs)),
                    )
                // A Timeout that arrives after the timer was cancelled lands here and does
                // nothing.
                Event.Timeout,
                is Event.Moved,
                Event.Up,
                Event.Cancel,
                -> Transition.Ignore
            }
        is State.Pressing ->
            when (event) {
                is Event.Moved ->
                    if (state.distance(event) > cancelDistance) {
                        // Distance is measured from where the press began, not from the last move,
                        // and must strictly exceed cancelDistance. With cancelDistance 50, a move
                        // of (30, 40) is exactly 50 and keeps pressing.
                        Transition.Move(State.Idle, listOf(Effect.CancelTimer))
                    } else {
                        Transition.Move(state.copy(lastX = event.x, lastY = event.y))
                    }
                // The hold's origin is the last in-range position, not the Down point, so later
                // drag checks measure from there.
                Event.Timeout -> Transition.Move(
                    State.Holding(state.lastX, state.lastY),
                    listOf(Effect.Emit(HoldPhase.Began)),
                )
                // A press that ends before the timeout emits no hold phase; it only stops the
                // timer.
                Event.Up, Event.Cancel -> Transition.Move(State.Idle, listOf(Effect.CancelTimer))
                is Event.Down -> Transition.Ignore
            }
        is State.Holding ->
            when (event) {
                is Event.Moved -> {
                    // Only upward travel counts. With originY 500 and cancelDistance 40, y 450
                    // gives -50 < -40, so it is in the cancel zone. Sideways moves never are. The
                    // state is kept, so the origin stays fixed.
                    val dragged = event.y - state.originY < -cancelDistance
                    Transition.Move(state, listOf(Effect.Emit(HoldPhase.Dragged(dragged))))
                }
                // No CancelTimer here, since the timer already fired to reach Holding.
                Event.Up -> Transition.Move(State.Idle, listOf(Effect.Emit(HoldPhase.Ended)))
                Event.Cancel ->
                    Transition.Move(State.Idle, listOf(Effect.Emit(HoldPhase.Interrupted)))
                Event.Timeout, is Event.Down -> Transition.Ignore
            }
    }

    private fun State.Pressing.distance(event: Event.Moved): Float =
        hypot((event.x - originX).toDouble(), (event.y - originY).toDouble()).toFloat()
}
