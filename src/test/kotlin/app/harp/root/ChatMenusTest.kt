/*
 * Tests the chat's model menu and the edit of a sent message on a phone-sized screen. One test
 * adds the key through Settings before picking a model from the menu. Another sets thinking level
 * and context length on the menu's pages, then checks both rows still show them after a message.
 * The last edits a sent message, then steps back to the earlier branch.
 */
package app.harp.root

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.harp.HarpApplication
import app.harp.android.R
import app.harp.root.AppDriver.back
import app.harp.root.AppDriver.tapRow
import app.harp.composer.ComposerEditText
import app.harp.designsystem.L10n
import app.harp.root.AppDriver.byId
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchSignedIn
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.send
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.string as text
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.tapId
import app.harp.root.AppDriver.type
import app.harp.root.AppDriver.views
import app.harp.stubs.StandInServer
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The chat's model menu and the edit of a sent message, from RootActivity with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.PHONE)
class ChatMenusTest {
    /**
     * A getter, so each use returns the application of the sandbox running the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** Adds the stand-in's key as a person does, in Settings' key manager, and goes back to the chat. */
    private fun addKeyInSettings(activity: RootActivity) {
        tap(L10n.sidebarSettings(context))
        tapRow(L10n.settingsChangeKey(context))
        tapRow(L10n.keysAdd(context))
        // The composer is an EditText too, so it is left out to find the key dialog's field.
        settle("the key field") { views().any { it is EditText && it !is ComposerEditText && it.isShown } }
        type(views().filterIsInstance<EditText>().first { it !is ComposerEditText && it.isShown }, StandInServer.KEY)
        tap(L10n.commonOk(context))
        val engine = (context as HarpApplication).engine
        // The masked key comes from the engine, so the wait ends only once the key is stored and
        // listed. The empty check stops has from matching some empty text.
        settle("the key listed") { engine.maskedKey.isNotEmpty() && has(engine.maskedKey) }
        // The first back leaves the key manager for Settings; the second leaves Settings for the
        // chat.
        repeat(2) { back(activity) }
        settle("the chat") { byId<View>(R.id.settings_import_settings_root) == null }
    }

    /** A row of the model menu: its title and the value it shows. */
    private fun menuRow(title: String, value: String) = text(R.string.chat_list_menu_row_description, title, value)

    /** Opens the model menu's page [title], whatever value its row shows. */
    private fun openPage(title: String) {
        tapId(R.id.chat_list_model)
        val prefix = menuRow(title, "")
        settle("the row \"$title\"") { views().any { it.isShown && it.contentDescription?.startsWith(prefix) == true } }
        // Rows are matched by content description rather than text, since the value part differs
        // from one state to another.
        tap(views().first { it.isShown && it.contentDescription?.startsWith(prefix) == true })
    }

    @Test fun modelChosenInTheMenuAnswersTheNextMessage() {
        addKeyInSettings(launchSignedIn())
        tapId(R.id.chat_list_model)
        tap("DeepSeek V4 Pro")
        // The model button's description names the chosen model, which confirms the menu choice
        // took effect.
        settle("the chosen model") { has(text(R.string.chat_list_model_menu_description, "DeepSeek V4 Pro")) }
        type(views().filterIsInstance<ComposerEditText>().first { it.isShown }, "which model")
        tap(L10n.composerSend(context))
        // This model takes the web search results into the message, which the stand-in restates too.
        settle("the reply") {
            // The stop label must be gone, so the reply has finished.
            !has(L10n.composerStop(context)) &&
                views().any { it.isShown && (it as? TextView)?.text?.run { startsWith("deepseek-v4-pro heard: ") && contains("which model") } == true }
        }
    }

    @Test fun effortAndContextLengthChosenInTheMenuAreKept() {
        launchWithKey()
        val thinking = L10n.thinkingLevelMenu(context)
        val length = L10n.contextLengthMenu(context)
        openPage(thinking)
        tap(L10n.thinkingLevelHigh(context))
        openPage(length)
        tap(L10n.contextLengthCompact(context))
        // A message is sent before reopening the menu, so the choices are shown to outlast a send.
        send("short memory")
        tapId(R.id.chat_list_model)
        settle("the kept choices") {
            has(menuRow(thinking, L10n.thinkingLevelHigh(context))) && has(menuRow(length, L10n.contextLengthCompact(context)))
        }
    }

    @Test fun editedMessageIsAnsweredAndTheEarlierBranchStays() {
        launchWithKey()
        send("first wording")
        // A long press on the user bubble opens the message menu that holds the modify action.
        byId<View>(R.id.chat_cells_user_bubble)!!.performLongClick()
        tap(L10n.messageModify(context))
        send("second wording")
        // The new wording starts a branch whose reply replaces the old one on screen.
        assertFalse(showsText("heard: first wording"))
        tap(text(R.string.chat_cells_branch_previous))
        // The earlier branch shows its own reply and not the later one.
        settle("the earlier branch") { showsText("heard: first wording") && !showsText("heard: second wording") }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
