/*
 * Maps the current state of a Mermaid web view and an attach or detach event to a transition.
 * Attaching a destroyed view makes it live with a create effect, and detaching a live view
 * destroys it with a destroy effect.
 */
package app.harp.rendering.state

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/** Pure lifecycle transition table for one Mermaid web view. */
object MermaidWebMachine : StateMachine<MermaidWebState, MermaidWebEvent, MermaidWebEffect> {
    override fun transition(
        state: MermaidWebState,
        event: MermaidWebEvent,
    ): Transition<MermaidWebState, MermaidWebEffect> =
        when (event) {
            MermaidWebEvent.Attach ->
                when (state) {
                    // A repeated attach is ignored, but a repeated detach is reported as invalid.
                    MermaidWebState.Live -> Transition.Ignore
                    MermaidWebState.Destroyed -> Transition.Move(MermaidWebState.Live, listOf(MermaidWebEffect.Create))
                }
            MermaidWebEvent.Detach ->
                when (state) {
                    MermaidWebState.Live -> Transition.Move(MermaidWebState.Destroyed, listOf(MermaidWebEffect.Destroy))
                    MermaidWebState.Destroyed -> Transition.Invalid("web view already destroyed")
                }
        }
}
