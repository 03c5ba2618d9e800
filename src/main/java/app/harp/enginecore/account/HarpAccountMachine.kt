/*
 * Models the account session as a pure state machine: transition takes the current state and an
 * incoming event and returns the next state, or invalid() for any pair it does not accept. Every
 * state except SignedOut and Restoring carries an AccountProfile. This lets an in-flight refresh,
 * sign-out or deletion fall back to SignedIn with that same profile when Failed arrives.
 * Authenticated is the only event that brings in a different profile.
 */
package app.harp.enginecore.account

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object HarpAccountMachine : StateMachine<HarpAccountMachine.State, HarpAccountMachine.Event, Nothing> {
    sealed interface State {
        data object SignedOut : State
        data object Restoring : State
        data class SignedIn(val profile: AccountProfile) : State
        data class Refreshing(val profile: AccountProfile) : State
        data class SigningOut(val profile: AccountProfile) : State
        data class DeletingAccount(val profile: AccountProfile) : State
    }

    sealed interface Event {
        data object Restore : Event
        data class Authenticated(val profile: AccountProfile) : Event
        data object Refresh : Event
        data object SignOut : Event
        data object Delete : Event
        data object SignedOut : Event
        data object Failed : Event
    }

    /**
     * SignedOut accepts only Restore or Authenticated, and Restoring can only leave through
     * Authenticated, SignedOut or Failed.
     */
    override fun transition(state: State, event: Event): Transition<State, Nothing> = when (state) {
        State.SignedOut -> when (event) {
            is Event.Restore -> Transition.Move(State.Restoring)
            is Event.Authenticated -> Transition.Move(State.SignedIn(event.profile))
            else -> invalid()
        }
        State.Restoring -> when (event) {
            is Event.Authenticated -> Transition.Move(State.SignedIn(event.profile))
            // A failed restore ends signed out, while failures in later states fall back to
            // SignedIn.
            Event.SignedOut, Event.Failed -> Transition.Move(State.SignedOut)
            else -> invalid()
        }
        is State.SignedIn -> when (event) {
            is Event.Authenticated -> Transition.Move(State.SignedIn(event.profile))
            Event.Refresh -> Transition.Move(State.Refreshing(state.profile))
            Event.SignOut -> Transition.Move(State.SigningOut(state.profile))
            Event.Delete -> Transition.Move(State.DeletingAccount(state.profile))
            Event.SignedOut -> Transition.Move(State.SignedOut)
            else -> invalid()
        }
        is State.Refreshing -> when (event) {
            is Event.Authenticated -> Transition.Move(State.SignedIn(event.profile))
            // A failed refresh keeps the old profile instead of signing out.
            Event.Failed -> Transition.Move(State.SignedIn(state.profile))
            Event.SignedOut -> Transition.Move(State.SignedOut)
            else -> invalid()
        }
        is State.SigningOut -> when (event) {
            Event.SignedOut -> Transition.Move(State.SignedOut)
            Event.Failed -> Transition.Move(State.SignedIn(state.profile))
            else -> invalid()
        }
        is State.DeletingAccount -> when (event) {
            // Deletion completes on the same SignedOut event that sign-out uses.
            Event.SignedOut -> Transition.Move(State.SignedOut)
            Event.Failed -> Transition.Move(State.SignedIn(state.profile))
            else -> invalid()
        }
    }
}
