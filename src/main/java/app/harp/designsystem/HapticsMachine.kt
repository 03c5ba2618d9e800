/*
 * Maps a haptics state and an event to the next state plus the effects to run, and does no work of
 * its own. Only an Enabled machine turns Play into a Perform effect. Enable and Disable switch
 * between the two states.
 */
package app.harp.designsystem

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/** Pure transition function for Android haptic playback. */
object HapticsMachine : StateMachine<HapticsState, HapticsEvent, HapticsEffect> {
    override fun transition(
        state: HapticsState,
        event: HapticsEvent,
    ): Transition<HapticsState, HapticsEffect> =
        when (state) {
            HapticsState.Enabled ->
                when (event) {
                    HapticsEvent.Enable -> Transition.stay(state)
                    HapticsEvent.Disable -> Transition.Move(HapticsState.Disabled)
                    is HapticsEvent.Play ->
                        Transition.Move(state, listOf(HapticsEffect.Perform(event.kind)))
                }
            // Play is dropped here and no Perform effect is built; only Enable leaves Disabled.
            HapticsState.Disabled ->
                when (event) {
                    HapticsEvent.Enable -> Transition.Move(HapticsState.Enabled)
                    HapticsEvent.Disable -> Transition.stay(state)
                    is HapticsEvent.Play -> Transition.stay(state)
                }
        }
}
