/*
 * Drives AppUpdateController through check, download and install against an UpdateFeed that serves
 * a file from the app's files directory as version 1.0.20, code 10020. Before each test a 300
 * 000-byte release is written and the package manager is set to allow install requests. The
 * controller gets a live AppEnvironment built from the Keystore store, SharedPreferences and the
 * Main and IO dispatchers. The feed answers on other threads while progress runs on the main
 * looper, so awaitState alternates between advancing the looper and sleeping. Two tests change or
 * delete the served file after the manifest is read, which forces the hash-mismatch and network
 * failures.
 */
package app.harp.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper

import app.harp.engine.AppEnvironment
import app.harp.engine.Preferences
import app.harp.enginecore.AppUpdateMachine
import app.harp.enginecore.AppUpdateMachine.State
import app.harp.platform.SharedPreferencesKeyValueStore
import app.harp.root.AppDriver
import app.harp.secrets.KeystoreSecretStore
import app.harp.stubs.UpdateFeed

import java.io.File
import java.time.Duration

import kotlinx.coroutines.Dispatchers

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update controller against the stand-in feed, built the way HarpApplication builds it. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var release: File
    private lateinit var feed: UpdateFeed

    @Before
    fun startFeed() {
        release = File(app.filesDir, "served/harp.apk").apply {
            parentFile?.mkdirs()
            // Fixed, non-uniform bytes let the post-download comparison check every byte.
            writeBytes(ByteArray(300_000) { (it % 251).toByte() })
        }
        feed = AppDriver.serveUpdates(UpdateFeed.start(release, version = "1.0.20", versionCode = 10020))
        // The install test expects the installer intent, so the shadow package manager reports
        // that this app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun stopFeed() {
        // Stopping the feed after each test lets the next test start its own over a fresh release.
        AppDriver.stopUpdates(feed)
    }

    @Test
    fun offersTheNewerVersionDownloadsVerifiesAndHandsTheInstallerIntent() {
        val controller = controller()
        controller.checkManually()
        val available = awaitState<State.Available>(controller)
        assertEquals("1.0.20", available.release.version)
        assertEquals(10020L, available.release.versionCode)

        controller.download()
        val ready = awaitState<State.ReadyToInstall>(controller)
        // The downloaded file must match the served one byte for byte.
        assertTrue(File(ready.filePath).readBytes().contentEquals(release.readBytes()))

        controller.install()
        // The started intent must open an APK through the app's FileProvider and grant read
        // access, so the installer can open the content URI.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("${app.packageName}.fileprovider", intent.data?.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun refusesAFileWhoseSha256Differs() {
        val controller = controller()
        controller.checkManually()
        awaitState<State.Available>(controller)
        // The file on the server changes after the manifest named its digest.
        release.writeBytes(ByteArray(300_000) { (it % 13).toByte() })

        controller.download()
        val failed = awaitState<State.Failed>(controller)
        assertEquals(AppUpdateMachine.Failure.HashMismatch, failed.failure)
        // A rejected download leaves no file at its destination.
        assertFalse(AppUpdateFiles.destination(app.cacheDir, failed.release!!).exists())
        // After the failure, install starts no activity.
        controller.install()
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aDownloadTheServerCannotSendEndsAsANetworkFailure() {
        val controller = controller()
        controller.checkManually()
        awaitState<State.Available>(controller)
        // The file on the server is gone after the manifest named it.
        release.delete()

        controller.download()
        assertEquals(AppUpdateMachine.Failure.Network, awaitState<State.Failed>(controller).failure)
    }

    /** The environment and controller as HarpApplication.install makes them. */
    private fun controller(): AppUpdateController {
        val hidden = File(app.filesDir, "Harp")
        val env = AppEnvironment.live(
            databasePath = File(hidden, "harp.sqlite").toPath(),
            attachmentsDirectory = File(hidden, "attachments").toPath(),
            secrets = KeystoreSecretStore(app),
            preferences = Preferences(
                SharedPreferencesKeyValueStore(app.getSharedPreferences("app.harp.preferences", Context.MODE_PRIVATE)),
            ),
            main = Dispatchers.Main,
            io = Dispatchers.IO,
        )
        return AppUpdateController(app, env)
    }

    /** Runs the main looper until the controller reaches an [S] (the feed answers on other threads). */
    private inline fun <reified S : State> awaitState(controller: AppUpdateController): S {
        // The loop gives up after 20 seconds.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // The download reports progress on a timer of the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            (controller.state as? S)?.let { return it }
            // The sleep gives the feed's threads and the IO dispatcher time to make progress
            // between looper steps.
            Thread.sleep(20)
        }
        // The message names both the state that was reached and the one that was expected.
        throw AssertionError("controller stayed in ${controller.state}, not ${S::class.simpleName}")
    }
}
