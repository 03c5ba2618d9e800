/*
 * Stops a streaming reply partway and continues it, on the phone profile. sendToHeldStream
 * replaces the server's /anthropic/v1/messages route with a handler that sends message_start,
 * content_block_start and one "first words" text delta. The handler then blocks on a latch, so the
 * reply stays mid-stream. The reply is stopped either by the composer's stop button or by calling
 * the keep-alive service's onTimeout, and the tests check the stopped marker. letGo opens the
 * latch and reinstalls the ModelServices routes, so the held route does not carry into later tests
 * on the shared server.
 */
package app.harp.root

import android.content.pm.ServiceInfo
import app.harp.chat.GenerationKeepAliveService
import app.harp.composer.ComposerEditText
import app.harp.designsystem.R as DR
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.server
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.string as text
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.type
import app.harp.root.AppDriver.views
import app.harp.stubs.ModelServices
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Stopping a reply mid-stream and continuing it, from RootActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.PHONE)
class StopAndContinueTest {
    private val release = CountDownLatch(1)

    /**
     * Runs after every test, including one that fails while the stream is still held.
     */
    @After fun letGo() {
        release.countDown()
        ModelServices.install(server)
    }

    /** Sends [question] to a stream that gives its first words and then holds until the test lets it go. */
    private fun sendToHeldStream(question: String) {
        server.route("POST", "/anthropic/v1/messages") { ex ->
            ex.events { send ->
                send("message_start", """{"type":"message_start","message":{"id":"msg_held","model":"deepseek-flash","role":"assistant"}}""")
                send("content_block_start", """{"type":"content_block_start","index":0,"content_block":{"type":"text","text":""}}""")
                send("content_block_delta", """{"type":"content_block_delta","index":0,"delta":{"type":"text_delta","text":"first words"}}""")
                // The 60-second cap ends the handler even if no one opens the latch. The result is
                // ignored, so the stream then simply ends.
                release.await(60, TimeUnit.SECONDS)
            }
        }
        type(views().filterIsInstance<ComposerEditText>().first { it.isShown }, question)
        tap(text(DR.string.composer_send))
        // Stopping only after the first words appear makes sure there is partial text for the
        // reply to keep.
        settle("the first words") { showsText("first words") }
    }

    @Test fun stoppedReplyKeepsItsTextAndContinues() {
        launchWithKey()
        sendToHeldStream("tell me more")
        tap(text(DR.string.composer_stop))
        settle("the stopped reply") { has(text(DR.string.message_stopped)) && has(text(DR.string.message_continue)) }
        // Reinstalls the normal routes before continuing, so the continued request gets a reply
        // the test expects to contain "heard: tell me more".
        letGo()

        tap(text(DR.string.message_continue))
        // The kept "first words" must remain alongside the new text, and both the stop and
        // continue buttons must be gone.
        settle("the continued reply") {
            showsText("first words") && showsText("heard: tell me more") && !has(text(DR.string.composer_stop)) && !has(text(DR.string.message_continue))
        }
    }

    @Test fun keepAliveTimeoutStopsTheReply() {
        launchWithKey()
        sendToHeldStream("keep going")
        // Builds a separate service instance and calls onTimeout on it directly, as the system
        // does when a foreground service runs out of time.
        Robolectric.buildService(GenerationKeepAliveService::class.java).create().get()
            .onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        settle("the stopped reply") { has(text(DR.string.message_stopped)) && !has(text(DR.string.composer_stop)) }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
