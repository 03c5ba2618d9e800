package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * The drawer pull as a pure state machine. A 0…1 `progress` drives the pane;
 * on release it settles open or closed by progress and velocity (above 0.5
 * opens; a fling faster than 300 in either direction overrides). A regular
 * width class pins the drawer.
 */
object DrawerMachine : StateMachine<DrawerMachine.State, DrawerMachine.Event, DrawerMachine.Effect> {

    enum class Origin { CLOSED, OPEN }

    sealed interface State {
        /**
         * Settled states report fixed values. Dragging always holds a value already clamped into
         * 0…1.
         */
        val progress: Double

        data object Closed : State {
            override val progress: Double get() = 0.0
        }
        data object Open : State {
            override val progress: Double get() = 1.0
        }
        data class Dragging(override val progress: Double, val from: Origin) : State
        /** Regular width class: the drawer is pinned open. */
        data object Pinned : State {
            override val progress: Double get() = 1.0
        }
    }

    sealed interface Event {
        data object Toggle : Event
        data object Close : Event
        data class DragChanged(val progress: Double) : Event
        data class DragEnded(val progress: Double, val velocity: Double) : Event
        /** Width class changed. */
        data class WidthClassChanged(val regular: Boolean) : Event
    }

    sealed interface Effect {
        data object DismissKeyboard : Effect // leads every opening
        data class Animate(val toOpen: Boolean) : Effect
    }

    /**
     * Cases are checked top to bottom. The pinned width-leave case must come before the general
     * width case, and width changes must come before the Pinned catch-all, or a pinned drawer
     * could never unpin.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        // Leaving the regular width while pinned falls back to a closed drawer.
        state == State.Pinned && event is Event.WidthClassChanged && !event.regular ->
            Transition.Move(
                State.Closed,
                listOf(Effect.Animate(toOpen = false)),
            )

        // Width-class changes are honored from every state, including mid-drag.
        event is Event.WidthClassChanged ->
            if (event.regular) Transition.Move(State.Pinned) else Transition.Ignore // open drawer survives the change

        state == State.Pinned -> Transition.Ignore

        // Opening always leads with the keyboard going away.
        state == State.Closed && event == Event.Toggle ->
            Transition.Move(
                State.Open,
                listOf(Effect.DismissKeyboard, Effect.Animate(toOpen = true)),
            )
        state == State.Open && (event == Event.Toggle || event == Event.Close) ->
            Transition.Move(State.Closed, listOf(Effect.Animate(toOpen = false)))
        state == State.Closed && event == Event.Close -> Transition.Ignore

        // Drag: progress is clamped to 0…1.
        state == State.Closed && event is Event.DragChanged ->
            Transition.Move(
                State.Dragging(clamp(event.progress), Origin.CLOSED),
                listOf(Effect.DismissKeyboard),
            )
        // Only a drag that starts from closed dismisses the keyboard. A drag from open does not.
        state == State.Open && event is Event.DragChanged ->
            Transition.Move(State.Dragging(clamp(event.progress), Origin.OPEN))
        state is State.Dragging && event is Event.DragChanged ->
            Transition.Move(State.Dragging(clamp(event.progress), state.from))
        state is State.Dragging && event is Event.DragEnded -> {
            // Both limits are strict. A velocity of exactly 300 falls back to progress, and a
            // progress of exactly 0.5 closes. For example, progress 0.2 with velocity 400 opens,
            // and progress 0.9 with velocity -350 closes.
            val open = when {
                event.velocity > 300 -> true
                event.velocity < -300 -> false
                else -> event.progress > 0.5
            }
            Transition.Move(
                if (open) State.Open else State.Closed,
                listOf(Effect.Animate(toOpen = open)),
            )
        }
        // A second tap mid-drag changes nothing.
        state is State.Dragging && (event == Event.Toggle || event == Event.Close) ->
            Transition.Ignore

        else -> Transition.Ignore
    }

    /**
     * For example, -0.3 becomes 0.0 and 1.4 becomes 1.0.
     */
    internal fun clamp(progress: Double): Double = minOf(1.0, maxOf(0.0, progress))
}
