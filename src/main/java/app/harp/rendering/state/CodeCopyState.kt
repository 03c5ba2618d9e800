/*
 * The two states of CodeCopyMachine: Idle, or Copied until a Revert arrives.
 */
package app.harp.rendering.state

internal sealed interface CodeCopyState {
    data object Idle : CodeCopyState
    data object Copied : CodeCopyState
}
