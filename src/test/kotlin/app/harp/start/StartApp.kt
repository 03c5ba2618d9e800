package app.harp.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.harp.android.BuildConfig
import app.harp.root.AppDriver
import app.harp.stubs.UpdateFeed
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start. Robolectric is the app's host here, so this does the host's part: it starts the
 * stand-ins (StandInServer with the model, account and share services; the update feed), points
 * the app's endpoint settings at them, installs the Keystore stand-in, launches RootActivity
 * through HarpApplication and writes a picture of the window to target/harp-start.png. With
 * -Dharp.start.email=<address> it then signs in there with the code the account stand-in records
 * and writes the main surface to target/harp-main.png.
 *
 *     mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.PHONE)
class StartApp {
    @Test fun start() {
        val activity = AppDriver.launch()
        picture(activity.window.decorView, "target/harp-start.png")
        val email = System.getProperty("harp.start.email") ?: return
        AppDriver.signIn(email)
        AppDriver.settle("the main surface") { AppDriver.mainShown() }
        AppDriver.pause(500)
        picture(activity.window.decorView, "target/harp-main.png")
    }

    private fun picture(window: View, path: String) {
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File(path)
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Harp: picture of the window in ${file.absolutePath}")
    }

    companion object {
        private lateinit var feed: UpdateFeed

        /** Before HarpApplication is made: the stand-ins, the endpoint settings and the Keystore. */
        @BeforeClass @JvmStatic fun startStandIns() {
            AppDriver.startStandIns()
            // The feed offers the version that runs, so no update is pending.
            val release = File.createTempFile("harp-release", ".apk").apply { writeText("Harp ${BuildConfig.VERSION_NAME}") }
            feed = AppDriver.serveUpdates(UpdateFeed.start(release, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong()))
        }

        @AfterClass @JvmStatic fun stopStandIns() {
            AppDriver.stopUpdates(feed)
            AppDriver.stopStandIns()
        }
    }
}
