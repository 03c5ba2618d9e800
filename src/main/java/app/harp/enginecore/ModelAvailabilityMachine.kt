/*
 * Runs model availability tests as a state machine: a request from Idle or Done enters Testing and
 * emits the effect that starts a test, and the finishing event records its result in Done.
 */
package app.harp.enginecore

import app.harp.providerkit.ModelAvailability
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object ModelAvailabilityMachine :
    StateMachine<ModelAvailabilityMachine.State, ModelAvailabilityMachine.Event, ModelAvailabilityMachine.Effect> {

    sealed interface State {
        data object Idle : State
        data object Testing : State
        data class Done(val result: ModelAvailability) : State
    }

    sealed interface Event {
        data object TestRequested : Event
        data class TestFinished(val result: ModelAvailability) : Event
    }

    sealed interface Effect {
        data object TestAvailability : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        (state == State.Idle || state is State.Done) && event == Event.TestRequested -> {
            Transition.Move(State.Testing, listOf(Effect.TestAvailability))
        }
        state == State.Testing && event is Event.TestFinished -> Transition.Move(State.Done(event.result))
        // A second request while a test runs is dropped, so no further test effect is emitted
        // until it finishes.
        state == State.Testing && event == Event.TestRequested -> Transition.Ignore
        // A late result arriving outside of a test run is dropped
        event is Event.TestFinished && state !is State.Testing -> Transition.Ignore
        else -> Transition.Invalid("ModelAvailability: unexpected event")
    }
}
