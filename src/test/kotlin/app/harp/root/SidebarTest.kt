/*
 * Checks the conversation sidebar on the phone profile. twoChats sends "apples", starts a new
 * chat, sends "pears" and opens the sidebar. Rows are found by the sidebar_row id and by the texts
 * of all their descendants, so a title matches even when it sits in a nested child. texts()
 * flattens a view tree depth-first, and leaves that are not TextViews add nothing. A long press
 * opens a row's menu. The tests cover search, rename, pinning and ordering, a delete that is
 * cancelled and then confirmed, and a multi-select move into a new project that is checked through
 * engine queries.
 */
package app.harp.root

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.harp.HarpApplication
import app.harp.android.R
import app.harp.designsystem.L10n
import app.harp.designsystem.R as DR
import app.harp.root.AppDriver.count
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.send
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.string as text
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.type
import app.harp.root.AppDriver.typeId
import app.harp.root.AppDriver.views
import android.widget.EditText
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The conversation sidebar from RootActivity: the chats sent become its rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.PHONE)
class SidebarTest {
    /** Two chats, "apples" and "pears", and the sidebar open. */
    private fun twoChats() {
        // The order matters: the second send must go to the new chat, or the sidebar would show a
        // single row.
        launchWithKey()
        send("apples")
        tap(text(DR.string.chat_new_chat))
        send("pears")
        tap(text(DR.string.chat_open_sidebar))
        // Both rows are waited for because rows can appear after the sidebar opens.
        settle("both rows") { row("apples") != null && row("pears") != null }
    }

    /**
     * Returns the first shown match or null. The cast fails the test if a view with this id is not
     * a ViewGroup.
     */
    private fun row(title: String): View? = views().firstOrNull { v ->
        v.id == R.id.sidebar_row && v.isShown && (v as ViewGroup).texts().contains(title)
    }

    /**
     * For example, a row holding a title TextView and a preview TextView yields both strings, in
     * child order.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull((this as? TextView)?.text?.toString())

    private fun menu(title: String, entry: String) {
        // The !! fails the test when no shown row carries the title.
        row(title)!!.performLongClick()
        tap(entry)
    }

    @Test fun searchFindsTheChat() {
        twoChats()
        typeId(R.id.sidebar_search, "pea")
        // The result need not be a sidebar_row: any shown text containing "pears" counts, except
        // the search field itself.
        settle("the search result") { row("apples") == null && views().any { it.isShown && (it as? TextView)?.text?.contains("pears") == true && it.id != R.id.sidebar_search } }
    }

    @Test fun renameShowsTheNewTitle() {
        twoChats()
        menu("apples", text(DR.string.sidebar_rename))
        // The rename field is found by its prefilled current title.
        settle("the rename field") { views().any { it is EditText && it.isShown && it.text.toString() == "apples" } }
        type(views().first { it is EditText && it.isShown && it.text.toString() == "apples" } as EditText, "green apples")
        tap(text(DR.string.common_ok))
        settle("the renamed row") { row("green apples") != null && row("apples") == null }
    }

    @Test fun pinPutsTheChatUnderPinned() {
        twoChats()
        assertFalse(has(text(DR.string.sidebar_pinned)))
        menu("apples", text(DR.string.sidebar_pin))
        // Both rows must still be present: pinning moves "apples" and keeps "pears".
        settle("the pinned section") { has(text(DR.string.sidebar_pinned)) && row("apples") != null && row("pears") != null }
        val pinned = views().first { it.isShown && (it as? TextView)?.text == text(DR.string.sidebar_pinned) }
        // The expected order from top to bottom is the Pinned header, then "apples", then the
        // unpinned "pears".
        assertTrue(pinned.locationY() < row("apples")!!.locationY() && row("apples")!!.locationY() < row("pears")!!.locationY())
    }

    /**
     * getLocationOnScreen fills [x, y], and index 1 is the y coordinate.
     */
    private fun View.locationY(): Int = IntArray(2).also { getLocationOnScreen(it) }[1]

    @Test fun deleteAsksFirstAndThenRemovesTheChat() {
        twoChats()
        menu("pears", text(DR.string.sidebar_delete))
        settle("the confirmation") { has(text(DR.string.sidebar_delete_confirm)) }
        tap(text(DR.string.common_cancel))
        // A fixed pause is used instead of settle because the expected result is no change: a
        // wrongly removed row would have time to go.
        AppDriver.pause(300)
        assertTrue(row("pears") != null)

        menu("pears", text(DR.string.sidebar_delete))
        settle("the confirmation") { has(text(DR.string.sidebar_delete_confirm)) }
        tap(text(DR.string.common_delete))
        settle("the row to go") { row("pears") == null }
        // The chat on screen was the deleted one, so a new chat replaces it.
        assertEquals(0, count("pears"))
        assertTrue(row("apples") != null)
    }

    @Test fun selectedChatsMoveIntoANewProject() {
        twoChats()
        AppDriver.tapId(R.id.sidebar_select)
        tap(row("apples")!!)
        tap(row("pears")!!)
        // Waiting for the selected count makes sure both taps registered in selection mode before
        // the move.
        settle("two selected") { has(L10n.sidebarSelectedCount(context, 2)) }
        AppDriver.tapId(R.id.sidebar_move_action)
        tap(L10n.projectNewMenu(context))
        typeId(R.id.project_name, "Fruit")
        AppDriver.tapId(R.id.project_save)
        val engine = (context as HarpApplication).engine
        // Reads the engine instead of the screen. The project named Fruit must exist and map to
        // exactly 2 conversations in conversationCountsByProject.
        settle("both chats in the project") {
            val fruit = engine.allProjects().firstOrNull { it.name == "Fruit" }
            fruit != null && engine.conversationCountsByProject()[fruit.id] == 2
        }
    }

    /**
     * Re-read on each access, so every test gets its own application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
