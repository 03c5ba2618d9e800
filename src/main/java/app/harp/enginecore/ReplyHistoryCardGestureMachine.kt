/*
 * Maps drag, release and cancel events onto a two-state pull gesture and returns the next state
 * plus the effects for the caller to perform. From Idle, a pull starts only once the drag reaches
 * the dead zone. While Pulling, each drag recomputes armed and emits a haptic only when it turns
 * on. Release or cancel returns to Idle with exactly one effect, commit or reset. Release or
 * cancel from Idle yields Invalid, so callers must send them only after a drag has started a pull.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure gesture semantics for the ReplyHistoryCard pull-down apply affordance.
 *
 * A pull becomes armed once it passes [TRIGGER_DISTANCE] while applying is allowed; releasing an
 * armed pull, or releasing fast enough, emits [Effect.CommitApplyVersion].
 */
object ReplyHistoryCardGestureMachine : StateMachine<
    ReplyHistoryCardGestureMachine.State,
    ReplyHistoryCardGestureMachine.Event,
    ReplyHistoryCardGestureMachine.Effect,
    > {
    sealed interface State {
        data object Idle : State
        data class Pulling(val armed: Boolean) : State
    }

    sealed interface Event {
        data class Drag(val translationY: Double, val canApply: Boolean) : Event
        data class Release(val velocityY: Double, val canApply: Boolean) : Event
        data object Cancel : Event
    }

    sealed interface Effect {
        data object HapticArmed : Effect
        data object CommitApplyVersion : Effect
        data object Reset : Effect
    }

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> = when (state) {
        State.Idle -> when (event) {
            is Event.Drag -> {
                // A translation of 3.5 is ignored, so small jitter never enters Pulling; exactly
                // 4.0 starts a pull.
                if (event.translationY < DEADZONE) {
                    Transition.Ignore
                } else {
                    // A first drag can arm at once: translationY 80 with canApply true gives
                    // Pulling(true) plus HapticArmed.
                    val armed = event.canApply && event.translationY >= TRIGGER_DISTANCE
                    Transition.Move(
                        state = State.Pulling(armed),
                        effects = if (armed) listOf(Effect.HapticArmed) else emptyList(),
                    )
                }
            }
            is Event.Release -> Transition.Invalid("ReplyHistoryCardGesture: release requires active pull")
            Event.Cancel -> Transition.Invalid("ReplyHistoryCardGesture: cancel requires active pull")
        }

        is State.Pulling -> when (event) {
            is Event.Drag -> {
                val armed = event.canApply && event.translationY >= TRIGGER_DISTANCE
                // An unchanged armed value keeps the state, so the haptic fires once per arming.
                // Dropping below 72, or canApply turning false, disarms with no effect, and
                // crossing 72 again re-arms with a new haptic.
                if (armed == state.armed) {
                    Transition.Ignore
                } else {
                    Transition.Move(
                        state = State.Pulling(armed),
                        effects = if (armed) listOf(Effect.HapticArmed) else emptyList(),
                    )
                }
            }
            is Event.Release -> {
                // Velocity alone can commit an unarmed pull: velocityY 700 is at least 680, so it
                // commits. If canApply is false at release, the pull always resets, even when
                // armed.
                val shouldApply = event.canApply &&
                    (state.armed || event.velocityY >= TRIGGER_VELOCITY)
                Transition.Move(
                    state = State.Idle,
                    effects = listOf(
                        if (shouldApply) Effect.CommitApplyVersion else Effect.Reset,
                    ),
                )
            }
            Event.Cancel -> Transition.Move(
                state = State.Idle,
                effects = listOf(Effect.Reset),
            )
        }
    }

    /**
     * These are compared directly against translationY and velocityY, in whatever units the caller
     * supplies.
     */
    const val DEADZONE = 4.0
    const val TRIGGER_DISTANCE = 72.0
    const val TRIGGER_VELOCITY = 680.0
}
