/*
 * Runs project jobs through the UI on the default device configuration. create taps the sidebar's
 * New project row, fills in the name and instructions, saves, and waits until the sheet is open,
 * shows the name and the editor has closed. sheetTexts keeps only shown TextViews whose parent
 * chain reaches project_detail, so checks read the sheet and not the sidebar behind it. One test
 * opens a new chat from a project and reopens the project from its sidebar row to find the chat
 * listed. The other renames the project, then deletes it after confirming.
 */
package app.harp.root

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.harp.android.R
import app.harp.designsystem.L10n
import app.harp.root.AppDriver.byId
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchSignedIn
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.send
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.tapId
import app.harp.root.AppDriver.typeId
import app.harp.root.AppDriver.views
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Project jobs from RootActivity: create from the sidebar, its sheet, a new chat in it, edit and delete. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    /**
     * Each access reads the application again, so every test uses its own freshly created
     * application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun sheetShown() = byId<View>(R.id.project_detail) != null

    /** The texts shown inside the open project sheet. */
    private fun sheetTexts(): List<String> {
        // Returns empty while no sheet is open, so every `in` check fails and settle keeps
        // polling.
        val sheet = byId<ViewGroup>(R.id.project_detail) ?: return emptyList()
        return views().filter { it is TextView && it.isShown && it.isInside(sheet) }.map { (it as TextView).text.toString() }
    }

    /**
     * Walks up the parents and returns true when it reaches group itself. It stops with false at a
     * parent that is not a View, such as the root's ViewParent.
     */
    private fun View.isInside(group: View): Boolean = this === group || (parent as? View)?.isInside(group) == true

    /** Creates a project from the sidebar's New project row and waits for its sheet. */
    private fun create(name: String, instructions: String) {
        tap(L10n.projectNew(context))
        typeId(R.id.project_name, name)
        typeId(R.id.project_instructions, instructions)
        tapId(R.id.project_save)
        // The name check makes sure this is the new project's sheet. The editor check makes sure
        // the save has gone through.
        settle("the project sheet") { sheetShown() && name in sheetTexts() && byId<View>(R.id.project_editor) == null }
    }

    private fun projectAction(label: String) {
        // The actions button only opens the menu; the label is then tapped as a menu entry.
        tapId(R.id.project_actions)
        tap(label)
    }

    @Test fun newChatInACreatedProjectIsListedInItsSheet() {
        launchWithKey()
        create("Garden", "Answer briefly")
        assertTrue("Answer briefly" in sheetTexts())

        tapId(R.id.project_new_chat)
        // The sheet closing is the sign that the new chat has taken the screen.
        settle("the new chat") { !sheetShown() }
        send("plant tomatoes")

        // The project's row in the sidebar opens its sheet, which lists the chat.
        tap("Garden")
        settle("the chat in the sheet") { sheetShown() && "plant tomatoes" in sheetTexts() }
    }

    @Test fun editedProjectShowsItsNewNameAndADeletedOneLeavesTheSidebar() {
        launchSignedIn()
        create("Garden", "Answer briefly")

        projectAction(L10n.projectEdit(context))
        typeId(R.id.project_name, "Orchard")
        tapId(R.id.project_save)
        // has checks the whole screen, so the old name must be gone from the sidebar row as well
        // as from the sheet.
        settle("the new name") { "Orchard" in sheetTexts() && byId<View>(R.id.project_editor) == null && !has("Garden") }

        projectAction(L10n.projectDelete(context))
        // The confirmation text carries the project's current name, which proves the rename
        // reached the delete flow.
        settle("the confirmation") { has(L10n.projectDeleteConfirm(context, "Orchard")) }
        tap(L10n.projectDelete(context))
        // The sheet closing and the name vanishing everywhere together show that the project was
        // removed.
        settle("the project gone") { !sheetShown() && !has("Orchard") }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
