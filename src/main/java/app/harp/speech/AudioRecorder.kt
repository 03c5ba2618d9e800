/*
 * Records 16 kHz 16-bit PCM from a capture backend on a background thread and drives every
 * transition through a Store built on AudioRecorderMachine, whose effects are carried out by
 * runEffect. The public members go through runSync, so store state, activeSession,
 * pendingStartResult and lastStoppedWav are only read and written on the main thread. start and
 * stop send an event and then read a field that the effect wrote, so they see the effect's outcome
 * only when the store runs that effect before send returns. The capture thread posts level
 * readings, read failures and the time-limit event back to the main thread. There, each one is
 * dropped unless its session is still activeSession. On stop with keep set, the buffered PCM is
 * cut to two minutes and WAV-encoded.
 */
package app.harp.speech

import android.content.Context
import android.media.MediaRecorder
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch

/**
 * Microphone capture behind an explicit recording state machine.
 */
class AudioRecorder(
    private val audioSource: Int,
    private val backend: CaptureBackend,
    private val mainThread: MainThreadExecutor,
    private val nanoTime: () -> Long = System::nanoTime,
) {

    /**
     * Builds the backend from the application context and uses the Android main-thread executor;
     * nanoTime keeps its System.nanoTime default.
     */
    constructor(context: Context, audioSource: Int = MediaRecorder.AudioSource.MIC) : this(
        audioSource = audioSource,
        backend = AndroidCaptureBackend(context.applicationContext),
        mainThread = AndroidMainThreadExecutor(),
    )

    sealed interface StartResult {
        data object Started : StartResult
        data object AlreadyActive : StartResult
        data object PermissionDenied : StartResult

        data class Failed(
            val error: SpeechError,
            val cause: Throwable? = null,
        ) : StartResult
    }

    /**
     * Holds one capture's state; pcmBuffer is written by the capture thread and read by the main
     * thread, and both sides synchronize on it.
     */
    private class CaptureSession(
        val handle: CaptureHandle,
        val pcmBuffer: ByteArrayOutputStream,
        val startedAtNanos: Long,
        var thread: Thread? = null,
    )

    /**
     * The capture thread compares its own session to this field by identity, so events from a
     * stopped or replaced session are ignored.
     */
    private var activeSession: CaptureSession? = null

    private lateinit var store: Store<
        AudioRecorderMachine.State,
        AudioRecorderMachine.Event,
        AudioRecorderMachine.Effect,
    >

    /**
     * Written by beginCapture while send runs, then read back by start.
     */
    private var pendingStartResult: StartResult = StartResult.Started
    private var lastStoppedWav: ByteArray? = null

    var onLevel: ((rms: Float, seconds: Double) -> Unit)? = null
    var onError: ((SpeechError) -> Unit)? = null

    init {
        store = Store(
            initial = AudioRecorderMachine.State.Idle,
            machine = AudioRecorderMachine,
            runner = { effect, send -> runEffect(effect, send) },
        )
    }

    val state: AudioRecorderMachine.State
        get() = runSync { store.state }

    fun observe(observer: (AudioRecorderMachine.State) -> Unit): ObservationToken =
        runSync { store.observe(observer) }

    /**
     * Starts only from Idle; any other state returns AlreadyActive without sending an event. The
     * reset before send stops a failure left by an earlier attempt from being returned.
     */
    fun start(): StartResult = runSync {
        if (store.state != AudioRecorderMachine.State.Idle) return@runSync StartResult.AlreadyActive
        pendingStartResult = StartResult.Started
        store.send(AudioRecorderMachine.Event.Start)
        pendingStartResult
    }

    /**
     * lastStoppedWav is cleared before and after, so a WAV from an earlier stop is never returned.
     * The result is null when keep is false, when no session was active, or when no EndCapture
     * effect ran.
     */
    fun stop(keep: Boolean): ByteArray? = runSync {
        lastStoppedWav = null
        store.send(AudioRecorderMachine.Event.Stop(keep))
        val wav = lastStoppedWav
        lastStoppedWav = null
        wav
    }

    /**
     * Runs [block] on the main thread, blocking the caller until it finishes.
     * Interrupts while waiting are deferred and restored afterwards; a failure
     * in [block] is rethrown to the caller.
     */
    private inline fun <T> runSync(crossinline block: () -> T): T {
        // Runs inline when already on the main thread, because waiting on a block posted to that
        // same thread would block forever.
        if (mainThread.isMainThread()) return block()
        val latch = CountDownLatch(1)
        var value: T? = null
        var failure: Throwable? = null
        mainThread.post {
            try {
                value = block()
            } catch (e: Throwable) {
                failure = e
            } finally {
                latch.countDown()
            }
        }
        // Keeps waiting through interrupts so the caller never returns before block has finished.
        // The interrupt flag is set again once the wait is over.
        var interrupted = false
        while (true) {
            try {
                latch.await()
                break
            } catch (e: InterruptedException) {
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
        failure?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    private fun runEffect(
        effect: AudioRecorderMachine.Effect,
        send: (AudioRecorderMachine.Event) -> Unit,
    ) {
        when (effect) {
            AudioRecorderMachine.Effect.BeginCapture -> beginCapture(send)
            is AudioRecorderMachine.Effect.EndCapture -> {
                // The session is always stopped and released, and its PCM is encoded only when the
                // machine asked to keep it.
                val pcm = stopAndReleaseSession()
                lastStoppedWav = if (effect.keep && pcm != null) {
                    WavCodec.encode(capAtAsrDuration(pcm), SAMPLE_RATE)
                } else {
                    null
                }
            }
            AudioRecorderMachine.Effect.ReleaseCapture -> stopAndReleaseSession()
            is AudioRecorderMachine.Effect.ReportReadError -> onError?.invoke(effect.error)
            AudioRecorderMachine.Effect.ReportLimitReached -> onError?.invoke(SpeechError.RecordingTooLong)
        }
    }

    private fun beginCapture(send: (AudioRecorderMachine.Event) -> Unit) {
        // Each failure branch sets pendingStartResult before sending StartFailed, so start can
        // return the reason.
        when (val open = backend.openCapture(audioSource, SAMPLE_RATE, READ_CHUNK_FRAMES)) {
            CaptureBackend.OpenResult.PermissionDenied -> {
                pendingStartResult = StartResult.PermissionDenied
                send(AudioRecorderMachine.Event.StartFailed)
                return
            }
            is CaptureBackend.OpenResult.Failed -> {
                pendingStartResult = StartResult.Failed(open.error, open.cause)
                send(AudioRecorderMachine.Event.StartFailed)
                return
            }
            is CaptureBackend.OpenResult.Opened -> {
                val session = CaptureSession(
                    handle = open.handle,
                    pcmBuffer = ByteArrayOutputStream(),
                    startedAtNanos = nanoTime(),
                )
                val thread = Thread(
                    { captureLoop(session, send) },
                    "harp-audio-recorder",
                )
                // The thread reference and activeSession are set before the thread starts, so the
                // loop's identity checks pass and stopAndReleaseSession can interrupt it.
                session.thread = thread
                activeSession = session
                pendingStartResult = StartResult.Started
                send(AudioRecorderMachine.Event.StartSucceeded)
                thread.start()
            }
        }
    }

    private fun captureLoop(
        session: CaptureSession,
        send: (AudioRecorderMachine.Event) -> Unit,
    ) {
        val buffer = ShortArray(READ_CHUNK_FRAMES)
        while (!Thread.currentThread().isInterrupted) {
            // Checked before each read. The thread posts LimitReached and exits, and the handle
            // stays open until stopAndReleaseSession runs.
            if (elapsedSeconds(session) >= MAX_RECORD_SECONDS) {
                mainThread.post {
                    if (activeSession === session) send(AudioRecorderMachine.Event.LimitReached)
                }
                return
            }

            // A positive result is a frame count, zero means no data, and a negative value is an
            // error code that goes into CaptureReadFailed.
            val read = session.handle.read(buffer, 0, READ_CHUNK_FRAMES)
            if (read > 0) {
                synchronized(session.pcmBuffer) {
                    PcmAudio.writeLittleEndianInt16(buffer, read, session.pcmBuffer)
                }
                val rms = PcmAudio.rmsLevel(buffer, read)
                val seconds = elapsedSeconds(session)
                mainThread.post {
                    if (activeSession === session &&
                        store.state == AudioRecorderMachine.State.Recording
                    ) {
                        onLevel?.invoke(rms, seconds)
                    }
                }
            } else if (read == 0) {
                if (Thread.currentThread().isInterrupted || !session.handle.isRecording) break
            } else {
                // A negative read after an interrupt comes from a stop in progress, so it is not
                // reported.
                if (!Thread.currentThread().isInterrupted) {
                    mainThread.post {
                        if (activeSession === session) {
                            send(AudioRecorderMachine.Event.ReadFailed(SpeechError.CaptureReadFailed(read)))
                        }
                    }
                }
                break
            }
        }
    }

    /**
     * activeSession is cleared first so callbacks already posted are dropped. The thread is
     * interrupted and the handle stopped before waiting up to 500 ms for the thread to end, and
     * the handle is released only after that wait.
     */
    private fun stopAndReleaseSession(): ByteArray? {
        val session = activeSession ?: return null
        activeSession = null
        val thread = session.thread
        thread?.interrupt()
        session.handle.stop()
        try {
            thread?.join(THREAD_JOIN_TIMEOUT_MS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        session.handle.release()
        return synchronized(session.pcmBuffer) { session.pcmBuffer.toByteArray() }
    }

    /**
     * For example, 2,500,000,000 ns after the start gives 2.5 seconds.
     */
    private fun elapsedSeconds(session: CaptureSession): Double =
        (nanoTime() - session.startedAtNanos) / 1_000_000_000.0

    /**
     * The limit is checked before each read, so the last chunk can add up to 640 frames past two
     * minutes; those extra bytes are cut off here.
     */
    private fun capAtAsrDuration(pcm: ByteArray): ByteArray =
        if (pcm.size > MAX_RECORD_PCM_BYTES) pcm.copyOf(MAX_RECORD_PCM_BYTES) else pcm

    companion object {
        const val SAMPLE_RATE: Int = 16_000
        const val MAX_RECORD_SECONDS: Double = 120.0
        /**
         * 16,000 samples/s × 2 bytes × 120 s = 3,840,000 bytes.
         */
        val MAX_RECORD_PCM_BYTES: Int = (SAMPLE_RATE * 2 * MAX_RECORD_SECONDS).toInt()
        /**
         * At 16 kHz, 640 frames are 40 ms of audio per read.
         */
        const val READ_CHUNK_FRAMES = 640
        private const val THREAD_JOIN_TIMEOUT_MS = 500L

        fun wav(pcm: ByteArray, sampleRate: Int = SAMPLE_RATE): ByteArray =
            WavCodec.encode(pcm, sampleRate)
    }
}
