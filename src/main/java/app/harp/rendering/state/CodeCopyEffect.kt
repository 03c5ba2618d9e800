/*
 * Side effects requested by CodeCopyMachine: copy to clipboard, then schedule reverting.
 */
package app.harp.rendering.state

internal sealed interface CodeCopyEffect {
    data object CopyToClipboard : CodeCopyEffect
    data object ScheduleRevert : CodeCopyEffect
}
