/*
 * Helpers for the account machine: activeProfile reads the profile from any state that holds one,
 * and move and invalid shorten building Move and Invalid transitions.
 */
package app.harp.enginecore.account

import app.harp.statekit.Transition

val HarpAccountMachine.State.activeProfile: AccountProfile?
    get() = when (this) {
        is HarpAccountMachine.State.SignedIn -> profile
        is HarpAccountMachine.State.Refreshing -> profile
        is HarpAccountMachine.State.SigningOut -> profile
        is HarpAccountMachine.State.DeletingAccount -> profile
        // These two states carry no profile, so the result is null.
        HarpAccountMachine.State.SignedOut, HarpAccountMachine.State.Restoring -> null
    }

internal fun <S, F> move(state: S, vararg effects: F): Transition<S, F> =
    Transition.Move(state, effects.toList())

internal fun invalid() = Transition.Invalid("account event is invalid in this state")
