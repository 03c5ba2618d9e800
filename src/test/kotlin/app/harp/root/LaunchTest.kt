/*
 * Drives RootActivity on the phone profile through a signed-out start and through a failed start.
 * The first test launches, checks that the welcome view is shown and signs in with a code that
 * differs from the mailed one. It waits for the code error, then types the code AccountService
 * recorded for the address and waits until the main surface has replaced onboarding. The second
 * test blocks the database path before startup reruns, so startup ends as Failed, and checks that
 * its message is shown. The companion starts the server once before the class and stops it after.
 */
package app.harp.root

import android.view.View
import android.widget.TextView
import app.harp.HarpApplication
import app.harp.android.R
import app.harp.root.AppDriver.byId
import app.harp.root.AppDriver.launch
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.signIn
import app.harp.root.AppDriver.string
import app.harp.root.AppDriver.tapId
import app.harp.root.AppDriver.typeId
import app.harp.stubs.AccountService
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** Start and sign-in, from RootActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.PHONE)
class LaunchTest {
    @Test fun signedOutStartShowsOnboardingAndTheMailedCodeSignsIn() {
        launch()
        assertNotNull(byId<View>(R.id.onboarding_welcome))

        // The lambda gets the code that was sent and returns a different one: "000000" becomes
        // "111111", and any other code becomes "000000". So this first verify always fails.
        signIn("ada@example.com") { sent -> if (sent == "000000") "111111" else "000000" }
        settle("the code error") { byId<TextView>(R.id.onboarding_code_error)?.text?.isNotEmpty() == true }
        assertEquals(string(R.string.account_error_code), byId<TextView>(R.id.onboarding_code_error)!!.text.toString())

        // lastCode reads the code last mailed to this address, and the !! fails the test if none
        // was sent.
        typeId(R.id.onboarding_code_field, AccountService.of(AppDriver.server).lastCode("ada@example.com")!!)
        tapId(R.id.onboarding_verify)
        // Both conditions are needed, because the main surface can already report shown while the
        // onboarding root is still attached.
        settle("the main surface") { AppDriver.mainShown() && byId<View>(R.id.onboarding_root) == null }
    }

    @Test fun startupFailureShowsItsMessage() {
        // The database path is taken by a folder, so the app's start fails as on a broken disk.
        val app = RuntimeEnvironment.getApplication() as HarpApplication
        // The folder is wiped first so that files left by an earlier start don't change the
        // outcome.
        val harp = File(app.filesDir, "Harp")
        harp.deleteRecursively()
        // mkdirs creates harp.sqlite as a directory that holds a child, so nothing can open it as
        // a file.
        File(harp, "harp.sqlite/occupied").mkdirs()
        // Robolectric has already run onCreate once with a free path, so it is called again to
        // recompute startup against the blocked path.
        app.onCreate()
        // The cast throws, and so fails the test, if startup did not end as Failed.
        val failed = app.startup as HarpApplication.Startup.Failed

        launch()
        assertTrue(AppDriver.has(string(R.string.root_database_error, failed.message)))
        assertTrue(byId<View>(R.id.onboarding_root) == null)
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
