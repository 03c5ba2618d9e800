/*
 * Routes the app at launch between Booting, SignInRequired and Ready, and emits no effects.
 * AccountLoaded is accepted only while Booting and picks the first state from the signed-in flag.
 * SignedIn and SignedOut afterwards move to Ready or SignInRequired, and a repeat of the current
 * state is ignored.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Root launch routing.
 */
object AppLaunchMachine : StateMachine<AppLaunchMachine.State, AppLaunchMachine.Event, AppLaunchMachine.Effect> {
    sealed interface State {
        data object Booting : State
        data object SignInRequired : State
        data object Ready : State
    }

    sealed interface Event {
        data class AccountLoaded(val signedIn: Boolean) : Event
        data object SignedIn : Event
        data object SignedOut : Event
    }

    sealed interface Effect

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> = when (event) {
        is Event.AccountLoaded -> if (state == State.Booting) {
            Transition.Move(if (event.signedIn) State.Ready else State.SignInRequired)
        } else {
            Transition.Invalid("AppLaunch: unexpected event")
        }

        // Accepted from any state, Booting included; once the state has moved off Booting, a later
        // AccountLoaded is invalid.
        Event.SignedIn -> if (state == State.Ready) Transition.Ignore else Transition.Move(State.Ready)
        Event.SignedOut -> if (state == State.SignInRequired) Transition.Ignore else Transition.Move(State.SignInRequired)
    }
}
