/*
 * Exercises SidebarSelectionMachine, a multi-select mode over conversation ids with pin, delete
 * and move actions. Also exercises ComposerMachine and ComposerKeyboardMachine, which turn typed
 * text and key presses into send effects. Selection tests follow Enter, Toggle and an action to
 * the effect emitted and the state left behind. Composer tests follow a draft through sending, the
 * locked state during a reply and its release when the reply ends.
 */
package app.harp.enginecore

import app.harp.enginecore.ComposerMachine.Draft
import app.harp.enginecore.SidebarSelectionMachine.Effect as Selection
import app.harp.enginecore.SidebarSelectionMachine.Event as Select
import app.harp.enginecore.SidebarSelectionMachine.State as Selected
import org.junit.Assert.assertEquals
import org.junit.Test

class SidebarAndComposerTest {

    @Test
    fun sidebarSelectionPinsDeletesAndMoves() {
        // Every selection case starts from Browsing and enters selection mode with Enter.
        val browsing = Selected.Browsing
        // When any chosen id is missing from the pinned set, PinTapped pins the whole selection,
        // here a and b although a is already pinned, and selection mode ends.
        assertEquals(
            Selected.Browsing to listOf(Selection.SetPinned(setOf("a", "b"), pinned = true)),
            drive(SidebarSelectionMachine, browsing, Select.Enter, Select.Toggle("a"), Select.Toggle("b"), Select.PinTapped(pinned = setOf("a"))),
        )
        // When every chosen id is already pinned, the same tap unpins them instead.
        assertEquals(
            listOf(Selection.SetPinned(setOf("a"), pinned = false)),
            drive(SidebarSelectionMachine, browsing, Select.Enter, Select.Toggle("a"), Select.PinTapped(pinned = setOf("a"))).second,
        )
        // Deleting asks first; a conversation gone meanwhile is dropped from what is deleted.
        assertEquals(
            Selected.Browsing to listOf(Selection.AskDeleteConfirmation(2), Selection.Delete(setOf("b"))),
            drive(
                SidebarSelectionMachine, browsing,
                Select.Enter, Select.Toggle("a"), Select.Toggle("b"), Select.DeleteTapped,
                Select.ConversationsChanged(existing = setOf("b", "c")), Select.DeleteConfirmed,
            ),
        )
        // Toggling b twice removes it again, and cancelling the delete prompt keeps selection mode
        // with a still chosen.
        assertEquals(
            Selected.Selecting(setOf("a")),
            drive(SidebarSelectionMachine, browsing, Select.Enter, Select.Toggle("a"), Select.Toggle("b"), Select.Toggle("b"), Select.DeleteTapped, Select.DeleteCancelled).first,
        )
        // Moving first asks for a project and only then emits Move with the selection and the
        // chosen project id.
        assertEquals(
            listOf(Selection.ChooseProject, Selection.Move(setOf("a"), "p1")),
            drive(SidebarSelectionMachine, browsing, Select.Enter, Select.Toggle("a"), Select.MoveTapped, Select.ProjectChosen("p1")).second,
        )
    }

    @Test
    fun composerSendsLocksAndUnlocksOnStop() {
        // Sending emits the draft followed by ClearInput, and the trailing button becomes STOP
        // while the reply runs.
        val (sent, effects) = drive(
            ComposerMachine, ComposerMachine.State.Empty,
            ComposerMachine.Event.TextChanged("hello"), ComposerMachine.Event.SendTapped,
        )
        assertEquals(listOf(ComposerMachine.Effect.Send(Draft("hello")), ComposerMachine.Effect.ClearInput), effects)
        assertEquals(ComposerMachine.Button.STOP, sent.trailingButton)
        // Typing while locked is kept; a second send is ignored; the end of the reply unlocks.
        val (after, more) = drive(
            ComposerMachine, sent,
            ComposerMachine.Event.TextChanged("next"), ComposerMachine.Event.SendTapped, ComposerMachine.Event.GenerationEnded,
        )
        // Text typed while locked survives as a new draft, SendTapped is swallowed with no effect,
        // and GenerationEnded leaves plain Editing.
        assertEquals(ComposerMachine.State.Editing(Draft("next")), after)
        assertEquals(emptyList<ComposerMachine.Effect>(), more)
        // A blank draft is never sent.
        assertEquals(
            ComposerMachine.State.Empty to emptyList<ComposerMachine.Effect>(),
            drive(ComposerMachine, ComposerMachine.State.Empty, ComposerMachine.Event.TextChanged("   "), ComposerMachine.Event.SendTapped),
        )
        // Return sends only a non-empty draft.
        val press = { composer: ComposerMachine.State ->
            val pressed = ComposerKeyboardMachine.Event.ReturnPressed(
                composer, TalkModeMachine.State.Keyboard, composing = false, shift = false, phase = ComposerKeyboardMachine.Phase.PRESSED,
            )
            drive(ComposerKeyboardMachine, ComposerKeyboardMachine.State.ReturnSends, pressed).second.single()
        }
        // With Keyboard talk mode, no shift and no composition, Return on a non-blank draft
        // becomes SendTapped. A draft holding only a space gives ConsumeReturn instead, the same
        // blank rule the composer applies.
        assertEquals(ComposerKeyboardMachine.Effect.SendTapped, press(ComposerMachine.State.Editing(Draft("hi"))))
        assertEquals(ComposerKeyboardMachine.Effect.ConsumeReturn, press(ComposerMachine.State.Editing(Draft(" "))))
    }
}
