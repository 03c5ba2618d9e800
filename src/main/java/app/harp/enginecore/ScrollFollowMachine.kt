package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure state machine governing chat scroll-follow semantics.
 *
 * The machine has no knowledge of Compose, coroutines, or layout —
 * it receives events and returns state transitions with effects.
 *
 * States:
 *   [State.Following] — user is glued to the bottom
 *   [State.Detached]  — user scrolled away from the bottom
 *
 * Events:
 *   [Event.UserDragged]    — scroll gesture with current distance-from-bottom
 *   [Event.ReachedBottom]  — explicit hysteresis crossing event
 *   [Event.JumpTapped]     — user tapped the jump-to-bottom button
 *   [Event.NewMessageSent] — user sent a new message (implied jump to bottom)
 */
object ScrollFollowMachine : StateMachine<ScrollFollowMachine.State, ScrollFollowMachine.Event, ScrollFollowMachine.Effect> {
    sealed interface State {
        data object Following : State
        data object Detached : State
    }

    sealed interface Event {
        data class UserDragged(val distanceFromBottom: Double) : Event
        data object ReachedBottom : Event
        data object JumpTapped : Event
        data object NewMessageSent : Event
    }

    sealed interface Effect {
        data class ScrollToBottom(val animated: Boolean) : Effect
    }

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> {
        // The branches are matched in order. ReachedBottom while Following and UserDragged while
        // Detached both fall through to Ignore.
        return when {
            // Detached → Following: user reached bottom
            state == State.Detached && event is Event.ReachedBottom ->
                Transition.Move(State.Following)

            // Only a distance strictly above DETACH_THRESHOLD detaches, so 80.0 keeps following.
            // While Detached, drags are ignored, even ones that get close to the bottom. Only
            // ReachedBottom, a jump or a send reattaches.
            state == State.Following && event is Event.UserDragged -> {
                if (event.distanceFromBottom > DETACH_THRESHOLD) {
                    Transition.Move(State.Detached)
                } else {
                    Transition.Ignore
                }
            }

            // Any state → Following: jump tapped or new message sent
            (state == State.Following || state == State.Detached) &&
                (event is Event.JumpTapped || event is Event.NewMessageSent) ->
                Transition.Move(
                    State.Following,
                    effects = listOf(Effect.ScrollToBottom(animated = true)),
                )

            else -> Transition.Ignore
        }
    }

    private const val DETACH_THRESHOLD = 80.0
}
