/*
 * Effects for one request: submit it for rendering, or show its fallback.
 */
package app.harp.rendering.state

sealed interface MathRenderEffect {
    data class Submit(val request: MathRenderRequest) : MathRenderEffect
    data class Fallback(val request: MathRenderRequest) : MathRenderEffect
}
