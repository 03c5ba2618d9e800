/*
 * A pure state machine for account sign-in: transition maps the current State and an incoming
 * Event to a new State plus an optional Effect for the caller to run, and never performs that
 * effect itself. The email path runs from choosing a method through email entry, captcha
 * acquisition, OTP request, code entry and verification, while the Google path goes straight to a
 * sign-in attempt. Form states are the screens a user can return to, and in-flight states carry
 * the form they came from so a Failure can restore it. Time enters only through event timestamps,
 * never a clock.
 */
package app.harp.enginecore.account

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object AccountSignInMachine :
    StateMachine<AccountSignInMachine.State, AccountSignInMachine.Event, AccountSignInMachine.Effect> {

    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    /**
     * Exactly six ASCII digits over the whole string, so "12345" and "1234567" both fail.
     */
    private val CODE = Regex("[0-9]{6}")

    override fun transition(state: State, event: Event): Transition<State, Effect> =
        when (state) {
            is State.Form -> form(state, event)
            is State.Failed -> when (event) {
                is Event.Tick -> when (val form = state.form) {
                    is State.AwaitingOtpCode -> move(state.copy(form = form.copy(now = event.now)))
                    // Ticks are rejected here instead of being forwarded, since these forms have
                    // no clock.
                    State.ChoosingMethod, is State.EnteringEmail -> invalid()
                }
                else -> form(state.form, event)
            }
            is State.AcquiringRecaptcha -> when (event) {
                is Event.Captcha -> move(
                    State.RequestingOtp(state.previous, state.email),
                    Effect.StartOtp(state.email, event.token),
                )
                is Event.Failure -> failed(state.previous, event.issue)
                else -> invalid()
            }
            is State.RequestingOtp -> when (event) {
                is Event.OtpSent -> move(
                    State.AwaitingOtpCode(
                        Challenge(
                            event.challengeId,
                            state.email,
                            event.now + event.cooldown,
                            event.now + event.expires,
                        ),
                        event.now,
                    ),
                )
                is Event.Failure -> failed(state.previous, event.issue)
                else -> invalid()
            }
            is State.VerifyingOtp -> when (event) {
                Event.SignedIn -> move(State.Completed)
                is Event.Failure -> failed(state.form, event.issue)
                else -> invalid()
            }
            State.SigningInWithGoogle -> when (event) {
                Event.SignedIn -> move(State.Completed)
                is Event.Failure -> failed(State.ChoosingMethod, event.issue)
                else -> invalid()
            }
            // Terminal state: every event is rejected.
            State.Completed -> invalid()
        }

    private fun form(state: State.Form, event: Event): Transition<State, Effect> =
        when (state) {
            State.ChoosingMethod -> when (event) {
                // Starts with an empty email field.
                Event.ContinueWithEmail -> move(State.EnteringEmail())
                Event.Google -> move(State.SigningInWithGoogle, Effect.Google)
                else -> invalid()
            }
            is State.EnteringEmail -> when (event) {
                Event.BackToMethods -> move(State.ChoosingMethod)
                is Event.Email -> {
                    // The trimmed text is both validated and kept in the form, so an error shows
                    // the trimmed email.
                    val email = event.email.trim()
                    val next = State.EnteringEmail(email)
                    // next is stored as the previous form, so a captcha or OTP failure returns to
                    // email entry with the address filled in.
                    if (EMAIL.matches(email)) move(State.AcquiringRecaptcha(next, email), Effect.AcquireCaptcha)
                    else failed(next, AccountIssue.INVALID_EMAIL)
                }
                else -> invalid()
            }
            is State.AwaitingOtpCode -> when {
                event is Event.Tick -> move(state.copy(now = event.now))
                // At exactly resendAt a resend is allowed; earlier it falls through to invalid.
                // The awaiting state is kept as previous, so a failure returns to the code screen
                // with the old challenge.
                event is Event.Resend &&
                    event.now >= state.challenge.resendAt ->
                    move(State.AcquiringRecaptcha(state, state.challenge.email), Effect.AcquireCaptcha)
                // Expiry is tested before the code format, so an expired challenge reports
                // CODE_EXPIRED even for a malformed code; reaching expiresAt already counts as
                // expired.
                event is Event.Verify && event.now >= state.challenge.expiresAt ->
                    failed(state, AccountIssue.CODE_EXPIRED)
                event is Event.Verify && !CODE.matches(event.code) ->
                    failed(state, AccountIssue.INVALID_CODE)
                event is Event.Verify ->
                    move(State.VerifyingOtp(state), Effect.VerifyOtp(state.challenge, event.code))
                // Returns to email entry prefilled with the challenged address.
                event == Event.ChangeEmail -> move(State.EnteringEmail(state.challenge.email))
                else -> invalid()
            }
        }

    // A cancelled attempt returns to the form without showing an error.
    private fun failed(form: State.Form, issue: AccountIssue): Transition<State, Effect> =
        when (issue) {
            AccountIssue.CANCELLED -> move(form)
            else -> move(State.Failed(form, issue))
        }

    /**
     * resendAt and expiresAt are absolute times, OtpSent.now plus cooldown and expires: now 1000,
     * cooldown 30 and expires 300 give 1030 and 1300, in whatever unit the caller's now uses.
     */
    data class Challenge(val id: String, val email: String, val resendAt: Long, val expiresAt: Long)

    sealed interface State {
        sealed interface Form : State
        data object ChoosingMethod : Form
        data class EnteringEmail(val email: String = "") : Form
        data class AwaitingOtpCode(val challenge: Challenge, val now: Long) : Form
        data class AcquiringRecaptcha(val previous: Form, val email: String) : State
        data class RequestingOtp(val previous: Form, val email: String) : State
        /**
         * Holds the code screen so a rejected code restores it with the same challenge.
         */
        data class VerifyingOtp(val form: AwaitingOtpCode) : State
        data object SigningInWithGoogle : State
        data class Failed(val form: Form, val issue: AccountIssue) : State
        data object Completed : State
    }

    sealed interface Event {
        data object ContinueWithEmail : Event
        data class Email(val email: String) : Event
        /**
         * toString hides the token so logged events do not show it; Verify hides the code the same
         * way.
         */
        data class Captcha(val token: String?) : Event {
            override fun toString(): String = "Captcha(***)"
        }
        /**
         * cooldown and expires are Int offsets that transition adds to the Long now.
         */
        data class OtpSent(
            val challengeId: String,
            val now: Long,
            val cooldown: Int,
            val expires: Int,
        ) : Event
        data class Verify(val code: String, val now: Long) : Event {
            override fun toString(): String = "Verify(***)"
        }
        data object ChangeEmail : Event
        data class Resend(val now: Long) : Event
        data class Tick(val now: Long) : Event
        data object Google : Event
        data object SignedIn : Event
        data object BackToMethods : Event
        data class Failure(val issue: AccountIssue) : Event
    }

    sealed interface Effect {
        data object AcquireCaptcha : Effect
        data class StartOtp(val email: String, val token: String?) : Effect
        data class VerifyOtp(val challenge: Challenge, val code: String) : Effect
        data object Google : Effect
    }
}
