/*
 * A Robolectric test drives OnboardingView through sign-in machine states and records the events
 * its buttons emit. Each test renders a State, then checks which of the three pages is visible,
 * which buttons are enabled and what text is shown. It clicks buttons and compares the collected
 * events with the expected ones. JUnit builds a new instance of the class for each test method, so
 * the view, its themed context and the events list start fresh every time.
 */
package app.harp.onboarding

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import app.harp.android.R
import app.harp.designsystem.HarpButton
import app.harp.enginecore.account.AccountIssue
import app.harp.enginecore.account.AccountSignInMachine.Challenge
import app.harp.enginecore.account.AccountSignInMachine.Event
import app.harp.enginecore.account.AccountSignInMachine.State

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnboardingViewTest {
    /**
     * Wraps the application context in Theme_Harp so that the view's layout resolves its theme
     * attributes when it inflates.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Harp)
    private val view = OnboardingView(context)
    /**
     * Events are appended in click order, and equality checks against this list depend on that
     * order.
     */
    private val events = mutableListOf<Event>()

    init {
        // Registered in the constructor, so every click in every test is recorded.
        view.setOnEvent { events += it }
    }

    @Test
    fun methodChoiceOffersGoogleAndEmail() {
        view.render(State.ChoosingMethod)
        assertEquals(listOf(R.id.onboarding_welcome), visiblePages())
        click(R.id.onboarding_google)
        click(R.id.onboarding_email)
        // Neither click re-renders the view; the view only reports the choice as an event.
        assertEquals(listOf(Event.Google, Event.ContinueWithEmail), events)

        // While Google sign-in runs, the welcome page stays and the Google button is disabled, so
        // it can't start a second attempt.
        view.render(State.SigningInWithGoogle)
        assertEquals(listOf(R.id.onboarding_welcome), visiblePages())
        assertFalse(view.findViewById<View>(R.id.onboarding_google).isEnabled)

        // Failed wraps the state to show together with an issue: the page of the inner state comes
        // back with the issue's message, and the Google button is enabled again.
        view.render(State.Failed(State.ChoosingMethod, AccountIssue.GOOGLE))
        assertEquals(context.getString(R.string.account_error_google), text(R.id.onboarding_error))
        assertTrue(view.findViewById<View>(R.id.onboarding_google).isEnabled)
    }

    @Test
    fun emailPageSendsTheTypedAddress() {
        view.render(State.EnteringEmail())
        assertEquals(listOf(R.id.onboarding_email_page), visiblePages())
        view.findViewById<EditText>(R.id.onboarding_email_field).setText("me@example.com")
        click(R.id.onboarding_send_code)
        click(R.id.onboarding_email_back)
        // The Email event carries the field's text as typed, and the back button emits
        // BackToMethods.
        assertEquals(listOf(Event.Email("me@example.com"), Event.BackToMethods), events)

        // A rejected address comes back trimmed, with its error.
        view.render(State.Failed(State.EnteringEmail("nope"), AccountIssue.INVALID_EMAIL))
        assertEquals("nope", text(R.id.onboarding_email_field))
        assertEquals(context.getString(R.string.account_error_email), text(R.id.onboarding_email_error))

        // While the code is requested, the email page stays, sending is disabled and the error
        // view is removed from the layout (GONE), not just emptied.
        view.render(State.RequestingOtp(State.EnteringEmail("me@example.com"), "me@example.com"))
        assertEquals(listOf(R.id.onboarding_email_page), visiblePages())
        assertFalse(view.findViewById<View>(R.id.onboarding_send_code).isEnabled)
        assertEquals(View.GONE, view.findViewById<View>(R.id.onboarding_email_error).visibility)
    }

    @Test
    fun codePageVerifiesResendsAndChangesEmail() {
        // With resendAt = 130 and now = 100, 30 units of cooldown remain; expiresAt plays no part
        // in these checks.
        val challenge = Challenge("c1", "me@example.com", resendAt = 130, expiresAt = 400)
        view.render(State.AwaitingOtpCode(challenge, now = 100))
        assertEquals(listOf(R.id.onboarding_code_page), visiblePages())
        // The resend waits for its cooldown.
        assertFalse(view.findViewById<View>(R.id.onboarding_resend).isEnabled)
        view.findViewById<EditText>(R.id.onboarding_code_field).setText("123456")
        click(R.id.onboarding_verify)
        click(R.id.onboarding_change_email)
        click(R.id.onboarding_code_back)
        assertEquals("123456", (events[0] as Event.Verify).code)
        // Both the change-email button and the code page's back button emit ChangeEmail, so the
        // two clicks yield two equal events after the Verify.
        assertEquals(listOf(Event.ChangeEmail, Event.ChangeEmail), events.drop(1))

        // Cleared so the resend check below can use single().
        events.clear()
        // At now = 130, now equals resendAt and resend is enabled, so the cooldown ends at
        // resendAt itself.
        view.render(State.AwaitingOtpCode(challenge, now = 130))
        assertTrue(view.findViewById<View>(R.id.onboarding_resend).isEnabled)
        click(R.id.onboarding_resend)
        assertTrue(events.single() is Event.Resend)

        // VerifyingOtp wraps the code-entry state and disables verify until a result arrives.
        view.render(State.VerifyingOtp(State.AwaitingOtpCode(challenge, now = 131)))
        assertFalse(view.findViewById<View>(R.id.onboarding_verify).isEnabled)

        // A rejected code returns to the code page with its message and re-enables verify.
        view.render(State.Failed(State.AwaitingOtpCode(challenge, now = 131), AccountIssue.INVALID_CODE))
        assertEquals(context.getString(R.string.account_error_code), text(R.id.onboarding_code_error))
        assertTrue(view.findViewById<View>(R.id.onboarding_verify).isEnabled)
    }

    /**
     * Returns the visible pages in a fixed order, so a one-element list proves that exactly that
     * page shows.
     */
    private fun visiblePages(): List<Int> =
        listOf(R.id.onboarding_welcome, R.id.onboarding_email_page, R.id.onboarding_code_page)
            .filter { view.findViewById<View>(it).visibility == View.VISIBLE }

    private fun click(id: Int) {
        // View.performClick returns true when an assigned click listener was called, so this fails
        // for a button with no listener.
        assertTrue(view.findViewById<HarpButton>(id).performClick())
    }

    /**
     * Works for the EditText fields as well, since EditText extends TextView.
     */
    private fun text(id: Int): String = view.findViewById<TextView>(id).text.toString()
}
