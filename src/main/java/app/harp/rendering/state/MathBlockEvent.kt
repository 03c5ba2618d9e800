/*
 * Signals for one formula block: rendering succeeded or rendering failed.
 */
package app.harp.rendering.state

sealed interface MathBlockEvent {
    data object Rendered : MathBlockEvent
    data object Failed : MathBlockEvent
}
