/*
 * Attach and Detach carry no data, so repeated events compare equal.
 */
package app.harp.rendering.state

sealed interface MermaidWebEvent {
    data object Attach : MermaidWebEvent
    data object Detach : MermaidWebEvent
}
