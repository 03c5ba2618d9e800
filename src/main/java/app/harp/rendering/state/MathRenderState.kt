/*
 * Idle; rendering one active request with a waiting queue; or Broken, which MathRenderMachine
 * never leaves.
 */
package app.harp.rendering.state

sealed interface MathRenderState {
    data object Idle : MathRenderState
    data class Rendering(
        val active: MathRenderRequest,
        val queued: List<MathRenderRequest>
    ) : MathRenderState

    data class Broken(val reason: String) : MathRenderState
}
