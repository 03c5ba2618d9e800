package app.harp.root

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
import app.harp.composer.ComposerEditText
import app.harp.stubs.ModelServices
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Stopping a reply mid-stream and continuing it, from RootActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.PHONE)
class StopAndContinueTest {
    @Test fun stoppedReplyKeepsItsTextAndContinues() {
        launchWithKey()
        // The stream sends its first words and then holds until the test lets it go.
        val release = CountDownLatch(1)
        server.route("POST", "/anthropic/v1/messages") { ex ->
            ex.events { send ->
                send("message_start", """{"type":"message_start","message":{"id":"msg_held","model":"deepseek-flash","role":"assistant"}}""")
                send("content_block_start", """{"type":"content_block_start","index":0,"content_block":{"type":"text","text":""}}""")
                send("content_block_delta", """{"type":"content_block_delta","index":0,"delta":{"type":"text_delta","text":"first words"}}""")
                release.await(15, TimeUnit.SECONDS)
            }
        }
        type(views().filterIsInstance<ComposerEditText>().first { it.isShown }, "tell me more")
        tap(text(DR.string.composer_send))
        settle("the first words") { showsText("first words") }
        tap(text(DR.string.composer_stop))
        settle("the stopped reply") { has(text(DR.string.message_stopped)) && has(text(DR.string.message_continue)) }
        release.countDown()
        ModelServices.install(server)

        tap(text(DR.string.message_continue))
        settle("the continued reply") {
            showsText("first words") && showsText("heard: tell me more") && !has(text(DR.string.composer_stop)) && !has(text(DR.string.message_continue))
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
