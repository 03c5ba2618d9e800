/*
 * Maps each chat-composer state and incoming event to a next state plus an ordered list of effects
 * the caller must carry out, or to an ignore or invalid result. A Draft carries the typed text and
 * attachment count through every state except Empty. normalized() folds an empty draft back into
 * Empty, so the state alone decides which trailing button shows. Sending locks the composer with a
 * fresh Draft and emits Send then ClearInput, and generation ending unlocks it with whatever was
 * typed meanwhile. The branches are checked top to bottom, so an earlier match wins over a later
 * one.
 */
package app.harp.enginecore

import app.harp.domain.isSwiftBlank
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * The turn-coordination machine for the chat input surface. It governs how user input,
 * generation state, history turns and dictation fit together.
 */
object ComposerMachine : StateMachine<ComposerMachine.State, ComposerMachine.Event, ComposerMachine.Effect> {
    sealed interface State {
        data object Empty : State
        data class Editing(val draft: Draft) : State
        data class Locked(val draft: Draft) : State
        data class WaitingForHistory(val draft: Draft) : State
        data class Recording(val draft: Draft) : State
        data class Transcribing(val draft: Draft) : State

        /**
         * Locked and WaitingForHistory both show STOP, so the user sees one stop control whether a
         * reply is generating or a send is still waiting on history.
         */
        val trailingButton: Button
            get() = when (this) {
                Empty -> Button.MIC
                is Editing -> Button.SEND
                is Locked, is WaitingForHistory -> Button.STOP
                is Recording -> Button.RECORDING
                is Transcribing -> Button.BUSY
            }
    }

    sealed interface Event {
        data class TextChanged(val text: String) : Event
        data class AttachmentsChanged(val count: Int) : Event
        data object SendTapped : Event
        data object GenerationStarted : Event
        data object GenerationEnded : Event
        data object WaitForHistory : Event
        data object HistoryReady : Event
        data object WaitCancelled : Event
        data object MicTapped : Event
        data object RecordingStopped : Event
        data object RecordingCancelled : Event
        data class TranscriptReady(val text: String) : Event
        data object TranscriptionFailed : Event
    }

    sealed interface Effect {
        data class Send(val draft: Draft) : Effect
        data object ClearInput : Effect
        data object WaitForHistory : Effect
        data object StartRecording : Effect
        data object StopRecording : Effect
        data class Insert(val text: String) : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        // The draft is parked rather than sent here, and the actual send happens only when
        // HistoryReady arrives.
        state is State.Editing && event == Event.WaitForHistory -> {
            Transition.Move(State.WaitingForHistory(state.draft), listOf(Effect.WaitForHistory))
        }

        // This mirrors SendTapped from Editing, sending the parked draft, which may have been
        // edited while waiting.
        state is State.WaitingForHistory && event == Event.HistoryReady -> {
            Transition.Move(
                State.Locked(Draft()),
                listOf(Effect.Send(state.draft), Effect.ClearInput),
            )
        }

        // Cancelling lands in Empty or Editing depending on whether the parked draft has content.
        state is State.WaitingForHistory && event == Event.WaitCancelled -> Transition.Move(state.draft.normalized())
        state is State.WaitingForHistory && event is Event.TextChanged -> {
            Transition.Move(State.WaitingForHistory(state.draft.copy(text = event.text)))
        }

        state is State.WaitingForHistory && event is Event.AttachmentsChanged -> {
            Transition.Move(State.WaitingForHistory(state.draft.copy(attachmentCount = event.count)))
        }

        // The end of a generation does not release a pending send, which still waits for
        // HistoryReady.
        state is State.WaitingForHistory && event == Event.GenerationEnded -> Transition.stay(state)

        state == State.Empty && event is Event.TextChanged -> {
            // Text that isSwiftBlank counts as blank, with no attachments, normalizes straight
            // back to Empty.
            Transition.Move(Draft(text = event.text).normalized())
        }

        state is State.Editing && event is Event.TextChanged -> {
            Transition.Move(state.draft.copy(text = event.text).normalized())
        }

