/*
 * Create and Destroy carry no data; each is a single object.
 */
package app.harp.rendering.state

sealed interface MermaidWebEffect {
    data object Create : MermaidWebEffect
    data object Destroy : MermaidWebEffect
}
