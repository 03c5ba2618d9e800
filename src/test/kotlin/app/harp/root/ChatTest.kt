/*
 * Covers the basic chat jobs against the local server: listing a new chat, copying a reply,
 * regenerating it, editing it, and keeping a temporary chat off the list. Each test launches with
 * the key and sends one message. The server answers with the model's name, "heard: " and the text,
 * and the test then checks one effect on screen or on the clipboard.
 */
package app.harp.root

import android.content.ClipboardManager
import app.harp.android.R
import app.harp.designsystem.R as DR
import app.harp.root.AppDriver.count
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.send
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.string as text
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.tapId
import app.harp.root.AppDriver.typeId
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** Chat jobs from RootActivity: signed in, with the stand-in's key added. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.PHONE)
class ChatTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test fun sendShowsTheStreamedReplyAndListsTheChat() {
        launchWithKey()
        send("hello from the person")
        // With nothing chosen, the reply comes from deepseek-flash.
        assertTrue(has("deepseek-flash heard: hello from the person"))
        // The message on screen and the new chat's title in the sidebar.
        settle("the sidebar row") { count("hello from the person") == 2 }
    }

    @Test fun copyPutsTheReplyOnTheClipboard() {
        launchWithKey()
        send("copy me")
        tap(text(DR.string.message_copy))
        // The copy tap must have set a primary clip, or the !! fails the test.
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("deepseek-flash heard: copy me", clip.getItemAt(0).text.toString())
    }

    @Test fun regenerateKeepsTheEarlierReplyAsAVersion() {
        launchWithKey()
        send("once more")
        // No history button before regenerating, since the reply has only one version.
        assertFalse(has(text(DR.string.message_history)))
        tap(text(DR.string.message_regenerate))
        // Waits for the second reply to finish, after which the history button shows there are two
        // versions.
        settle("the second version") { has(text(DR.string.message_history)) && !has(text(DR.string.composer_stop)) }
    }

    @Test fun editedReplyShowsTheNewText() {
        launchWithKey()
        send("edit the answer")
        tap(text(DR.string.message_edit))
        typeId(R.id.chat_list_edit_text, "a better answer")
        tapId(R.id.chat_list_edit_send)
        // Both checks are needed: the new text is shown, and the old reply's text is gone.
        settle("the edited reply") { has("a better answer") && !showsText("heard: edit the answer") }
    }

    @Test fun temporaryChatIsNotListed() {
        launchWithKey()
        tap(text(DR.string.chat_temporary_turn_on))
        settle("the temporary chat") { has(text(DR.string.chat_temporary_title)) && has(text(DR.string.chat_temporary_subtitle)) }
        send("off the record")
        // Absence cannot be waited for as a condition, so the app gets wall time in which a
        // sidebar row would have appeared.
        AppDriver.pause(500)
        // Only the message: the sidebar does not list a temporary chat.
        assertEquals(1, count("off the record"))
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
