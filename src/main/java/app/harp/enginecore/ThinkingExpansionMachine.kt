/*
 * Keeps the set of expanded message IDs as an immutable set that changes only through transition.
 * Toggle adds or removes one ID, and Clear empties the set. Neither event produces any side
 * effect.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object ThinkingExpansionMachine :
    StateMachine<ThinkingExpansionMachine.State, ThinkingExpansionMachine.Event, Unit> {

    data class State(
        val expanded: Set<String> = emptySet(),
    ) {
        fun contains(messageID: String): Boolean = expanded.contains(messageID)
    }

    sealed interface Event {
        data class Toggle(val messageID: String) : Event
        data object Clear : Event
    }

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Unit> =
        when (event) {
            is Event.Toggle -> Transition.Move(
                state.copy(
                    expanded = if (event.messageID in state.expanded) {
                        state.expanded - event.messageID
                    } else {
                        state.expanded + event.messageID
                    },
                ),
            )

            // Clearing a set that is already empty returns the same state, so no new State is
            // built when nothing would change.
            Event.Clear -> if (state.expanded.isEmpty()) Transition.Move(state) else Transition.Move(State())
        }
}
