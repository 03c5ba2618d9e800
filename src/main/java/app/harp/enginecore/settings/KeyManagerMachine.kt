/*
 * Decides, for each key-manager state and incoming event, the next state and the effects to run,
 * without doing any work itself. The caller runs effects such as AddKey, ActivateKey or DeleteKey
 * and reports their outcomes back as events like AddSucceeded, Activated or Failed. Every state
 * carries the key list and active id, so each transition copies them forward unless an event
 * supplies new ones. Requests that arrive while an add is in flight or an error is shown are
 * ignored, and result events that don't fit the current state come back as Invalid.
 */
package app.harp.enginecore.settings

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure state machine for the API-key manager.
 *
 * Work such as storing, activating or deleting a key is requested through
 * Effects; the results are fed back as Events.
 */
object KeyManagerMachine : StateMachine<
        KeyManagerMachine.State, KeyManagerMachine.Event, KeyManagerMachine.Effect> {

    /** Metadata for one stored key; only the masked form is kept. */
    data class KeyRow(val id: String, val masked: String)

    /**
     * Every variant exposes keys and activeID, so the Failed event and DismissError can rebuild a
     * state from whichever variant they are in without losing the list.
     */
    sealed interface State {
        val keys: List<KeyRow>
        val activeID: String?

        data class Ready(override val keys: List<KeyRow>, override val activeID: String?) : State

        /** An add is in flight; new add, activate and delete requests are ignored. */
        data class Adding(override val keys: List<KeyRow>, override val activeID: String?) : State

        /** An operation failed with [message]. */
        data class Failed(
            override val keys: List<KeyRow>,
            override val activeID: String?,
            val message: String
        ) : State
    }

    sealed interface Event {
        data class Start(val keys: List<KeyRow>, val activeID: String?) : Event

        data class AddRequested(val key: String) : Event {
            /**
             * The raw key is left out of the string form, so logging this event does not print it.
             */
            override fun toString(): String = "AddRequested(***)"
        }

        /** An add finished; carries the updated key list and active key. */
        data class AddSucceeded(val keys: List<KeyRow>, val activeID: String?) : Event

        /**
         * This moves Ready or Adding into State.Failed and keeps their keys. A second failure
         * while already Failed is Invalid, not overwritten.
         */
        data class Failed(val message: String) : Event

        data object DismissError : Event

        data class ActivateRequested(val id: String) : Event

        data class Activated(val keys: List<KeyRow>, val activeID: String?) : Event

        data class DeleteRequested(val id: String) : Event
    }

    sealed interface Effect {
        /** Asks for [key] to be added. */
        data class AddKey(val key: String) : Effect

        data class ActivateKey(val id: String) : Effect

        data class DeleteKey(val id: String) : Effect

        data object NotifyChanged : Effect
    }

    /**
     * No keys and no active id until a Start event supplies the stored list.
     */
    val initialState: State = State.Ready(emptyList(), null)

    override fun transition(state: State, event: Event): Transition<State, Effect> {
        return when (event) {
            is Event.Start -> Transition.Move(State.Ready(event.keys, event.activeID))

            is Event.AddRequested -> when (state) {
                is State.Ready -> Transition.Move(
                    State.Adding(state.keys, state.activeID),
                    listOf(Effect.AddKey(event.key))
                )
                is State.Adding, is State.Failed -> Transition.Ignore
            }

            is Event.AddSucceeded -> when (state) {
                is State.Adding -> Transition.Move(
                    State.Ready(event.keys, event.activeID),
                    listOf(Effect.NotifyChanged)
                )
                is State.Ready, is State.Failed ->
                    Transition.Invalid("add succeeded outside adding")
            }

            is Event.Failed -> when (state) {
                is State.Adding, is State.Ready -> Transition.Move(
                    State.Failed(state.keys, state.activeID, event.message)
                )
                is State.Failed -> Transition.Invalid("failure while showing an error")
            }

            // DismissError leaves Failed for Ready with the same keys. Any other state makes it
            // Invalid.
            Event.DismissError -> when (state) {
                is State.Failed -> Transition.Move(State.Ready(state.keys, state.activeID))
                else -> Transition.Invalid("dismiss without error")
            }

            is Event.ActivateRequested -> when (state) {
                is State.Ready -> if (event.id == state.activeID) {
                    // For example, with activeID "k1", ActivateRequested("k1") is Invalid and
                    // emits no effect.
                    Transition.Invalid("key already active")
                } else {
                    // The state is returned unchanged, so it is still Ready when Activated
                    // arrives, and that event supplies the new list.
                    Transition.Move(state, listOf(Effect.ActivateKey(event.id)))
                }
                is State.Adding, is State.Failed -> Transition.Ignore
            }

            is Event.Activated -> when (state) {
                is State.Ready -> Transition.Move(
                    State.Ready(event.keys, event.activeID),
                    listOf(Effect.NotifyChanged)
                )
                else -> Transition.Invalid("activated outside ready")
            }

            is Event.DeleteRequested -> when (state) {
                is State.Ready -> {
                    // The active key cannot be deleted from this screen.
                    if (event.id == state.activeID) {
                        // activeID may be null, and a non-null id never equals null, so with no
                        // active key every delete reaches the else branch.
                        Transition.Invalid("cannot delete the active key here")
                    } else {
                        // The deleted row stays in keys here, because only later events such as
                        // Start, AddSucceeded or Activated replace the list.
                        Transition.Move(state, listOf(Effect.DeleteKey(event.id)))
                    }
                }
                is State.Adding, is State.Failed -> Transition.Ignore
            }
        }
    }
}
