package app.harp.root

import android.content.Intent
import app.harp.HarpApplication
import app.harp.android.R
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchSignedIn
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.string as text
import app.harp.root.AppDriver.tap
import app.harp.stubs.UpdateFeed
import androidx.core.content.FileProvider
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The update prompt from the stand-in feed, which offers a newer version than the one that runs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.PHONE)
class UpdateTest {
    @Test fun newerReleaseIsOfferedAndUpdateNowHandsItToTheInstaller() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
        launchSignedIn()
        settle("the update prompt") { has(text(R.string.update_now)) && AppDriver.showsText("1.0.20") }
        tap(text(R.string.update_now))
        // Downloaded and verified, the release goes to the installer while the app is in front.
        settle("the installer") { shadowOf(application).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    /**
     * FileProvider keeps the paths it read once per process, and each Robolectric test has its own
     * data folder: the next test that shares a file reads them anew.
     */
    @After fun forgetFileProviderPaths() {
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    companion object {
        private lateinit var feed: UpdateFeed

        @BeforeClass @JvmStatic fun startStandIns() {
            AppDriver.startStandIns()
            AppDriver.prepareJdkTls()
            val release = File.createTempFile("harp-release", ".apk").apply { writeBytes(ByteArray(64_000) { (it % 251).toByte() }) }
            feed = UpdateFeed.start(release, version = "1.0.20", versionCode = 10020)
            feed.trustInThisJvm()
            System.setProperty("harp.update.host", feed.host)
        }

        @AfterClass @JvmStatic fun stopStandIns() {
            System.clearProperty("harp.update.host")
            feed.close()
            AppDriver.stopStandIns()
        }
    }
}
