/*
 * Runs one camera capture from access check through capture, reading the saved file and cleanup,
 * as a pure function that returns the next state and a list of effects for the caller to carry
 * out. Events report the results of those effects back in. The file path is kept in state from
 * Capturing through Reading so that later steps can read or delete it. Any event that does not
 * match the current state yields Transition.Invalid.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object CameraCaptureMachine : StateMachine<CameraCaptureMachine.State, CameraCaptureMachine.Event, CameraCaptureMachine.Effect> {
    enum class Access {
        UNAVAILABLE,
        DENIED,
        GRANTED,
    }

    sealed interface Event {
        data class Open(val access: Access) : Event
        data class PermissionResult(val granted: Boolean) : Event
        data class CapturePrepared(val filePath: String) : Event
        data class CaptureResult(val saved: Boolean) : Event
        data class ImageRead(val data: ByteArray?) : Event
    }

    sealed interface State {
        data object Idle : State
        data object RequestingPermission : State
        data object PreparingCapture : State
        data class Capturing(val filePath: String) : State
        data class Reading(val filePath: String) : State
    }

    sealed interface Effect {
        data object RequestPermission : Effect
        data object PrepareCapture : Effect
        data class LaunchCapture(val filePath: String) : Effect
        data class ReadCapture(val filePath: String) : Effect
        data object ReportReadFailure : Effect
        data class DeliverImage(val data: ByteArray) : Effect
        data class DeleteCapture(val filePath: String) : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        // Only Idle accepts Open, so an Open that arrives while a capture is under way falls
        // through to Invalid.
        state == State.Idle && event is Event.Open -> when (event.access) {
            Access.UNAVAILABLE -> Transition.Move(State.Idle)
            Access.DENIED -> Transition.Move(State.RequestingPermission, listOf(Effect.RequestPermission))
            Access.GRANTED -> Transition.Move(State.PreparingCapture, listOf(Effect.PrepareCapture))
        }
        state == State.RequestingPermission && event is Event.PermissionResult -> if (event.granted) {
            Transition.Move(State.PreparingCapture, listOf(Effect.PrepareCapture))
        } else {
            Transition.Move(State.Idle)
        }
        // The path comes from the result of PrepareCapture and is stored in state, so later events
        // do not need to carry it.
        state == State.PreparingCapture && event is Event.CapturePrepared ->
            Transition.Move(State.Capturing(event.filePath), listOf(Effect.LaunchCapture(event.filePath)))

        state is State.Capturing && event is Event.CaptureResult -> if (event.saved) {
            Transition.Move(State.Reading(state.filePath), listOf(Effect.ReadCapture(state.filePath)))
        } else {
            // A capture that was not saved still gets its file deleted before the machine returns
            // to Idle.
            Transition.Move(State.Idle, listOf(Effect.DeleteCapture(state.filePath)))
        }
        // Every read outcome returns to Idle with DeleteCapture listed first. Null data, such as
        // from a failed read, becomes ReportReadFailure instead of DeliverImage.
        state is State.Reading && event is Event.ImageRead ->
            Transition.Move(
                State.Idle,
                listOf(
                    Effect.DeleteCapture(state.filePath),
                    event.data?.let(Effect::DeliverImage) ?: Effect.ReportReadFailure,
                ),
            )
        else -> Transition.Invalid("Invalid camera capture transition")
    }
}
