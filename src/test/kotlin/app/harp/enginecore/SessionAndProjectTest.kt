/*
 * Covers two machines. SessionPhaseMachine allows one generation at a time, keyed by an id, and
 * ProjectDetailMachine drives a project page through editing, a confirmed delete and navigation
 * away. Assertions compare final states and effect lists from drive, and direct transition calls
 * check that out-of-order events are Invalid.
 */
package app.harp.enginecore

import app.harp.domain.Project
import app.harp.enginecore.ProjectDetailMachine.Effect as Detail
import app.harp.enginecore.ProjectDetailMachine.Event as DetailEvent
import app.harp.enginecore.ProjectDetailMachine.State as DetailState
import app.harp.statekit.Transition
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionAndProjectTest {

    @Test
    fun sessionPhaseFollowsOneGeneration() {
        // Begin carries the generation id, which the Generating state keeps.
        val begun = drive(SessionPhaseMachine, SessionPhaseMachine.initialState(), SessionPhaseMachine.Event.Begin("n1"))
        assertEquals(SessionPhaseMachine.State.Generating("n1"), begun.first)
        // A second Begin while generating is Invalid, so a new generation cannot start over a
        // running one.
        assertTrue(SessionPhaseMachine.transition(begun.first, SessionPhaseMachine.Event.Begin("n2")) is Transition.Invalid)
        // End from Generating returns to Idle.
        assertEquals(SessionPhaseMachine.State.Idle, drive(SessionPhaseMachine, begun.first, SessionPhaseMachine.Event.End).first)
        // A reply that could not be saved still ends the generation, and the failure is reported.
        val cause = IOException("disk full")
        // PersistenceFailed both ends the generation and emits ReportFailure with the same label
        // and the same exception instance.
        val (state, effects) = drive(SessionPhaseMachine, begun.first, SessionPhaseMachine.Event.PersistenceFailed("save_reply", cause))
        assertEquals(SessionPhaseMachine.State.Idle, state)
        assertEquals(listOf(SessionPhaseMachine.Effect.ReportFailure("save_reply", cause)), effects)
    }

    /**
     * A Project with only id and name set, shared by the detail tests.
     */
    private val project = Project(id = "p1", name = "Garden")

    @Test
    fun projectDetailEditsAndDeletesAfterConfirmation() {
        val renamed = project.copy(name = "Allotment")
        // Edit is emitted with the project as it was when tapped. After ProjectChanged, both
        // delete prompts use the renamed copy: the first is cancelled and the second confirmed.
        // Delete carries only the id, and ProjectRemoved closes the page.
        val (state, effects) = drive(
            ProjectDetailMachine, DetailState.Browsing(project),
            DetailEvent.EditTapped, DetailEvent.ProjectChanged(renamed),
            DetailEvent.DeleteTapped, DetailEvent.DeleteCancelled,
            DetailEvent.DeleteTapped, DetailEvent.DeleteConfirmed,
            DetailEvent.ProjectRemoved,
        )
        assertEquals(DetailState.Closed, state)
        assertEquals(
            listOf(Detail.Edit(project), Detail.ConfirmDelete(renamed), Detail.ConfirmDelete(renamed), Detail.Delete("p1")),
            effects,
        )
        // DeleteConfirmed straight from Browsing is Invalid, so a delete cannot skip the
        // confirmation state.
        assertTrue(ProjectDetailMachine.transition(DetailState.Browsing(project), DetailEvent.DeleteConfirmed) is Transition.Invalid)
    }

    @Test
    fun projectDetailClosesOnNavigation() {
        // Starting a new chat emits NewChat with the project id.
        assertEquals(listOf(Detail.NewChat("p1")), drive(ProjectDetailMachine, DetailState.Browsing(project), DetailEvent.NewChatTapped).second)
        // Selecting a conversation closes the page, after which EditTapped emits nothing.
        assertEquals(
            DetailState.Closed to listOf(Detail.SelectConversation("c9")),
            drive(ProjectDetailMachine, DetailState.Browsing(project), DetailEvent.ConversationSelected("c9"), DetailEvent.EditTapped),
        )
        // If the project disappears while its deletion is being confirmed, the page is dismissed.
        assertEquals(listOf(Detail.Dismiss), drive(ProjectDetailMachine, DetailState.ConfirmingDelete(project), DetailEvent.ProjectRemoved).second)
        // Close from Browsing dismisses as well.
        assertEquals(listOf(Detail.Dismiss), drive(ProjectDetailMachine, DetailState.Browsing(project), DetailEvent.Close).second)
    }
}
