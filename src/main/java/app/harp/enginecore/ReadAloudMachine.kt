package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Message read-aloud lifecycle as a pure [app.harp.statekit.StateMachine].
 *
 * Lane invariant: one active read-aloud at a time. A second `Play` interrupts
 * the first (the current playback is stopped before starting the next).
 */
object ReadAloudMachine : StateMachine<ReadAloudMachine.State, ReadAloudMachine.Event, ReadAloudMachine.Effect> {

    /** Read-aloud lifecycle state. [messageID] names the message being spoken. */
    sealed interface State {
        val messageID: String?

        /** Nothing is playing and nothing is starting. The initial state. */
        data object Idle : State {
            // Idle is the only state without a message, so messageID is null here.
            override val messageID: String?
                get() = null
        }

        /** Synthesis requested; waiting for the first audio frame. */
        data class Requesting(override val messageID: String) : State

        /** Audio is playing. */
        data class Playing(override val messageID: String) : State

        /** Playback paused; can resume. */
        data class Paused(override val messageID: String) : State

        /** Synthesis/playback failed; recoverable by starting another Play. */
        data class Failed(override val messageID: String, val message: String) : State
    }

    /** TTS events inbound to the machine. */
    sealed interface Event {
        /** Start speaking [text] for [messageID] (interrupts any current one). */
        data class Play(val messageID: String, val text: String) : Event
        /** Pause the current utterance. */
        data object Pause : Event
        /** Resume a paused utterance. */
        data object Resume : Event
        /** Stop and return to idle. */
        data object Stop : Event
        /** The synthesizer produced its first audio chunk. */
        data object FirstAudio : Event
        /** Synthesis/playback completed normally. */
        data object Finished : Event
        /** Synthesis/playback failed. */
        data class Error(val message: String) : Event
    }

    /** TTS effects outbound from the machine. */
    sealed interface Effect {
        /** Synthesize [text] to speech. */
        data class Synthesize(val text: String) : Effect
        /** Pause the player. */
        data object PausePlayer : Effect
        /** Resume the player. */
        data object ResumePlayer : Effect
        /** Stop the player. */
        data object StopPlayer : Effect
    }

    /**
     * Any state/event pair not listed falls to Ignore with no effects, e.g. Stop in Idle or
     * Failed, or Resume while Playing. Play from Failed always restarts, even for the same
     * message, because the toggle-off check runs only from active states.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        // Idle/Failed + Play => start synthesizing.
        (state is State.Idle || state is State.Failed) && event is Event.Play ->
            Transition.Move(State.Requesting(event.messageID), listOf(Effect.Synthesize(event.text)))

        // Requesting / Playing / Paused + Play => interrupt and read the new
        // one (one read-aloud lane, last wins). Same id pressed twice ⇒ stop.
        state is State.Requesting && event is Event.Play -> playFrom(state.messageID, event)
        state is State.Playing && event is Event.Play -> playFrom(state.messageID, event)
        state is State.Paused && event is Event.Play -> playFrom(state.messageID, event)

        // Requesting + FirstAudio => Playing.
        state is State.Requesting && event == Event.FirstAudio ->
            Transition.Move(State.Playing(state.messageID))

        // Playing + Pause => Paused.
        state is State.Playing && event == Event.Pause ->
            Transition.Move(State.Paused(state.messageID), listOf(Effect.PausePlayer))
        // Finished while Paused is likewise ignored. Only Resume, Stop or Play leave Paused.
        state is State.Paused && event == Event.Resume ->
            Transition.Move(State.Playing(state.messageID), listOf(Effect.ResumePlayer))

        // Stop from any active state => Idle.
        (state is State.Requesting || state is State.Playing || state is State.Paused) &&
            event == Event.Stop ->
            Transition.Move(State.Idle, listOf(Effect.StopPlayer))

        // Finished from audio states => Idle.
        (state is State.Playing || state is State.Requesting) && event == Event.Finished ->
            Transition.Move(State.Idle)

        // Error from an active state => Failed.
        state is State.Requesting && event is Event.Error -> failFrom(state.messageID, event)
        // An Error while Paused matches no branch and is ignored, so the message stays Paused.
        state is State.Playing && event is Event.Error -> failFrom(state.messageID, event)

        else -> Transition.Ignore
    }

    private fun playFrom(currentID: String, event: Event.Play): Transition<State, Effect> =
        // Pressing play on the SAME message toggles it off (last-wins lane).
        if (currentID == event.messageID) {
            Transition.Move(State.Idle, listOf(Effect.StopPlayer))
        } else {
            // StopPlayer comes before Synthesize so the old utterance is stopped before the new
            // one starts, keeping a single active lane.
            Transition.Move(
                State.Requesting(event.messageID),
                listOf(Effect.StopPlayer, Effect.Synthesize(event.text)),
            )
        }

    /**
     * StopPlayer is emitted even from Requesting, before any audio played. The error text is kept
     * in Failed until the next Play.
     */
    private fun failFrom(messageID: String, event: Event.Error): Transition<State, Effect> =
        Transition.Move(State.Failed(messageID, event.message), listOf(Effect.StopPlayer))
}
