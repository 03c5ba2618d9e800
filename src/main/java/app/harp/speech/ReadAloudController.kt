/*
 * Turns play and stop requests into events on a ReadAloudMachine store and carries out the effects
 * that store emits. A Synthesize effect tears down any earlier stream, builds a player, routes its
 * callbacks back into the store as events, and launches a coroutine that feeds provider audio
 * chunks into that player. Pause, resume and stop effects act on whichever player is current. The
 * player and task fields are shared state, changed only from the store's effect runner.
 */
package app.harp.speech

import android.content.Context
import app.harp.enginecore.ReadAloudMachine
import app.harp.providerkit.ProviderError
import app.harp.providerkit.SpeechProvider
import app.harp.providerkit.TTSVoice
import app.harp.statekit.Store
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Drives the ReadAloudMachine store: the provider's synthesize() is streamed
 *  through a PCM player (the factory is injectable so tests can substitute a
 *  fake); the machine's player effects handle pause, resume and teardown. */
class ReadAloudController(
    private val provider: SpeechProvider,
    private val apiKey: () -> String?,
    private val voice: () -> TTSVoice,
    private val scope: CoroutineScope,
    playerFactory: (sampleRate: Double) -> ReadAloudPlayer,
    private val errorMessage: (SpeechError) -> String,
) {
    /**
     * Runs effects on the main dispatcher under a SupervisorJob, so one failed synthesis doesn't
     * cancel the scope for later ones.
     */
    constructor(context: Context, provider: SpeechProvider, apiKey: () -> String?, voice: () -> TTSVoice) :
        this(
            provider, apiKey, voice,
            CoroutineScope(SupervisorJob() + Dispatchers.Main),
            { sampleRate: Double -> PcmReadAloudPlayer(PCMStreamPlayer(context.applicationContext, sampleRate)) },
            { error -> error.format(context.applicationContext) },
        )

    private val playerFactory = playerFactory
    private var player: ReadAloudPlayer? = null
    private var task: Job? = null

    val store = Store(
        initial = ReadAloudMachine.State.Idle,
        machine = ReadAloudMachine,
        runner = { effect, send ->
            when (effect) {
                is ReadAloudMachine.Effect.Synthesize -> synthesize(effect.text, send)
                ReadAloudMachine.Effect.PausePlayer -> player?.pause()
                ReadAloudMachine.Effect.ResumePlayer -> player?.resume()
                ReadAloudMachine.Effect.StopPlayer -> stopPlayer()
            }
        },
    )

    fun toggle(messageID: String, text: String) =
        store.send(ReadAloudMachine.Event.Play(messageID, text))
    fun stop() = store.send(ReadAloudMachine.Event.Stop)

    private fun synthesize(text: String, send: (ReadAloudMachine.Event) -> Unit) {
        // Cancels the old stream and drops the old player first, so chunks from an earlier request
        // never reach the new player.
        task?.cancel(); task = null
        player?.stop(); player = null
        // With no key, only an Error event is sent and nothing is created.
        val key = apiKey() ?: run { send(ReadAloudMachine.Event.Error(MISSING_KEY)); return }
        val p = playerFactory(provider.ttsSampleRate).apply {
            onFirstAudio = { send(ReadAloudMachine.Event.FirstAudio) }
            onFinished = { send(ReadAloudMachine.Event.Finished) }
            onError = { send(ReadAloudMachine.Event.Error(errorMessage(it))) }
        }
        player = p
        // A non-null result from start() means it failed, so an Error event is sent and no stream
        // task is launched.
        p.start()?.let { send(ReadAloudMachine.Event.Error(errorMessage(it))); return }
        task = scope.launch {
            try {
                provider.synthesize(text, voice(), key).collect { chunk ->
                    if (!isActive) return@collect
                    // The isActive check drops chunks that arrive after cancellation.
                    p.append(chunk)
                }
                p.finishInput()
            } catch (cancel: CancellationException) {
                // Rethrows cancellation so it ends the coroutine normally instead of being
                // reported as an Error event.
                throw cancel
            } catch (e: Exception) {
                // A failure after cancellation is not reported.
                if (!isActive) return@launch
                send(ReadAloudMachine.Event.Error(describe(e)))
            }
        }
    }

    private fun stopPlayer() {
        task?.cancel(); task = null
        val p = player ?: return
        player = null
        // Clears the callbacks before stopping, so the stop can't send Finished or Error back into
        // the store.
        p.onFinished = null; p.onError = null
        p.stop()
    }

    /**
     * A ProviderError gives its own description; other exceptions use their message, or toString
     * when there is none.
     */
    private fun describe(error: Exception): String =
        if (error is ProviderError) error.errorDescription else error.message ?: error.toString()

    private companion object {
        // Error text sent when no API key is available.
        const val MISSING_KEY = "missing_key"
    }
}
