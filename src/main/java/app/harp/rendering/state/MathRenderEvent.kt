/*
 * Render queue inputs: new request, completion by request id, or page-wide failure.
 */
package app.harp.rendering.state

sealed interface MathRenderEvent {
    data class Requested(val request: MathRenderRequest) : MathRenderEvent
    data class Rendered(val id: Long) : MathRenderEvent
    data class PageFailed(val reason: String) : MathRenderEvent
}
