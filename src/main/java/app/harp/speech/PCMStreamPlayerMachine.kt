package app.harp.speech

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Lifecycle for a streaming PCM player.
 *
 * The machine models the player lifecycle directly:
 * - track startup begins in `Starting` and a successful start waits for audio in `Active`
 * - the first non-empty append starts streaming
 * - `finishInput` while streaming emits `BeginDrain`; without any audio it finishes at once
 * - `DrainCompleted` after draining returns the player to `Idle`
 *
 * This keeps notification meaning explicit:
 * - `NotifyFirstAudio` means audio was accepted for playback
 * - `NotifyFinished` means playback completed, either after drain or without any audio
 */
object PCMStreamPlayerMachine : StateMachine<
    PCMStreamPlayerMachine.State,
    PCMStreamPlayerMachine.Event,
    PCMStreamPlayerMachine.Effect> {

    /**
     * Shared by Active and Paused so pausing keeps how far the session has progressed and Resume
     * restores it exactly.
     */
    enum class ActiveStage {
        WAITING_FOR_AUDIO,
        STREAMING,
        DRAINING,
    }

    sealed interface State {
        /** Player is stopped and can accept a fresh track start. */
        data object Idle : State

        /** Track startup has been requested and is waiting for the start result. */
        data object Starting : State

        /** Track is active while waiting for audio, streaming it, or draining output. */
        data class Active(val stage: ActiveStage) : State

        /** Streaming output is paused and will resume back into the recorded active stage. */
        data class Paused(val resumeStage: ActiveStage) : State

        /** Output failed; a stop or finished input returns the player to idle. */
        data object Failed : State
    }

    sealed interface Event {
        /** Begin a new playback session. */
        data object Start : Event

        /** Playback start succeeded. */
        data object StartSucceeded : Event

        /** Playback start failed. */
        data object StartFailed : Event

        /** Append a chunk of decoded PCM audio to the stream. */
        data class Append(val pcmBytes: ByteArray) : Event {
            /**
             * Data classes compare array properties by reference, so equality and hash use array
             * contents instead; two Appends with the same bytes are equal.
             */
            override fun equals(other: Any?): Boolean {
                return this === other ||
                    other is Append && pcmBytes.contentEquals(other.pcmBytes)
            }

            override fun hashCode(): Int {
                return pcmBytes.contentHashCode()
            }

            /**
             * Prints every byte value, so the text grows with chunk size.
             */
            override fun toString(): String {
                return "Append(pcmBytes=${pcmBytes.contentToString()})"
            }
        }

        /** Stop the current stream immediately. */
        data object Stop : Event

        /** Pause the currently actively streaming output. */
        data object Pause : Event

        /** Resume the currently paused output. */
        data object Resume : Event

        /** Signal that no more stream input will arrive and playback should drain. */
        data object FinishInput : Event

        /** Signal that the underlying audio track finished draining its buffered frames. */
        data object DrainCompleted : Event

        /** Signal that the underlying output failed asynchronously. */
        data class OutputFailed(val error: SpeechError) : Event
    }

    sealed interface Effect {
        /** Start the underlying audio track. */
        data object StartTrack : Effect

        /** Stop the underlying audio track. */
        data object StopTrack : Effect

        /** Pause the underlying audio track. */
        data object PauseTrack : Effect

        /** Resume the underlying audio track. */
        data object ResumeTrack : Effect

        /** Write the latest PCM bytes to the audio track. */
        data class WriteFrames(val pcmBytes: ByteArray) : Effect {
            /**
             * Compares by array contents for the same reason as Append.
             */
            override fun equals(other: Any?): Boolean {
                return this === other ||
                    other is WriteFrames && pcmBytes.contentEquals(other.pcmBytes)
            }

            override fun hashCode(): Int {
                return pcmBytes.contentHashCode()
            }

            override fun toString(): String {
                return "WriteFrames(pcmBytes=${pcmBytes.contentToString()})"
            }
        }

        /** Notify the caller that the first audio chunk was accepted for playback. */
        data object NotifyFirstAudio : Effect

        /** Begin drain once all stream input has been appended. */
        data object BeginDrain : Effect

        /** Notify the caller that playback completed. */
        data object NotifyFinished : Effect

        /** Notify the caller that playback failed. */
        data class NotifyError(val error: SpeechError) : Effect
    }

    /**
     * Every state and event pair is listed explicitly as Move, Ignore or Invalid, so adding an
     * event forces a decision in each state.
     */
    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> =
        when (state) {
            State.Idle -> when (event) {
                Event.Start -> Transition.Move(
                    State.Starting,
                    listOf(Effect.StartTrack),
                )

                // These can arrive after a session has already returned to Idle, for example
                // DrainCompleted after Stop, so they are dropped rather than treated as errors.
                Event.Stop,
                Event.FinishInput,
                Event.DrainCompleted,
                is Event.OutputFailed -> Transition.Ignore

                Event.StartSucceeded,
                Event.StartFailed,
                is Event.Append,
                Event.Pause,
                Event.Resume -> Transition.Invalid("unexpected $event while idle")
            }

            State.Starting -> when (event) {
                Event.StartSucceeded -> Transition.Move(
                    State.Active(ActiveStage.WAITING_FOR_AUDIO),
                )

                // Returns to Idle without StopTrack or NotifyError; only the state changes.
                Event.StartFailed -> Transition.Move(State.Idle)

                // Stop is not accepted here; the caller must wait for StartSucceeded or
                // StartFailed first.
                Event.Start,
                is Event.Append,
                Event.FinishInput,
                Event.DrainCompleted,
                is Event.OutputFailed,
                Event.Pause,
                Event.Resume,
                Event.Stop -> Transition.Invalid("unexpected $event while starting")
            }

            is State.Active -> when (event) {
                is Event.Append -> transitionAppend(
                    stage = state.stage,
                    pcmBytes = event.pcmBytes,
                ) { stage -> State.Active(stage) }

                Event.FinishInput -> transitionFinishInput(state.stage) { stage ->
                    State.Active(stage)
                }

                Event.DrainCompleted -> transitionDrainCompleted(state.stage)

                is Event.OutputFailed -> transitionOutputFailed(
                    stage = state.stage,
                    error = event.error,
                )

                Event.Pause -> Transition.Move(
                    State.Paused(state.stage),
                    listOf(Effect.PauseTrack),
                )

                // Resume while already active is a no-op, so repeated resumes are harmless.
                Event.Resume -> Transition.Ignore

                Event.Stop -> Transition.Move(
                    State.Idle,
                    listOf(Effect.StopTrack),
                )

                Event.Start,
                Event.StartSucceeded,
                Event.StartFailed -> Transition.Invalid("unexpected $event while active")
            }

            is State.Paused -> when (event) {
                is Event.Append -> transitionAppend(
                    stage = state.resumeStage,
                    pcmBytes = event.pcmBytes,
                ) { stage -> State.Paused(stage) }

                // While paused, input can still finish; the stage advances but the state stays
                // Paused until Resume.
                Event.FinishInput -> transitionFinishInput(state.resumeStage) { stage ->
                    State.Paused(stage)
                }

                Event.DrainCompleted -> transitionDrainCompleted(state.resumeStage)

                is Event.OutputFailed -> transitionOutputFailed(
                    stage = state.resumeStage,
                    error = event.error,
                )

                Event.Resume -> Transition.Move(
                    State.Active(state.resumeStage),
                    listOf(Effect.ResumeTrack),
                )

                // Pause while already paused is a no-op and emits no second PauseTrack.
                Event.Pause -> Transition.Ignore

                Event.Stop -> Transition.Move(
                    State.Idle,
                    listOf(Effect.StopTrack),
                )

                Event.Start,
                Event.StartSucceeded,
                Event.StartFailed -> Transition.Invalid("unexpected $event while paused")
            }

            // StopTrack was already emitted on entering Failed, so leaving it emits nothing; late
            // appends and track callbacks are dropped.
            State.Failed -> when (event) {
                is Event.Append,
                Event.Pause,
                Event.Resume,
                Event.DrainCompleted,
                is Event.OutputFailed -> Transition.Ignore

                Event.FinishInput,
                Event.Stop -> Transition.Move(State.Idle)

                Event.Start,
                Event.StartSucceeded,
                Event.StartFailed -> Transition.Invalid("unexpected $event while failed")
            }
        }

    /**
     * wrapStage keeps the outer state kind, so an append while paused stays Paused with an updated
     * resumeStage.
     */
    private fun transitionAppend(
        stage: ActiveStage,
        pcmBytes: ByteArray,
        wrapStage: (ActiveStage) -> State,
    ): Transition<State, Effect> =
        when (stage) {
            // An empty chunk leaves the stage unchanged, so it never triggers NotifyFirstAudio.
            // WriteFrames is listed before NotifyFirstAudio so the notification follows the write.
            ActiveStage.WAITING_FOR_AUDIO -> {
                if (pcmBytes.isEmpty()) {
                    Transition.Ignore
                } else {
                    Transition.Move(
                        wrapStage(ActiveStage.STREAMING),
                        listOf(
                            Effect.WriteFrames(pcmBytes),
                            Effect.NotifyFirstAudio,
                        ),
                    )
                }
            }

            ActiveStage.STREAMING -> {
                if (pcmBytes.isEmpty()) {
                    Transition.Ignore
                } else {
                    // The wrapped state equals the current one, for example Paused(STREAMING)
                    // stays Paused(STREAMING); only the write is emitted.
                    Transition.stay(
                        wrapStage(ActiveStage.STREAMING),
                        listOf(Effect.WriteFrames(pcmBytes)),
                    )
                }
            }

            ActiveStage.DRAINING -> Transition.Invalid("cannot append after finishInput")
        }

    private fun transitionFinishInput(
        stage: ActiveStage,
        wrapStage: (ActiveStage) -> State,
    ): Transition<State, Effect> =
        when (stage) {
            // No audio was ever accepted, so there is nothing to drain: the track stops and
            // NotifyFinished is emitted without NotifyFirstAudio or BeginDrain. A paused session
            // also goes straight to Idle.
            ActiveStage.WAITING_FOR_AUDIO -> Transition.Move(
                State.Idle,
                listOf(Effect.StopTrack, Effect.NotifyFinished),
            )

            // From Paused(STREAMING) this yields Paused(DRAINING), so BeginDrain is emitted while
            // the track is paused.
            ActiveStage.STREAMING -> Transition.Move(
                wrapStage(ActiveStage.DRAINING),
                listOf(Effect.BeginDrain),
            )

            ActiveStage.DRAINING -> Transition.Invalid("finishInput already called")
        }

    /**
     * Only a draining session can complete a drain; DRAINING is reached only through FinishInput.
     */
    private fun transitionDrainCompleted(stage: ActiveStage): Transition<State, Effect> =
        when (stage) {
            ActiveStage.WAITING_FOR_AUDIO,
            ActiveStage.STREAMING -> Transition.Invalid("drain completed before finishInput")

            ActiveStage.DRAINING -> Transition.Move(
                State.Idle,
                listOf(Effect.StopTrack, Effect.NotifyFinished),
            )
        }

    private fun transitionOutputFailed(
        stage: ActiveStage,
        error: SpeechError,
    ): Transition<State, Effect> =
        when (stage) {
            // Input may still be arriving, so the player waits in Failed until the caller sends
            // Stop or FinishInput.
            ActiveStage.WAITING_FOR_AUDIO,
            ActiveStage.STREAMING -> Transition.Move(
                State.Failed,
                listOf(
                    Effect.StopTrack,
                    Effect.NotifyError(error),
                ),
            )

            // FinishInput has already been received here, and a second one would be Invalid, so
            // Failed could only be left by Stop; the session returns to Idle directly instead.
            ActiveStage.DRAINING -> Transition.Move(
                State.Idle,
                listOf(
                    Effect.StopTrack,
                    Effect.NotifyError(error),
                ),
            )
        }
}
