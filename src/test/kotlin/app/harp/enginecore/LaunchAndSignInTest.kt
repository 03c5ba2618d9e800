/*
 * Checks two state machines through the drive helper. The launch machine routes from Booting by
 * the account-loaded flag and handles repeated or out-of-place events. The sign-in machine runs an
 * email, captcha and one-time-code path with its cooldown, expiry and failure returns. Most
 * assertions compare the final state or the ordered effects returned by drive, while a few call
 * transition directly to tell an ignored event (Transition.Ignore) from a rejected one
 * (Transition.Invalid). The shared awaiting array brings ChoosingMethod to the same
 * AwaitingOtpCode challenge, so each test starts from identical timing.
 */
package app.harp.enginecore

import app.harp.enginecore.account.AccountIssue
import app.harp.enginecore.account.AccountSignInMachine
import app.harp.enginecore.account.AccountSignInMachine.Effect as SignInEffect
import app.harp.enginecore.account.AccountSignInMachine.Event as SignIn
import app.harp.enginecore.account.AccountSignInMachine.State as SignInState
import app.harp.statekit.Transition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchAndSignInTest {

    @Test
    fun launchRoutesBySignInAndIgnoresRepeats() {
        // AppLaunchMachine is used as a plain value, so one instance serves both as the machine
        // given to drive and as the receiver of direct transition calls.
        val launch = AppLaunchMachine
        // From Booting, a loaded account that is already signed in goes straight to Ready.
        assertEquals(AppLaunchMachine.State.Ready, drive(launch, AppLaunchMachine.State.Booting, AppLaunchMachine.Event.AccountLoaded(true)).first)
        // With false the machine waits, and only the later SignedIn reaches Ready.
        assertEquals(
            AppLaunchMachine.State.Ready,
            drive(launch, AppLaunchMachine.State.Booting, AppLaunchMachine.Event.AccountLoaded(false), AppLaunchMachine.Event.SignedIn).first,
        )
        // Signing out from Ready sends the flow back to SignInRequired.
        assertEquals(AppLaunchMachine.State.SignInRequired, drive(launch, AppLaunchMachine.State.Ready, AppLaunchMachine.Event.SignedOut).first)
        // A repeat of the condition already in force returns Transition.Ignore rather than
        // Invalid, so a duplicate SignedIn or SignedOut is harmless; an AccountLoaded after boot,
        // by contrast, is Invalid.
        assertEquals(Transition.Ignore, launch.transition(AppLaunchMachine.State.Ready, AppLaunchMachine.Event.SignedIn))
        assertEquals(Transition.Ignore, launch.transition(AppLaunchMachine.State.SignInRequired, AppLaunchMachine.Event.SignedOut))
        assertTrue(launch.transition(AppLaunchMachine.State.Ready, AppLaunchMachine.Event.AccountLoaded(true)) is Transition.Invalid)
    }

    /**
     * These four events take ChoosingMethod to AwaitingOtpCode. The email carries surrounding
     * spaces, and OtpSent at now 1_000 with cooldown 30 and expires 300 sets the timing that every
     * test below relies on.
     */
    private val awaiting = arrayOf(
        SignIn.ContinueWithEmail,
        SignIn.Email("  ada@example.org "),
        SignIn.Captcha("token"),
        SignIn.OtpSent("ch-1", now = 1_000, cooldown = 30, expires = 300),
    )

    @Test
    fun emailAndCodeSignIn() {
        // Verify at 1_010 falls inside the challenge window, and SignedIn then completes the flow.
        val (state, effects) = drive(AccountSignInMachine, SignInState.ChoosingMethod, *awaiting, SignIn.Verify("123456", 1_010), SignIn.SignedIn)
        assertEquals(SignInState.Completed, state)
        val challenge = AccountSignInMachine.Challenge("ch-1", "ada@example.org", 1_030, 1_300)
        assertEquals(
            listOf(SignInEffect.AcquireCaptcha, SignInEffect.StartOtp("ada@example.org", "token"), SignInEffect.VerifyOtp(challenge, "123456")),
            effects,
        )
    }

    @Test
    fun resendWaitsForTheCooldown() {
        // Tick only moves the challenge's clock, so the state stays AwaitingOtpCode with now set
        // to 1_020.
        val (waiting, _) = drive(AccountSignInMachine, SignInState.ChoosingMethod, *awaiting, SignIn.Tick(1_020))
        waiting as SignInState.AwaitingOtpCode
        assertEquals(1_020L, waiting.now)
        // Resend at 1_029 is one second short of the 1_030 cooldown end and is rejected; at
        // exactly 1_030 it is accepted, so the bound is inclusive.
        assertTrue(AccountSignInMachine.transition(waiting, SignIn.Resend(1_029)) is Transition.Invalid)
        val (resending, effects) = drive(AccountSignInMachine, waiting, SignIn.Resend(1_030))
        // A resend goes back through captcha acquisition and keeps the waiting state inside the
        // new state, which is what lets a failure return to that same challenge.
        assertEquals(SignInState.AcquiringRecaptcha(waiting, "ada@example.org"), resending)
        assertEquals(listOf(SignInEffect.AcquireCaptcha), effects)
        // A failed resend goes back to the same challenge with the error shown.
        assertEquals(SignInState.Failed(waiting, AccountIssue.NETWORK), drive(AccountSignInMachine, resending, SignIn.Failure(AccountIssue.NETWORK)).first)
    }

    @Test
    fun signInErrors() {
        // A malformed address fails with INVALID_EMAIL and keeps the typed text in the
        // EnteringEmail state that the failure wraps.
        assertEquals(
            SignInState.Failed(SignInState.EnteringEmail("not-an-email"), AccountIssue.INVALID_EMAIL),
            drive(AccountSignInMachine, SignInState.ChoosingMethod, SignIn.ContinueWithEmail, SignIn.Email("not-an-email")).first,
        )
        val (waiting, _) = drive(AccountSignInMachine, SignInState.ChoosingMethod, *awaiting)
        waiting as SignInState.AwaitingOtpCode
        // A five-digit code inside the window is refused with INVALID_CODE. The next check uses
        // 1_300, exactly the expiry time, which already counts as expired.
        assertEquals(SignInState.Failed(waiting, AccountIssue.INVALID_CODE), drive(AccountSignInMachine, waiting, SignIn.Verify("12345", 1_010)).first)
        // Expiry wins over the code's format.
        assertEquals(SignInState.Failed(waiting, AccountIssue.CODE_EXPIRED), drive(AccountSignInMachine, waiting, SignIn.Verify("12", 1_300)).first)
        // A rejected code returns to the challenge; a cancelled Google sign-in shows no error.
        assertEquals(
            SignInState.Failed(waiting, AccountIssue.INVALID_CODE),
            drive(AccountSignInMachine, waiting, SignIn.Verify("654321", 1_010), SignIn.Failure(AccountIssue.INVALID_CODE)).first,
        )
        // The cancelled Google attempt lands on ChoosingMethod itself, not on a Failed wrapper.
        assertEquals(
            SignInState.ChoosingMethod,
            drive(AccountSignInMachine, SignInState.ChoosingMethod, SignIn.Google, SignIn.Failure(AccountIssue.CANCELLED)).first,
        )
    }
}
