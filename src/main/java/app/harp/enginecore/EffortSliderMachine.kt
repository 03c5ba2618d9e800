package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * The effort-slider interaction: a pill with one notch per effort bucket.
 * Opening it places an indicator on the current effort; dragging slides it,
 * clamped to the notch range, and every move to another notch ticks and
 * commits that notch. Tapping a notch does the same without a drag. An idle
 * timeout or a dismiss hides the slider.
 *
 * Pure modelling: the machine only knows notch indices, never what an effort
 * bucket means.
 *
 * Properties:
 * - drag → index follows the finger, clamped to the notch range
 * - moving to another notch ticks once and commits that notch
 * - tap moves the indicator to the notch (drives a value without dragging)
 * - idle timeout hides it, but an in-flight drag wins over the timer
 */
object EffortSliderMachine : StateMachine<EffortSliderMachine.State, EffortSliderMachine.Event, EffortSliderMachine.Effect> {

    sealed interface State {
        data object Hidden : State
        data class Shown(val index: Int, val count: Int, val dragging: Boolean) : State
    }

    sealed interface Event {
        /** Open on bucket [index] of [count] notches. */
        data class Open(val index: Int, val count: Int) : Event
        /** Finger moved: will land on notch [to] (clamped). */
        data class Drag(val to: Int) : Event
        /** Finger lifted — ends the drag and restarts the idle countdown. */
        data object DragEnded : Event
        /** Tapped notch [index] — a drag-free value change. */
        data class Tap(val index: Int) : Event
        /** Idle timer fired (only acted on when nothing is dragging). */
        data object IdleTimeout : Event
        /** Explicit dismiss. */
        data object Dismiss : Event
    }

    sealed interface Effect {
        /** The indicator moved to another notch. */
        data object Tick : Effect
        /** Persist the committed bucket. */
        data class Commit(val index: Int) : Effect
        /** (Re)start the idle countdown. */
        data object ScheduleIdle : Effect
        /** Stop the idle countdown. */
        data object CancelIdle : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {

        is State.Hidden -> when (event) {
            is Event.Open -> {
                // Besides validating the input, this guarantees every Shown state has count >= 1
                // and a valid index.
                if (event.count <= 0 || event.index !in 0 until event.count) {
                    Transition.Invalid("open with index ${event.index} out of 0..<${event.count}")
                } else {
                    Transition.Move(
                        State.Shown(event.index, event.count, dragging = false),
                        listOf<Effect>(Effect.ScheduleIdle),
                    )
                }
            }
            // A timer or dismiss that races a close is not an error.
            is Event.IdleTimeout, is Event.Dismiss -> Transition.Ignore
            // Gestures need a shown slider.
            is Event.Drag, is Event.DragEnded, is Event.Tap ->
                Transition.Invalid("$event while hidden")
        }

        is State.Shown -> when (event) {
            is Event.Open -> Transition.Ignore
            is Event.Drag -> {
                // Open rejects count <= 0, so the upper bound here is at least 0 and coerceIn
                // never gets an empty range. With 5 notches, Drag(9) lands on 4 and Drag(-2) lands
                // on 0.
                val to = event.to.coerceIn(0, state.count - 1)
                buildList<Effect> {
                    // The idle countdown is cancelled on every drag move, even one that stays on
                    // the same notch. Only DragEnded or Tap restarts it.
                    add(Effect.CancelIdle)
                    // A move within the current notch adds no Tick or Commit, so a jittery finger
                    // does not flood persistence. A changed notch always yields Tick before
                    // Commit.
                    if (to != state.index) add(Effect.Tick)
                    if (to != state.index) add(Effect.Commit(to))
                }.let { Transition.Move(State.Shown(to, state.count, dragging = true), it) }
            }
            is Event.DragEnded -> Transition.Move(
                State.Shown(state.index, state.count, dragging = false),
                listOf<Effect>(Effect.ScheduleIdle),
            )
            is Event.Tap -> {
                // Unlike Drag, an out-of-range tap is rejected rather than clamped.
                if (event.index !in 0 until state.count) {
                    Transition.Invalid("tap ${event.index} out of 0..<${state.count}")
                } else {
                    buildList<Effect> {
                        if (event.index != state.index) add(Effect.Tick)
                        if (event.index != state.index) add(Effect.Commit(event.index))
                    }.let {
                        // A tap clears dragging and always restarts the idle countdown, even when
                        // it hits the current notch and no Commit is emitted.
                        Transition.Move(
                            State.Shown(event.index, state.count, dragging = false),
                            it + Effect.ScheduleIdle,
                        )
                    }
                }
            }
            is Event.IdleTimeout -> {
                // A drag in progress keeps the slider shown.
                if (state.dragging) Transition.Ignore
                else Transition.Move(State.Hidden)
            }
            is Event.Dismiss -> Transition.Move(
                State.Hidden,
                listOf<Effect>(Effect.CancelIdle),
            )
        }
    }
}
