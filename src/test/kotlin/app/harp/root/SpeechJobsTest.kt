package app.harp.root

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.harp.composer.ComposerHoldRow
import app.harp.designsystem.R as DR
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.pause
import app.harp.root.AppDriver.send
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.string as text
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.views
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Speech jobs from RootActivity: a reply read aloud through the stand-in's speech synthesis, and
 * a message dictated by holding the talk row, transcribed by the stand-in's recognition. The
 * host's speaker and microphone keep real time here: the speaker takes samples at its rate, the
 * microphone hands out a 440 Hz tone at its rate.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechJobsTest {
    private val played = AtomicInteger()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, format ->
        played.addAndGet(bytes.size)
        try {
            Thread.sleep(bytes.size * 1000L / (2 * format.sampleRate))
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    @After fun quiet() {
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowAudioRecord.clearSource()
    }

    @Test fun readAloudPlaysTheReplyUntilStopped() {
        ShadowAudioTrack.addAudioDataListener(speaker)
        launchWithKey()
        send("read this to me")
        tap(text(DR.string.message_read_aloud))
        settle("the reading") { has(text(DR.string.message_stop_reading)) && played.get() > 0 }
        tap(text(DR.string.message_stop_reading))
        settle("the reading stopped") { has(text(DR.string.message_read_aloud)) }
        val heard = played.get()
        pause(300)
        assertEquals(heard, played.get())
    }

    @Test fun heldTalkSendsWhatTheRecognizerHeard() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(Microphone())
        launchWithKey()
        tap(text(DR.string.composer_voice_mode))
        val hold = views().filterIsInstance<ComposerHoldRow>().first { it.isShown }
        // A hold under 0.6 s is dropped with a notice.
        touch(hold, MotionEvent.ACTION_DOWN)
        settle("the hold") { has(text(DR.string.talk_release_to_send)) }
        pause(200)
        touch(hold, MotionEvent.ACTION_UP)
        settle("the too-short notice") { has(text(DR.string.talk_too_short)) }
        touch(hold, MotionEvent.ACTION_DOWN)
        settle("the hold") { has(text(DR.string.talk_release_to_send)) }
        pause(1_000)
        touch(hold, MotionEvent.ACTION_UP)
        // The transcript is sent as the message; the stand-in measures the tone (peak 8000) at 17% of full scale.
        settle("the dictated message's reply") { showsText("heard: (speech, ") && !has(text(DR.string.composer_stop)) }
        assertTrue(showsText("s, level 17%)"))
    }

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width / 2f, view.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A microphone that hears a steady 440 Hz tone and hands out samples no faster than it hears them. */
    private class Microphone : ShadowAudioRecord.AudioRecordSource {
        private var sample = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) {
                audioData[offsetInShorts + i] = (8_000 * sin(2 * PI * 440 * sample++ / 16_000)).toInt().toShort()
            }
            try {
                Thread.sleep(sizeInShorts * 1000L / 16_000)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            return sizeInShorts
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()

        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
