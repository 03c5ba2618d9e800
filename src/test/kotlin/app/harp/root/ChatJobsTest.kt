/*
 * Covers chat jobs beyond plain sending: switching between versions of a regenerated reply, and
 * sending a file and a photo attached through the system picker. Each test starts signed in with
 * the key added. pick answers the activity's last intent started for a result, so the app's own
 * result handling runs on the chosen uri.
 */
package app.harp.root

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import app.harp.chat.cells.MessageAttachmentImageView
import app.harp.designsystem.R as DR
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.send
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.string as text
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.views
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The remaining chat jobs from RootActivity: signed in, with the stand-in's key added. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Kept from start so pick can reach this activity's shadow, to read and answer the intents it
     * started.
     */
    private lateinit var activity: RootActivity

    private fun start() {
        activity = launchWithKey()
    }

    /**
     * A reply counts as still generating while the composer shows its stop label.
     */
    private fun generating() = has(text(DR.string.composer_stop))

    @Test fun historySwitchesToTheEarlierReplyVersion() {
        start()
        send("two takes")
        tap(text(DR.string.message_regenerate))
        // The history button appears only once there are two versions, and the wait also lets the
        // second reply finish.
        settle("the second version") { has(text(DR.string.message_history)) && !generating() }
        val current = text(DR.string.message_history_current)
        tap(text(DR.string.message_history))
        // After regenerating, version 2 is the one marked current.
        settle("the browser") { has("${text(DR.string.message_history_version, 2)} · $current") }
        tap(text(DR.string.message_history_list_view))
        tap(text(DR.string.message_history_original))
        // Picks the original in the list and makes it the current version.
        tap(text(DR.string.message_history_use_version))
        // The browser stays open and marks the original as the current version.
        settle("the original current") { has("${text(DR.string.message_history_original)} · $current") }
    }

    @Test fun attachedFileAndPhotoAreSentOnTheBubble() {
        start()
        val notes = File(context.cacheDir, "notes.txt").apply { writeText("some notes") }
        val photo = File(context.cacheDir, "red.png")
        // A real PNG is written so the photo can be read as an image.
        photo.outputStream().use { out ->
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        pick(text(DR.string.composer_files), Uri.fromFile(notes))
        settle("the file in the composer") { has("notes.txt") }
        pick(text(DR.string.composer_photos), Uri.fromFile(photo))
        // The photo is matched by its IMG_ prefix, not by the file's name.
        settle("the photo in the composer") { views().any { it.isShown && (it as? TextView)?.text?.startsWith("IMG_") == true } }
        send("see attached")
        // The sent text carries the file's name in brackets, while the photo shows as an image
        // cell.
        assertTrue(showsText("[notes.txt]"))
        assertTrue(has(text(DR.string.attach_open, "notes.txt")))
        assertTrue(views().any { it is MessageAttachmentImageView && it.isShown })
    }

    /** Opens the attach panel, taps [source] and answers the system picker with [uri], as the host does. */
    private fun pick(source: String, uri: Uri) {
        tap(text(DR.string.composer_attach))
        tap(source)
        // The tap on source started the picker for a result; this takes that intent, so the answer
        // goes back to the same request.
        val started = shadowOf(activity).nextStartedActivityForResult
        // Answers with RESULT_OK and the file's uri as data, as a picker would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()

        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
