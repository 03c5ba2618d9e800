package app.harp.onboarding

import android.os.SystemClock

import app.harp.enginecore.account.AccountSignInMachine

/**
 * The editable form of an [AccountSignInMachine] state, or `null` when the state has none.
 */
val AccountSignInMachine.State.editableForm: AccountSignInMachine.State.Form?
    get() = when (this) {
        is AccountSignInMachine.State.Form -> this
        // A failed sign-in keeps the typed fields, so a retry restores them.
        is AccountSignInMachine.State.Failed -> form
        else -> null
    }

/**
 * Monotonic clock in whole seconds. `SystemClock.elapsedRealtime` is time since boot, so it is unaffected
 * by wall-clock or timezone changes. Not system time -- nothing should be dated from this.
 */
fun signInNow(): Long = SystemClock.elapsedRealtime() / 1000
