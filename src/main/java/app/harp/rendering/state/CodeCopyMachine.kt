/*
 * Drives a two-state copy indicator. Any Tap moves to Copied and requests the clipboard copy plus
 * a scheduled revert, and Revert returns Copied to Idle.
 */
package app.harp.rendering.state

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

internal object CodeCopyMachine : StateMachine<CodeCopyState, CodeCopyEvent, CodeCopyEffect> {
    override fun transition(state: CodeCopyState, event: CodeCopyEvent): Transition<CodeCopyState, CodeCopyEffect> =
        when (event) {
            // Tap re-enters Copied even from Copied, so repeated taps copy again and schedule
            // another revert.
            CodeCopyEvent.Tap -> Transition.Move(
                CodeCopyState.Copied,
                listOf(CodeCopyEffect.CopyToClipboard, CodeCopyEffect.ScheduleRevert),
            )
            CodeCopyEvent.Revert -> when (state) {
                CodeCopyState.Copied -> Transition.Move(CodeCopyState.Idle)
                CodeCopyState.Idle -> Transition.Ignore
            }
        }
}
