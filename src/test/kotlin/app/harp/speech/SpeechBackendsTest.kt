/*
 * Tests AudioRecorder and PCMStreamPlayer against Robolectric's audio shadows. The recorder reads
 * a shadow microphone, reports levels and returns WAV bytes that the provider transcribes. The
 * player writes to the shadow AudioTrack, drains, reports finishing and abandons focus. Failed
 * starts come back as SpeechError values with readable messages. idleUntil pumps the main looper
 * with a 5-second wall-clock deadline, because callbacks posted there run only when it is idled.
 * @After clears the microphone source and the play failure so they don't reach later tests.
 */
package app.harp.speech

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import app.harp.deepseek.DeepSeekProvider
import app.harp.stubs.StandInServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** Dictation capture and read-aloud playback through the Android backends, under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class SpeechBackendsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(AudioManager::class.java)

    @After fun reset() {
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
    }

    /** Runs the main looper until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        // check throws IllegalStateException with "timed out" once 5 s of wall time pass without
        // done().
        val deadline = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets the recording and playback threads progress between pumps.
            Thread.sleep(10)
        }
    }

    @Test fun `recorder captures the microphone into a WAV that the service transcribes`() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A 440 Hz tone at half scale, delivered in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The phase uses i within each chunk, so every read restarts the wave at 0. The
                // peak of 16,384 is half of the 16-bit range, so the sine's RMS is about 0.354 of
                // full scale: above the 0.3f asserted below and equal to the 35% in the
                // transcript.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (16_384 * sin(i * 2 * Math.PI * 440 / 16_000)).toInt().toShort()
                try {
                    // Sixteen samples per millisecond at 16 kHz, so a 1,600-sample read sleeps 100
                    // ms.
                    Thread.sleep(sizeInShorts / 16L)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()  // stopping: the recorder interrupts its reader
                }
                return sizeInShorts
            }
        })
        val recorder = AudioRecorder(app)
        val levels = mutableListOf<Float>()
        recorder.onLevel = { rms, _ -> levels += rms }
        assertEquals(AudioRecorder.StartResult.Started, recorder.start())
        // A second start while recording reports AlreadyActive instead of restarting.
        assertEquals(AudioRecorder.StartResult.AlreadyActive, recorder.start())
        idleUntil { levels.size >= 3 }
        // keep = true returns the WAV bytes, and the !! fails the test if none come back.
        val wav = recorder.stop(keep = true)!!
        assertEquals(AudioRecorderMachine.State.Idle, recorder.state)
        // In the standard WAV header, bytes 24–27 hold the sample rate as a little-endian 32-bit
        // integer.
        assertEquals(16_000, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24))
        assertTrue(levels.all { it > 0.3f })
        StandInServer.start().use { server ->
            val text = runBlocking { DeepSeekProvider(baseURL = server.url()).transcribe(wav, StandInServer.KEY) }
            // The transcript is passed as the message, so a failure shows what came back.
            assertTrue(text, text.startsWith("(speech, ") && text.endsWith("level 35%)"))
        }
    }

    @Test fun `recorder without the microphone permission does not start`() {
        // No permission is granted in this test, and each test gets a fresh application, so the
        // grant above does not carry over.
        assertEquals(AudioRecorder.StartResult.PermissionDenied, AudioRecorder(app).start())
    }

    @Test fun `player writes the stream to the track, finishes after the drain and gives focus back`() {
        val player = PCMStreamPlayer(app, PCMStreamPlayer.DEFAULT_SAMPLE_RATE)
        var firstAudio = false
        var finished = false
        player.onFirstAudio = { firstAudio = true }
        player.onFinished = { finished = true }
        assertEquals(PCMStreamPlayer.StartResult.Started, player.start())
        val written = AtomicInteger()
        // The listener is added after start and counts every byte handed to the track.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAndGet(data.size) }
        player.append(ByteArray(9_600) { it.toByte() })
        // An odd chunk: its last byte waits for the next frame and is dropped at the end.
        player.append(ByteArray(4_801))
        player.finishInput()
        idleUntil { finished }
        assertTrue(firstAudio)
        // 9,600 + 4,801 = 14,401 bytes go in, but 14,400 come out: the odd trailing byte never
        // forms a whole frame.
        assertEquals(14_400, written.get())
        assertEquals(PCMStreamPlayerMachine.State.Idle, player.state)
        // A recorded abandoned request shows that the player gave audio focus back when it
        // finished.
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
    }

    @Test fun `player start failures come back as speech errors with their messages`() {
        val player = PCMStreamPlayer(app, PCMStreamPlayer.DEFAULT_SAMPLE_RATE)
        // Only the next focus request fails, with the result value 0 that the message below shows.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        val denied = player.start() as PCMStreamPlayer.StartResult.Failed
        assertEquals(SpeechError.AudioFocusDenied(AudioManager.AUDIOFOCUS_REQUEST_FAILED), denied.error)
        assertEquals("Couldn't get audio focus (result 0).", denied.error.format(app))
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        // Focus is granted this time, but the shadow track throws IllegalStateException on play,
        // which start reports as PlaybackStartFailed. The same player is started again after its
        // first failure.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        val notStarted = player.start() as PCMStreamPlayer.StartResult.Failed
        assertEquals(SpeechError.PlaybackStartFailed, notStarted.error)
        assertEquals("Couldn't start audio playback.", notStarted.error.format(app))
    }
}
