package app.harp.speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.harp.speech.PCMStreamPlayerMachine.Effect
import app.harp.speech.PCMStreamPlayerMachine.Event
import app.harp.speech.PCMStreamPlayerMachine.State
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class PCMStreamPlayer(
    private val sampleRate: Int,
    private val backend: PlaybackBackend,
    private val mainThread: MainThreadExecutor,
    private val drainPollMs: Long = DRAIN_POLL_MS,
    private val zeroWriteWaitMs: Long = ZERO_WRITE_WAIT_MS,
) {
    /** Builds the Android-backed player from a context. */
    constructor(
        context: Context,
        sampleRate: Int = DEFAULT_SAMPLE_RATE,
    ) : this(
        sampleRate = sampleRate,
        backend = AndroidPlaybackBackend(context.applicationContext, Handler(Looper.getMainLooper())),
        mainThread = AndroidMainThreadExecutor(),
    )

    /**
     * The rate is truncated toward zero, so 22050.9 becomes 22050. Anything below 1.0 becomes 0
     * and fails the check in init.
     */
    constructor(
        context: Context,
        sampleRate: Double,
    ) : this(context, sampleRate.toInt())

    init {
        // Zero or negative rates are rejected here, including those truncated from the Double
        // constructor.
        require(sampleRate > 0) { "sampleRate must be positive: $sampleRate" }
    }

    private val aligner = PcmFrameAligner()

    private var pendingStartResult: StartResult = StartResult.Started

    private val store =
        Store(
            initial = State.Idle,
            machine = PCMStreamPlayerMachine,
            runner = ::runEffect,
        )

    val state: State
        get() = runOnMainBlocking { store.state }

    fun observe(observer: (State) -> Unit): ObservationToken = runOnMainBlocking { store.observe(observer) }

    /** Begin a new playback run. */
    fun start(): StartResult =
        runOnMainBlocking {
            if (store.state != State.Idle) {
                return@runOnMainBlocking StartResult.AlreadyActive
            }
            // Reset before sending Start, because Start runs startTrack synchronously on this
            // thread and startTrack may replace this value with Failed before it is returned
            // below.
            pendingStartResult = StartResult.Started
            sendOnMain(Event.Start)
            pendingStartResult
        }

    fun append(chunk: ByteArray) {
        if (mainThread.isMainThread()) {
            sendOnMain(Event.Append(aligner.append(chunk)))
            return
        }
        // This is captured on the caller's thread. A chunk posted for a run that has since stopped
        // or been replaced is discarded, and the aligner is only touched on the main thread.
        val capturedRunId = currentRunId
        // Copy the chunk so the caller may reuse its buffer before the main thread consumes it.
        val copy = chunk.copyOf()
        mainThread.post {
            if (capturedRunId == currentRunId) sendOnMain(Event.Append(aligner.append(copy)))
        }
    }

    fun finishInput() = dispatchForCurrentRun { sendOnMain(Event.FinishInput) }

    fun pause() = dispatchForCurrentRun { sendOnMain(Event.Pause) }

    fun resume() = dispatchForCurrentRun { sendOnMain(Event.Resume) }

    fun stop() = dispatchForCurrentRun { sendOnMain(Event.Stop) }

    // ---------------------------------------------------------------------
    // Callbacks
    // ---------------------------------------------------------------------

    var onFinished: (() -> Unit)? = null
    var onError: ((SpeechError) -> Unit)? = null
    var onFirstAudio: (() -> Unit)? = null

    sealed interface StartResult {
        data object Started : StartResult
        data object AlreadyActive : StartResult
        data class Failed(
            val error: SpeechError,
            val cause: Throwable? = null,
        ) : StartResult
    }

    private sealed interface WriterCommand {
        data class Write(val pcmBytes: ByteArray) : WriterCommand

        data object Drain : WriterCommand

        data object Abort : WriterCommand
    }

    // ---------------------------------------------------------------------
    // Internal machinery
    // ---------------------------------------------------------------------

    /**
     * Runs [block] on the main thread and waits for its result. Waiting is not cut short by an
     * interrupt; the interrupt flag is restored afterwards and a failure of [block] is rethrown.
     */
    private inline fun <T> runOnMainBlocking(crossinline block: () -> T): T {
        // Runs inline on the main thread. Posting and then waiting there would deadlock, since the
        // posted block could never run.
        if (mainThread.isMainThread()) {
            return block()
        }
        val latch = CountDownLatch(1)
        var value: T? = null
        var failure: Throwable? = null
        mainThread.post {
            try {
                value = block()
            } catch (t: Throwable) {
                failure = t
            } finally {
                latch.countDown()
            }
        }
        var interrupted = false
        while (true) {
            try {
                latch.await()
                break
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
        // This is rethrown on the calling thread, so a failure inside the store surfaces to the
        // caller rather than on the main loop.
        failure?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * Strict active-run dispatch: runs directly on the main thread, otherwise posts to the main loop
     * and rechecks the run id, so events for a run that has already stopped or been replaced are
     * dropped.
     */
    private fun dispatchForCurrentRun(action: () -> Unit) {
        if (mainThread.isMainThread()) {
            action()
            return
        }
        val capturedRunId = currentRunId
        mainThread.post {
            if (capturedRunId == currentRunId) action()
        }
    }

    /**
     * Once the machine is back in Idle, clearing currentRunId makes every event captured and
     * posted for the ended run fail its run-id check and be dropped.
     */
    private fun sendOnMain(event: Event) {
        store.send(event)
        if (store.state == State.Idle) {
            currentRunId = 0L
        }
    }

    private fun runEffect(
        effect: Effect,
        send: (Event) -> Unit,
    ) {
        when (effect) {
            Effect.StartTrack -> startTrack(send)

            is Effect.WriteFrames -> activeSession?.queue?.offer(WriterCommand.Write(effect.pcmBytes))

            Effect.NotifyFirstAudio -> onFirstAudio?.invoke()

            Effect.BeginDrain -> activeSession?.queue?.offer(WriterCommand.Drain)

            Effect.PauseTrack -> {
                activeSession?.let {
                    // Mark paused before pausing the track, so the writer parks in awaitUnpaused
                    // on its next pass instead of writing into a paused track.
                    it.setPaused(true)
                    it.track.pause()
                }
            }

            Effect.ResumeTrack -> {
                activeSession?.let {
                    // Play the track before waking the writer, so resumed writes go to a playing
                    // track.
                    it.track.play()
                    it.setPaused(false)
                }
            }

            Effect.StopTrack -> {
                stopAndReleaseSession()
                // Drop any partial frame held by the aligner so it cannot prefix the next run's
                // audio.
                aligner.reset()
            }

            Effect.NotifyFinished -> onFinished?.invoke()

            is Effect.NotifyError -> onError?.invoke(effect.error)
        }
    }

    /**
     * Bring up a fresh `PlaybackTrack` for this run. Resolves backend allocation synchronously and
     * dispatches either `StartSucceeded` or `StartFailed` back into the machine.
     */
    private fun startTrack(send: (Event) -> Unit) {
        when (val openResult = backend.openTrack(sampleRate)) {
            is PlaybackBackend.OpenResult.Failed -> {
                pendingStartResult = StartResult.Failed(openResult.error, openResult.cause)
                send(Event.StartFailed)
            }
            is PlaybackBackend.OpenResult.Opened -> {
                aligner.reset()
                val session = PlaybackSession(openResult.track, openResult.abandonFocus)
                val thread = Thread({ writerLoop(session, send) }, "harp-pcm-player")
                session.thread = thread
                activeSession = session
                // nextRunId only ever grows from 0, so a live run never has id 0. The value 0
                // therefore marks the absence of a run for posted-event checks.
                nextRunId++
                currentRunId = nextRunId
                pendingStartResult = StartResult.Started
                send(Event.StartSucceeded)
                // Start the writer only after StartSucceeded has been sent.
                thread.start()
            }
        }
    }

    /** Writer-thread loop. Exits on interrupt, track death, or after notifying completion / error. */
    private fun writerLoop(
        session: PlaybackSession,
        send: (Event) -> Unit,
    ) {
        // Total PCM frames the writer has handed to the track this run, used as the drain marker target.
        var framesWritten = 0L
        var finished = false
        // The loop exits after a write error, a drain or an abort. After any of these the writer
        // takes no further commands for this session.
        while (!finished && !Thread.currentThread().isInterrupted) {
            val cmd = try {
                session.queue.take()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
            when (cmd) {
                is WriterCommand.Write -> {
                    val bytes = cmd.pcmBytes
                    var offset = 0
                    while (offset < bytes.size) {
                        if (Thread.currentThread().isInterrupted) return
                        if (!session.awaitUnpaused()) return
                        val written = session.track.write(bytes, offset, bytes.size - offset)
                        when {
                            written < 0 -> {
                                // Write error (or track released out from under us by stop/release).
                                // If we were interrupted, this is a stop-induced teardown — exit silently.
                                if (Thread.currentThread().isInterrupted) return
                                // The failure is reported only while this session is still the
                                // active one, so a stopped or replaced run stays silent.
                                mainThread.post {
                                    if (activeSession === session) {
                                        sendOnMain(Event.OutputFailed(SpeechError.PlaybackOutputFailed(written)))
                                    }
                                }
                                finished = true
                                break
                            }
                            written == 0 -> {
                                // The track accepted nothing; back off briefly unless paused.
                                if (!session.isPaused() && zeroWriteWaitMs > 0) {
                                    try {
                                        Thread.sleep(zeroWriteWaitMs)
                                    } catch (_: InterruptedException) {
                                        Thread.currentThread().interrupt()
                                        return
                                    }
                                }
                            }
                            else -> offset += written
                        }
                    }
                    // This is false only when the loop broke out on a write error.
                    if (offset >= bytes.size) {
                        // This counts two bytes per frame. For example, a 4800-byte chunk adds
                        // 2400 frames, which is 100 ms at 24000 Hz. It only counts when the whole
                        // chunk was written; a chunk cut short by an error is left out.
                        framesWritten += bytes.size.toLong() / 2L
                    }
                }
                WriterCommand.Drain -> {
                    awaitPlaybackDrain(session.track, framesWritten)
                    if (!Thread.currentThread().isInterrupted) {
                        mainThread.post {
                            if (activeSession === session) sendOnMain(Event.DrainCompleted)
                        }
                    }
                    finished = true
                }
                WriterCommand.Abort -> {
                    // Explicit abort from stopAndReleaseSession.
                    finished = true
                }
            }
        }
    }

    /** Block the writer thread until the played head has reached `targetFrames`. */
    private fun awaitPlaybackDrain(
        track: PlaybackTrack,
        targetFrames: Long,
    ) {
        // If nothing was written this run, drain completes at once without touching the track.
        if (targetFrames <= 0L) return

        val latch = CountDownLatch(1)
        // The marker is armed before the head position is read. A drain that completes between the
        // two steps is then still seen, by either the callback or the check.
        track.setDrainMarker(targetFrames) { latch.countDown() }

        // Fallback poll in case the backend's drain-marker callback isn't delivered; the
        // playback head position is authoritative.
        if (track.playbackHeadFrames >= targetFrames) return

        while (!Thread.currentThread().isInterrupted) {
            val reached = try {
                latch.await(drainPollMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
            if (reached) return
            if (track.playbackHeadFrames >= targetFrames) return
        }
    }

    private fun stopAndReleaseSession() {
        val session = activeSession ?: return
        // Clear this first so writer posts that are still queued fail their `activeSession ===
        // session` check and send no OutputFailed or DrainCompleted for a run that is stopping.
        activeSession = null
        val thread = session.thread
        thread?.interrupt()
        // Clear the pause flag so a writer thread parked in awaitUnpaused() observes interrupt.
        session.setPaused(false)
        // Drop pending data so the writer's current blocking write is the last thing it tries.
        session.queue.clear()
        // Abort wakes a writer blocked in take() even if the interrupt was consumed elsewhere.
        session.queue.offer(WriterCommand.Abort)
        // Clear any pending drain marker so its callback can't fire against a stopped track.
        session.track.clearDrainMarker()
        session.track.stop()
        if (thread != null) {
            try {
                // Waiting is capped. If the writer is still blocked after the timeout, the track
                // is released anyway and its next write returns a negative result, which is
                // ignored once the thread is interrupted.
                thread.join(THREAD_JOIN_TIMEOUT_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        session.track.release()
        session.abandonFocus()
    }

    /**
     * One actively playing run: the owned track, its writer thread, and the queue and pause state
     * they share.
     */
    private class PlaybackSession(
        val track: PlaybackTrack,
        val abandonFocus: () -> Unit,
        val queue: LinkedBlockingQueue<WriterCommand> = LinkedBlockingQueue(),
        var thread: Thread? = null,
    ) {
        private val pauseLock = ReentrantLock()
        private val resumedCondition: Condition = pauseLock.newCondition()
        private var paused = false

        fun isPaused(): Boolean = pauseLock.withLock { paused }

        fun setPaused(value: Boolean) {
            pauseLock.withLock {
                paused = value
                if (!value) resumedCondition.signalAll()
            }
        }

        /**
         * Block while paused. Returns false if the thread was interrupted while waiting, in
         * which case the caller should exit its loop without dispatching any event.
         */
        fun awaitUnpaused(): Boolean = pauseLock.withLock {
            try {
                // The interrupt check in the condition covers an interrupt set before the lock was
                // taken, which await alone would turn into an exception.
                while (paused && !Thread.currentThread().isInterrupted) {
                    resumedCondition.await()
                }
                !Thread.currentThread().isInterrupted
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
        }
    }

    private var activeSession: PlaybackSession? = null

    /**
     * This is written on the main thread and read from caller threads when events are posted.
     */
    @Volatile
    private var currentRunId: Long = 0L
    /**
     * Only touched on the main thread, inside startTrack.
     */
    private var nextRunId: Long = 0L

    companion object {
        const val DEFAULT_SAMPLE_RATE = 24_000
        private const val THREAD_JOIN_TIMEOUT_MS = 500L
        private const val DRAIN_POLL_MS = 25L
        private const val ZERO_WRITE_WAIT_MS = 10L
    }
}
