/*
 * Tracks whether chat list scrolling is driven by the user and exposes this as isUserScrolling on
 * the current state. Every event in every state yields a Move, never Ignore or Invalid, and no
 * effects are emitted. DragStarted always enters Touching and Settled always returns to Idle.
 * Settling moves only Touching into Coasting.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure scroll gesture semantics for chat list interaction.
 *
 * Exposes whether the machine is currently in a user scroll interaction.
 */
object ScrollGestureMachine : StateMachine<ScrollGestureMachine.State, ScrollGestureMachine.Event, Unit> {
    sealed interface State {
        val isUserScrolling: Boolean

        data object Idle : State {
            override val isUserScrolling: Boolean = false
        }

        data object Touching : State {
            override val isUserScrolling: Boolean = true
        }

        /**
         * Coasting still counts as user scrolling, so momentum after a drag belongs to the user's
         * interaction until Settled arrives.
         */
        data object Coasting : State {
            override val isUserScrolling: Boolean = true
        }
    }

    sealed interface Event {
        data object DragStarted : Event
        data object Settling : Event
        data object Settled : Event
    }

    override fun transition(state: State, event: Event): Transition<State, Unit> {
        return when (state) {
            State.Idle -> when (event) {
                Event.DragStarted -> Transition.Move(State.Touching)
                // Settling while Idle stays Idle, so a fling that no drag began is never reported
                // as user scrolling.
                Event.Settling -> Transition.Move(State.Idle)
                Event.Settled -> Transition.Move(State.Idle)
            }

            State.Touching -> when (event) {
                Event.DragStarted -> Transition.Move(State.Touching)
                Event.Settling -> Transition.Move(State.Coasting)
                Event.Settled -> Transition.Move(State.Idle)
            }

            State.Coasting -> when (event) {
                // A new drag during coasting goes back to Touching, and a later Settling re-enters
                // Coasting.
                Event.DragStarted -> Transition.Move(State.Touching)
                Event.Settling -> Transition.Move(State.Coasting)
                Event.Settled -> Transition.Move(State.Idle)
            }
        }
    }
}
