/*
 * Decides, as a pure function with no stored state, whether a keep-alive should run while the view
 * is hidden. Callers pass in the current State and an Event, then apply the returned state and
 * Effects themselves. StartKeepAlive is emitted only on a move into KEEP_ALIVE from another state.
 * StopKeepAlive is emitted freely, including where nothing was started.
 */
package app.harp.chat

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure keep-alive decision:
 *  - hiding from FOREGROUND while generating → KEEP_ALIVE with StartKeepAlive, otherwise BACKGROUND_IDLE
 *  - BecameHidden outside FOREGROUND is invalid
 *  - returning to foreground (BecameVisible) → FOREGROUND with StopKeepAlive
 *  - phase change (generating <-> idle) re-evaluates KeepAlive
 */
object BackgroundGraceMachine : StateMachine<BackgroundGraceMachine.State, BackgroundGraceMachine.Event, BackgroundGraceMachine.Effect> {
    /**
     * There are three states, and only KEEP_ALIVE has a keep-alive running after its Start effect.
     */
    sealed interface State { data object FOREGROUND : State; data object BACKGROUND_IDLE : State; data object KEEP_ALIVE : State }
    sealed interface Event {
        data class BecameHidden(val generating: Boolean) : Event
        data object BecameVisible : Event
        data class PhaseChanged(val generating: Boolean) : Event
        data object ViewDestroyed : Event
    }
    /**
     * Effects are the only side outputs, and each Transition.Move carries zero or more of them.
     */
    sealed interface Effect { data object StartKeepAlive : Effect; data object StopKeepAlive : Effect }
    /**
     * The outer when over state and the inner when over event are exhaustive over sealed types, so
     * adding a State or Event forces every branch to handle it.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {
        State.FOREGROUND -> when (event) {
            is Event.BecameHidden -> if (event.generating) Transition.Move(State.KEEP_ALIVE, listOf(Effect.StartKeepAlive)) else Transition.Move(State.BACKGROUND_IDLE)
            // Stop is sent even though FOREGROUND never starts keep-alive, so the effect handler
            // receives repeated stops.
            Event.BecameVisible -> Transition.Move(State.FOREGROUND, listOf(Effect.StopKeepAlive))
            is Event.PhaseChanged -> Transition.Move(State.FOREGROUND, if (event.generating) emptyList() else listOf(Effect.StopKeepAlive))
            Event.ViewDestroyed -> Transition.Move(State.FOREGROUND, listOf(Effect.StopKeepAlive))
        }
        // The hidden states reject a second BecameHidden as Invalid instead of moving.
        State.BACKGROUND_IDLE -> when (event) {
            is Event.BecameHidden -> Transition.Invalid("BackgroundGrace: BecameHidden in BACKGROUND_IDLE")
            Event.BecameVisible -> Transition.Move(State.FOREGROUND, listOf(Effect.StopKeepAlive))
            is Event.PhaseChanged -> if (event.generating) Transition.Move(State.KEEP_ALIVE, listOf(Effect.StartKeepAlive)) else Transition.Move(State.BACKGROUND_IDLE, listOf(Effect.StopKeepAlive))
            Event.ViewDestroyed -> Transition.Move(State.BACKGROUND_IDLE, listOf(Effect.StopKeepAlive))
        }
        State.KEEP_ALIVE -> when (event) {
            is Event.BecameHidden -> Transition.Invalid("BackgroundGrace: BecameHidden in KEEP_ALIVE")
            Event.BecameVisible -> Transition.Move(State.FOREGROUND, listOf(Effect.StopKeepAlive))
            is Event.PhaseChanged -> if (event.generating) Transition.Move(State.KEEP_ALIVE) else Transition.Move(State.BACKGROUND_IDLE, listOf(Effect.StopKeepAlive))
            // Destroying the view lands in BACKGROUND_IDLE, which is not terminal. A later
            // PhaseChanged(true) would move back to KEEP_ALIVE with StartKeepAlive.
            Event.ViewDestroyed -> Transition.Move(State.BACKGROUND_IDLE, listOf(Effect.StopKeepAlive))
        }
    }
}
