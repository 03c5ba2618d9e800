/*
 * Inputs to CodeCopyMachine: Tap always leads to Copied, and Revert leads back to Idle.
 */
package app.harp.rendering.state

internal sealed interface CodeCopyEvent {
    data object Tap : CodeCopyEvent
    data object Revert : CodeCopyEvent
}