        // Edits while Locked are kept but not normalized, so the state stays Locked even if the
        // draft becomes empty.
        state is State.Locked && event is Event.TextChanged -> Transition.Move(State.Locked(state.draft.copy(text = event.text)))
        state == State.Empty && event is Event.AttachmentsChanged -> Transition.Move(Draft(attachmentCount = event.count).normalized())
        state is State.Editing && event is Event.AttachmentsChanged -> {
            Transition.Move(state.draft.copy(attachmentCount = event.count).normalized())
        }

        state is State.Locked && event is Event.AttachmentsChanged -> {
            Transition.Move(State.Locked(state.draft.copy(attachmentCount = event.count)))
        }

        // Send carries the draft as it was, and the new Locked draft starts empty so text typed
        // during generation is collected separately.
        state is State.Editing && event == Event.SendTapped -> {
            Transition.Move(
                State.Locked(Draft()),
                listOf(Effect.Send(state.draft), Effect.ClearInput),
            )
        }

        (state == State.Empty || state is State.Locked) && event == Event.SendTapped -> Transition.Ignore
        state == State.Empty && event == Event.GenerationStarted -> Transition.Move(State.Locked(Draft()))
        // A generation started elsewhere keeps the user's current draft instead of discarding it.
        state is State.Editing && event == Event.GenerationStarted -> Transition.Move(State.Locked(state.draft))
        state is State.Locked && event == Event.GenerationStarted -> Transition.Ignore
        // For example, Locked(Draft("hi", 0)) becomes Editing, while Locked(Draft()) becomes
        // Empty.
        state is State.Locked && event == Event.GenerationEnded -> Transition.Move(state.draft.normalized())
        (state == State.Empty || state is State.Editing) && event == Event.GenerationEnded -> Transition.Ignore
        state == State.Empty && event == Event.MicTapped -> {
            Transition.Move(State.Recording(Draft()), listOf(Effect.StartRecording))
        }

        state is State.Editing && event == Event.MicTapped -> {
            Transition.Move(State.Recording(state.draft), listOf(Effect.StartRecording))
        }

        state is State.Locked && event == Event.MicTapped -> Transition.Ignore
        // A second mic tap and an external stop both end recording the same way.
        state is State.Recording && (event == Event.MicTapped || event == Event.RecordingStopped) -> {
            Transition.Move(State.Transcribing(state.draft), listOf(Effect.StopRecording))
        }

        // Cancelling discards any recording and restores the draft held before recording began.
        state is State.Recording && event == Event.RecordingCancelled -> {
            Transition.Move(state.draft.normalized(), listOf(Effect.StopRecording))
        }

        state is State.Transcribing && event is Event.TranscriptReady -> {
            // A space is inserted only when the draft text is non-empty: for example, "Hello" plus
            // "world" gives "Hello world", while "" plus "world" gives "world".
            val text = if (state.draft.text.isEmpty()) event.text else "${state.draft.text} ${event.text}"
            val draft = state.draft.copy(text = text)
            // Insert carries the whole merged text, not just the new transcript.
            Transition.Move(draft.normalized(), listOf(Effect.Insert(draft.text)))
        }

        state is State.Transcribing && event == Event.TranscriptionFailed -> {
            Transition.Move(state.draft.normalized())
        }

        // Unlike RecordingCancelled, this emits no StopRecording effect.
        state is State.Recording && event == Event.TranscriptionFailed -> Transition.Move(state.draft.normalized())
        (state is State.Recording || state is State.Transcribing) && (
            event is Event.TextChanged ||
                event == Event.GenerationEnded ||
                event is Event.AttachmentsChanged
            ) -> Transition.Ignore

        else -> Transition.Invalid("Composer: unexpected event")
    }

    /**
     * This is the single place that decides between Empty and Editing, and it is used on every
     * path that leaves a draft unlocked.
     */
    private fun Draft.normalized(): State = if (isEmpty) State.Empty else State.Editing(this)

    data class Draft(val text: String = "", val attachmentCount: Int = 0) {
        // A draft is empty only when both its text is blank and it has no attachments, so
        // attachments alone keep it non-empty.
        val isEmpty: Boolean get() = text.isSwiftBlank() && attachmentCount == 0
    }

    enum class Button { MIC, SEND, STOP, RECORDING, BUSY }
}
