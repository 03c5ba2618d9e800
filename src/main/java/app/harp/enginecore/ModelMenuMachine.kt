/*
 * Drives a model menu through a closed state, a model page and two sub pages by mapping each state
 * and event pair to a next state plus effects. The caller keeps the current state and passes it
 * back in each time. Moving between open pages emits Dismiss before the next Present effect, and
 * requests that don't fit the state return Invalid.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object ModelMenuMachine : StateMachine<ModelMenuMachine.State, ModelMenuMachine.Event, ModelMenuMachine.Effect> {

    sealed interface State {
        data object Closed : State
        data object Efforts : State
        data object Lengths : State
        data object Models : State
    }

    sealed interface Event {
        data object Close : Event
        data object Open : Event
        data object ShowEfforts : Event
        data object ShowLengths : Event
        data object ShowModels : Event
    }

    sealed interface Effect {
        data object Dismiss : Effect
        data object PresentEfforts : Effect
        data object PresentLengths : Effect
        data object PresentModels : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> =
        when (state) {
            // Open is the only event that leaves Closed, and it presents the model page with no
            // Dismiss. A repeated Close stays closed with no listed effects.
            State.Closed -> when (event) {
                Event.Open -> Transition.Move<State, Effect>(State.Models, listOf(Effect.PresentModels))
                Event.Close,
                -> Transition.Move<State, Effect>(State.Closed)

                Event.ShowModels,
                Event.ShowEfforts,
                Event.ShowLengths,
                -> Transition.Invalid("ModelMenu: menu is not open")
            }

            // Repeating Open or ShowModels keeps the model page without presenting it again.
            State.Models -> when (event) {
                Event.Open,
                Event.ShowModels,
                -> Transition.Move<State, Effect>(State.Models)

                Event.ShowEfforts -> Transition.Move<State, Effect>(
                    State.Efforts,
                    listOf(Effect.Dismiss, Effect.PresentEfforts),
                )
                Event.ShowLengths -> Transition.Move<State, Effect>(
                    State.Lengths,
                    listOf(Effect.Dismiss, Effect.PresentLengths),
                )
                Event.Close -> Transition.Move<State, Effect>(State.Closed, listOf(Effect.Dismiss))
            }

            // Both sub pages share this branch, so each Show event compares against state to tell
            // a repeat from a jump.
            State.Efforts, State.Lengths -> when (event) {
                Event.Open -> Transition.Move<State, Effect>(state)
                Event.Close -> Transition.Move<State, Effect>(State.Closed, listOf(Effect.Dismiss))
                Event.ShowModels -> Transition.Move<State, Effect>(
                    State.Models,
                    listOf(Effect.Dismiss, Effect.PresentModels),
                )
                // Efforts to Lengths is refused. The route goes through ShowModels, then
                // ShowLengths, giving Dismiss, PresentModels, Dismiss, PresentLengths.
                Event.ShowEfforts -> if (state == State.Efforts) Transition.Move<State, Effect>(state)
                else Transition.Invalid("ModelMenu: sub page to sub page")

                Event.ShowLengths -> if (state == State.Lengths) Transition.Move<State, Effect>(state)
                else Transition.Invalid("ModelMenu: sub page to sub page")
            }
        }
}
