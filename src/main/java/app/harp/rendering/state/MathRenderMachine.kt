/*
 * Renders a page's formulas one at a time. The first request from Idle is submitted and later
 * requests queue behind it. Each completion whose id matches the active request submits the next
 * queued request. A page failure switches to Broken, turns the active and queued requests into
 * fallbacks, and gives every later request a fallback too. Completions and failures that arrive in
 * the wrong state are reported as invalid transitions.
 */
package app.harp.rendering.state

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object MathRenderMachine : StateMachine<MathRenderState, MathRenderEvent, MathRenderEffect> {

    override fun transition(
        state: MathRenderState,
        event: MathRenderEvent
    ): Transition<MathRenderState, MathRenderEffect> {
        return when (event) {
            is MathRenderEvent.Requested -> when (state) {
                MathRenderState.Idle -> Transition.Move(
                    MathRenderState.Rendering(event.request, emptyList()),
                    listOf(MathRenderEffect.Submit(event.request))
                )
                is MathRenderState.Rendering -> Transition.stay(
                    state.copy(queued = state.queued + event.request)
                )
                // The page is already broken; show the fallback.
                is MathRenderState.Broken -> Transition.stay(
                    state, listOf(MathRenderEffect.Fallback(event.request))
                )
            }
            is MathRenderEvent.Rendered -> when (state) {
                is MathRenderState.Rendering -> if (state.active.id != event.id) {
                    // A completion must carry the active request's id, so a late or foreign id
                    // never advances the queue.
                    Transition.Invalid("unexpected render completion")
                } else {
                    startNext(state.queued)
                }
                MathRenderState.Idle -> Transition.Invalid("nothing is rendering")
                is MathRenderState.Broken -> Transition.Invalid("render completed after failure")
            }
            is MathRenderEvent.PageFailed -> when (state) {
                // Every formula still waiting falls back at once.
                is MathRenderState.Rendering -> Transition.Move(
                    MathRenderState.Broken(event.reason),
                    (listOf(state.active) + state.queued)
                        .map { MathRenderEffect.Fallback(it) }
                )
                // Broken is entered only from Rendering; a failure with nothing in flight is
                // rejected.
                MathRenderState.Idle -> Transition.Invalid("page failed while idle")
                is MathRenderState.Broken -> Transition.Invalid("page failed twice")
            }
        }
    }

    // Moves on to the next formula, or returns to Idle once nothing
    // is waiting.
    private fun startNext(
        queue: List<MathRenderRequest>
    ): Transition<MathRenderState, MathRenderEffect> {
        if (queue.isEmpty()) {
            // An empty queue ends the run in Idle, ready for the next Requested event.
            return Transition.Move(MathRenderState.Idle)
        }
        // Example: a queue [B, C] gives Rendering(B, [C]) and one Submit for B. The next
        // completion for B then starts C.
        return Transition.Move(
            MathRenderState.Rendering(queue.first(), queue.drop(1)),
            listOf(MathRenderEffect.Submit(queue.first()))
        )
    }
}
