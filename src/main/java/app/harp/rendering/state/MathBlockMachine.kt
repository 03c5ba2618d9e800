/*
 * Tracks one formula block from its fallback to its rendered form. Only a Rendered event in
 * Fallback moves the block forward. A failure while still in Fallback changes nothing, and any
 * event after rendering is reported as invalid.
 */
package app.harp.rendering.state

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object MathBlockMachine : StateMachine<MathBlockState, MathBlockEvent, Unit> {

    override fun transition(
        state: MathBlockState,
        event: MathBlockEvent
    ): Transition<MathBlockState, Unit> {
        return when (event) {
            MathBlockEvent.Rendered -> when (state) {
                MathBlockState.Fallback -> Transition.Move(MathBlockState.Rendered)
                MathBlockState.Rendered -> Transition.Invalid("formula rendered twice")
            }
            MathBlockEvent.Failed -> when (state) {
                // A failed render leaves the block on its fallback, so the state stays as it is.
                MathBlockState.Fallback -> Transition.Ignore
                MathBlockState.Rendered -> Transition.Invalid("formula failed after it was rendered")
            }
        }
    }
}
