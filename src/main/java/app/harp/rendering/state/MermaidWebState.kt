package app.harp.rendering.state

/** Pure lifecycle state for a Mermaid web view. */
sealed interface MermaidWebState {
    data object Live : MermaidWebState

    /**
     * Attach from here moves back to Live, so a destroyed view can be created again.
     */
    data object Destroyed : MermaidWebState
}
