package app.harp.chat

import android.content.Context
import app.harp.android.R
import app.harp.enginecore.ReadAloudMachine
import app.harp.providerkit.SpeechProvider
import app.harp.providerkit.TTSVoice
import app.harp.speech.PCMStreamPlayer
import app.harp.statekit.Store
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Per-chat TTS playback: synthesizes a message on demand and plays it
 * through a [PCMStreamPlayer]. Its state is a pure ReadAloudMachine; this
 * class executes that machine's effects (synthesize, pause, resume, stop)
 * against the actual player.
 *
 * Holds at most one in-flight synthesis ([job]) and one player ([player]) at a
 * time: starting a new synthesis cancels whatever was already running.
 */
internal class ChatReadAloudController(
    private val context: Context,
    private val provider: SpeechProvider,
    private val scope: CoroutineScope,
    private val apiKey: () -> String?,
    private val voice: () -> TTSVoice,
) {
    private var job: Job? = null
    private var player: PCMStreamPlayer? = null

    val store: Store<ReadAloudMachine.State, ReadAloudMachine.Event, ReadAloudMachine.Effect> = Store(
        initial = ReadAloudMachine.State.Idle,
        machine = ReadAloudMachine,
        runner = { effect, send -> run(effect, send) },
    )

    /** Tap: toggle read-aloud for this message. */
    fun toggle(messageID: String, text: String) {
        store.send(ReadAloudMachine.Event.Play(messageID, text))
    }

    fun play(messageID: String, text: String) {
        // Sends Play only when a different message (or none) is current; calling play for the
        // message already being read sends nothing.
        if (store.state.messageID != messageID) toggle(messageID, text)
    }

    /** Stops read-aloud playback. */
    fun stop() {
        store.send(ReadAloudMachine.Event.Stop)
    }

    fun pause() {
        store.send(ReadAloudMachine.Event.Pause)
    }

    /** Counterpart to [pause]: unpauses playback. */
    fun resume() {
        store.send(ReadAloudMachine.Event.Resume)
    }

    // MARK: - Effect execution

    /** Executes one machine effect against the current player. */
    private fun run(effect: ReadAloudMachine.Effect, send: (ReadAloudMachine.Event) -> Unit) {
        when (effect) {
            is ReadAloudMachine.Effect.Synthesize -> synthesize(effect.text, send)
            ReadAloudMachine.Effect.PausePlayer -> player?.pause()
            ReadAloudMachine.Effect.ResumePlayer -> player?.resume()
            ReadAloudMachine.Effect.StopPlayer -> {
                // The job is cancelled before the player is stopped so the collector stops
                // appending PCM to it.
                job?.cancel()
                job = null
                player?.stop()
                player = null
            }
        }
    }

    private fun synthesize(text: String, send: (ReadAloudMachine.Event) -> Unit) {
        // Cancel any in-flight synthesis and stop the current player first.
        job?.cancel()
        job = null
        player?.stop()
        player = null

        val key = apiKey()
        if (key == null) {
            // Any previous job and player are already cleared above, so a missing key leaves
            // nothing playing.
            send(ReadAloudMachine.Event.Error("missing_key"))
            return
        }

        val player = PCMStreamPlayer(context, provider.ttsSampleRate)
        // Reported when the player produces its first audio, not when
        // synthesize() is called.
        player.onFirstAudio = { send(ReadAloudMachine.Event.FirstAudio) }
        // Clear the reference only if no newer player has taken over.
        player.onFinished = {
            send(ReadAloudMachine.Event.Finished)
            player.stop()
            if (this.player === player) this.player = null
        }
        when (val started = player.start()) {
            PCMStreamPlayer.StartResult.Started -> Unit
            is PCMStreamPlayer.StartResult.Failed -> {
                send(ReadAloudMachine.Event.Error(started.error.format(context)))
                return
            }
            PCMStreamPlayer.StartResult.AlreadyActive -> {
                // Audio output is already in use; don't stack a second
                // player on it.
                send(ReadAloudMachine.Event.Error(context.getString(R.string.chat_list_audio_busy)))
                return
            }
        }
        // Stored only after start() returns Started, so a failed or busy player is never kept or
        // later paused, resumed or stopped.
        this.player = player

        // Read the voice once for the whole synthesis.
        val voice = voice()
        // Overwriting is safe because the previous job was cancelled at the top of this method.
        job = scope.launch {
            try {
                provider.synthesize(text, voice, key).collect { pcm -> player.append(pcm) }
                // Reached only when the flow completes normally; after a failure the player never
                // gets finishInput().
                player.finishInput()
            } catch (cancellation: CancellationException) {
                // Cancellation must propagate. Without this clause a stop or a newer synthesis
                // would fall into the generic catch and be reported as an Error.
                throw cancellation
            } catch (e: Exception) {
                send(
                    ReadAloudMachine.Event.Error(e.message ?: e.javaClass.simpleName),
                )
            }
        }
    }
}
