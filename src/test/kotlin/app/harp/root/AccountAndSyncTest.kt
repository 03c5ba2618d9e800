/*
 * Tests the account page and cloud sync end to end. Each test launches RootActivity through
 * AppDriver, reaches the account page from Settings, and checks either what the page shows or what
 * the account service recorded as pushed. Sync is checked two ways: by signing out and back in,
 * and by the page's sync button. The last test checks that the balance error appears, and that the
 * next send goes through once the recorded balance is raised. The companion starts the servers
 * once per class, before any activity is made.
 */
package app.harp.root

import android.view.View
import app.harp.android.R
import app.harp.composer.ComposerEditText
import app.harp.designsystem.L10n
import app.harp.root.AppDriver.byId
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchSignedIn
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.send
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.signIn
import app.harp.root.AppDriver.string
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.tapId
import app.harp.root.AppDriver.type
import app.harp.root.AppDriver.views
import app.harp.stubs.AccountService
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The account page and cloud sync, from RootActivity against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountAndSyncTest {
    /**
     * A getter, so each use returns the application of the sandbox running the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** Settings → the account row (it reads the signed-in email) → the account page, loaded. */
    private fun openAccountPage() {
        tap(L10n.sidebarSettings(context))
        tap(EMAIL)
        // Waiting for the sign-out label makes sure the page has loaded before the test reads it.
        settle("the account page") { has(string(R.string.account_sign_out)) }
    }

    private fun signOut() {
        tap(string(R.string.account_sign_out))
        // Both checks are needed: the onboarding view alone could be found while the main surface
        // is still attached.
        settle("onboarding") { byId<View>(R.id.onboarding_welcome) != null && !AppDriver.mainShown() }
    }

    @Test fun accountPageShowsProfileAndDevicesAndSignsOut() {
        launchSignedIn(EMAIL)
        openAccountPage()
        assertTrue(has(string(R.string.account_title)))
        // The profile: its name (the stand-in names it by the address) and balance.
        assertTrue(has("ada"))
        // Formatted with an empty argument, the string gives its fixed words, and showsText
        // matches by containment, so the amount need not be known.
        assertTrue(showsText(string(R.string.account_balance, "")))
        assertTrue(has(string(R.string.account_devices)))
        // The one session, this device, marked as the current one.
        assertTrue(showsText(string(R.string.account_current_device, "").trim()))
        signOut()
    }

    @Test fun aChatIsPushedByTheSyncOfTheNextSignIn() {
        launchWithKey(EMAIL)
        send("keep this in the cloud")
        openAccountPage()
        signOut()

        signIn(EMAIL)
        settle("the main surface") { AppDriver.mainShown() }
        val account = AccountService.of(AppDriver.server)
        // The test only knows the message body, so each pushed record is matched by its text form.
        settle("the pushed chat") { account.pushed(EMAIL, "message").any { "keep this in the cloud" in it.toString() } }
        assertTrue(account.pushed(EMAIL, "conversation").isNotEmpty())
    }

    @Test fun syncNowOnTheAccountPagePushesAChatWithoutSigningOut() {
        launchWithKey(EMAIL)
        send("sync this one now")
        val account = AccountService.of(AppDriver.server)
        val pushed = { account.pushed(EMAIL, "message").any { "sync this one now" in it.toString() } }
        // Checked first, so the later push is shown to come from the sync tap and not from
        // sending.
        assertFalse(pushed())
        openAccountPage()
        tap(string(R.string.account_sync))
        settle("the pushed chat") { pushed() }
        // Sync must keep the session, so the sign-out label is still there afterwards.
        settle("the account page, still signed in") { has(string(R.string.account_sign_out)) }
    }

    @Test fun withNoKeyTheAccountsModelAnswersOnceTheBalanceIsRaised() {
        launchSignedIn(PAYER)
        // The menu lists the account's model, which the empty chat has fallen to.
        tapId(R.id.chat_list_model)
        tap(AccountService.MODELS.single())
        type(views().filterIsInstance<ComposerEditText>().first { it.isShown }, "hello harp")
        tap(L10n.composerSend(context))
        settle("the balance message") { showsText(string(R.string.account_error_balance)) }

        // Raises the recorded balance for this account only, so the same message can go through on
        // the resend.
        AccountService.of(AppDriver.server).balanceMicro[PAYER] = 1_000_000
        send("hello harp")
        assertTrue(showsText("harp-chat heard: hello harp"))
    }

    companion object {
        private const val EMAIL = "ada@example.com"
        private const val PAYER = "grace@example.com"

        /**
         * The servers and system properties must be in place before HarpApplication is made, so
         * they start once per class, ahead of any launch.
         */
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
