/*
 * Moves one attachment upload through pending, uploading, uploaded and failed states as a pure
 * function. Callers carry out the returned Upload effect themselves, then report Succeeded or
 * Failed. Retry re-enters Uploading from any failure, and unmatched state–event pairs yield
 * Invalid.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object AttachmentUploadMachine :
    StateMachine<AttachmentUploadMachine.State, AttachmentUploadMachine.Event, AttachmentUploadMachine.Effect> {

    sealed interface State {
        data object Pending : State
        data object Uploading : State
        data class Uploaded(val fileID: String) : State
        data class Failed(val message: String) : State
    }

    sealed interface Event {
        data object Begin : Event
        data class Succeeded(val fileID: String) : Event
        data class Failed(val message: String) : Event
        data object Retry : Event
    }

    sealed interface Effect {
        data object Upload : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> {
        when {
            // Starting and retrying share this branch, so each emits one Upload effect; for
            // example, Failed("timeout") plus Retry moves to Uploading.
            state == State.Pending && event == Event.Begin ||
                state is State.Failed && event == Event.Retry ->
                return Transition.Move(
                    state = State.Uploading,
                    effects = listOf(Effect.Upload),
                )
            // Results count only while Uploading, so a late Succeeded after Failed becomes
            // Invalid.
            state == State.Uploading && event is Event.Succeeded ->
                return Transition.Move(State.Uploaded(fileID = event.fileID))
            state == State.Uploading && event is Event.Failed ->
                return Transition.Move(State.Failed(message = event.message))
            // A repeated Begin after the upload has finished is ignored rather than invalid.
            state is State.Uploaded && event == Event.Begin ->
                return Transition.Ignore
            else -> return Transition.Invalid(reason = "AttachmentUpload: unexpected event")
        }
    }
}
