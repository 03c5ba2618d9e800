/*
 * Decides when to warn that a generation combo has become risky. Every event rebuilds the state
 * from the new combo through initialState. Only Apply can emit ShowWarningToast, and only when
 * moving from Safe to a risky combo.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object V4SearchWarningMachine : StateMachine<V4SearchWarningMachine.State, V4SearchWarningMachine.Event, V4SearchWarningMachine.Effect> {
    sealed interface State {
        val combo: GenerationCombo
        data class Safe(override val combo: GenerationCombo) : State
        data class RiskyNotified(override val combo: GenerationCombo) : State
    }
    sealed interface Event {
        data class Sync(val combo: GenerationCombo) : Event
        data class Apply(val combo: GenerationCombo) : Event
    }
    sealed interface Effect { data object ShowWarningToast : Effect }

    /**
     * Starting on a risky combo counts as already notified, so applying that combo again raises no
     * toast.
     */
    fun initialState(combo: GenerationCombo): State =
        if (combo.isV4NonThinkingSearchRisky) State.RiskyNotified(combo) else State.Safe(combo)

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.Sync -> {
            // Sync never warns, and syncing into a risky combo marks it as notified, so a later
            // Apply of a risky combo stays silent.
            val next = initialState(event.combo)
            if (next == state) Transition.Move(state) else Transition.Move(next)
        }
        is Event.Apply -> {
            // Example: from Safe, applying a risky combo gives RiskyNotified and one toast, and
            // applying it again gives none.
            val wasRisky = state is State.RiskyNotified
            val next = initialState(event.combo)
            // Warn only when an applied combo newly becomes risky
            if (!wasRisky && event.combo.isV4NonThinkingSearchRisky) {
                Transition.Move(next, listOf(Effect.ShowWarningToast))
            } else if (next == state) {
                Transition.Move(state)
            } else {
                Transition.Move(next)
            }
        }
    }
}
