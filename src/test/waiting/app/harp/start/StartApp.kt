package app.harp.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.harp.android.BuildConfig
import app.harp.deepseek.DeepSeekProvider
import app.harp.engine.AppEnvironment
import app.harp.importing.ShareLink
import app.harp.root.RootActivity
import app.harp.stubs.AccountService
import app.harp.stubs.AndroidKeyStoreStandIn
import app.harp.stubs.ShareServices
import app.harp.stubs.StandInServer
import app.harp.stubs.UpdateFeed
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The start. Robolectric is the app's host here, so this does the host's part: it starts the
 * stand-ins (StandInServer with the model, account and share services; the update feed), points
 * the app's endpoint settings at them, installs the Keystore stand-in, launches RootActivity
 * through HarpApplication and writes a picture of the window to target/harp-start.png.
 *
 *     mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The JDK's TLS serves the update feed; Conscrypt ahead of it breaks the JDK's EC parameters.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test fun start() {
        val activity = Robolectric.buildActivity(RootActivity::class.java).setup().get()
        settle { activity.supportFragmentManager.fragments.isNotEmpty() }
        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target/harp-start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Harp started; picture of the window: ${file.absolutePath}")
    }

    /** Runs the main looper, letting the app's background work come back to it, until [done]. */
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        private lateinit var server: StandInServer
        private lateinit var feed: UpdateFeed

        /** Before HarpApplication is made: the stand-ins, the endpoint settings and the Keystore. */
        @BeforeClass @JvmStatic fun startStandIns() {
            AndroidKeyStoreStandIn.install()
            server = StandInServer.start()
            System.setProperty(DeepSeekProvider.BASE_URL_PROPERTY, server.url())
            System.setProperty(AppEnvironment.ACCOUNT_BASE_URL_PROPERTY, server.url(AccountService.PREFIX))
            System.setProperty(ShareLink.CONTENT_URL_PROPERTY, server.url(ShareServices.CONTENT_PATH))
            // The feed offers the version that runs, so no update is pending.
            val release = File.createTempFile("harp-release", ".apk").apply { writeText("Harp ${BuildConfig.VERSION_NAME}") }
            feed = UpdateFeed.start(release, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong())
            feed.trustInThisJvm()
            System.setProperty("harp.update.host", feed.host)
        }

        @AfterClass @JvmStatic fun stopStandIns() {
            feed.close()
            server.close()
        }
    }
}
