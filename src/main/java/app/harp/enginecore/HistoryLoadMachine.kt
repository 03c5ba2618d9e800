/*
 * Models loading a history as a transition function: each state and event pair maps to a new state
 * with an ordered list of effects, or to Invalid with a reason. A load starts from Recent, may
 * wait on one pending Operation, and ends in Ready or Failed. Close is accepted from any state,
 * and results that arrive once Closed yield only Discard.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

class HistoryLoadMachine<History> :
    StateMachine<HistoryLoadMachine.State, HistoryLoadMachine.Event<History>, HistoryLoadMachine.Effect<History>> {

    enum class Operation { SEND, EDIT, EDIT_REPLY, SELECT_REPLY, REGENERATE, CONTINUE, SWITCH_BRANCH, SYNC }

    sealed interface State {
        data object Recent : State
        data object Loading : State
        data object Ready : State
        data class Failed(val message: String) : State
        data object Closed : State
        data class Waiting(val operation: Operation) : State
    }

    sealed interface Event<out History> {
        data object Start : Event<Nothing>
        data class Loaded<History>(val history: History) : Event<History> {
            /**
             * The fixed text keeps the history payload out of the event's printed form.
             */
            override fun toString(): String = "HistoryLoaded"
        }
        data class Failed(val message: String) : Event<Nothing>
        data object Close : Event<Nothing>
        data class Wait(val operation: Operation) : Event<Nothing>
        data object CancelWait : Event<Nothing>
    }

    sealed interface Effect<out History> {
        data object Load : Effect<Nothing>
        data object Notify : Effect<Nothing>
        data object CancelPending : Effect<Nothing>
        data class Install<History>(val history: History) : Effect<History> {
            override fun toString(): String = "InstallHistory"
        }
        data object CompleteReady : Effect<Nothing>
        data object CompleteUnavailable : Effect<Nothing>
        data class ReportFailure(val message: String) : Effect<Nothing>
        data object CancelLoad : Effect<Nothing>
        data object Discard : Effect<Nothing>
    }

    override fun transition(state: State, event: Event<History>): Transition<State, Effect<History>> = when (event) {
        Event.Start -> when (state) {
            State.Recent -> Transition.Move(State.Loading, listOf(Effect.Load))
            else -> Transition.Invalid("history load already started")
        }
        is Event.Wait -> when (state) {
            // Only an active load can wait, so a second Wait while already Waiting is rejected.
            State.Loading -> Transition.Move(State.Waiting(event.operation), listOf(Effect.Notify))
            else -> Transition.Invalid("history command cannot wait in $state")
        }
        is Event.Loaded -> when (state) {
            // A result is accepted whether or not an operation is waiting, and Install comes
            // before CompleteReady and Notify in the list.
            State.Loading, is State.Waiting -> Transition.Move(
                State.Ready,
                listOf(Effect.Install(event.history), Effect.CompleteReady, Effect.Notify),
            )
            // A load that finishes after Close stays Closed and is dropped through Discard.
            State.Closed -> Transition.stay(state, listOf(Effect.Discard))
            else -> Transition.Invalid("history completion without an active load")
        }
        is Event.Failed -> when (state) {
            State.Loading, is State.Waiting -> Transition.Move(
                State.Failed(event.message),
                listOf(Effect.CompleteUnavailable, Effect.ReportFailure(event.message), Effect.Notify),
            )
            State.Closed -> Transition.stay(state, listOf(Effect.Discard))
            else -> Transition.Invalid("history failure without an active load")
        }
        // Cancelling returns to Loading, so the load can still complete or take another Wait.
        Event.CancelWait -> when (state) {
            is State.Waiting -> Transition.Move(State.Loading, listOf(Effect.CancelPending, Effect.Notify))
            else -> Transition.Invalid("no history command to cancel")
        }
        // Close never returns Invalid, even when already Closed, and emits its cancel and
        // CompleteUnavailable effects again each time.
        Event.Close -> Transition.Move(
            State.Closed,
            listOf(Effect.CancelPending, Effect.CancelLoad, Effect.CompleteUnavailable),
        )
    }
}
