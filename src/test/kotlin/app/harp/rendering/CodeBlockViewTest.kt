/*
 * A Robolectric test sets up a CodeBlockView with a language and its code, attaches it to an
 * activity and clicks its copy button. It then checks the clipboard and the button label. Finally
 * it advances the main looper's clock by 1.6 seconds so that the delayed label revert runs.
 */
package app.harp.rendering

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import android.widget.TextView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CodeBlockViewTest {
    @Test
    fun copyPutsTheCodeOnTheClipboardAndRevertsTheLabel() {
        val context = RuntimeEnvironment.getApplication()
        // Light mode and unit densities, with the shared math image renderer the style requires.
        val style = RenderStyle(night = false, density = 1f, scaledDensity = 1f, mathImages = MathImageRenderer.shared(context))
        val view = CodeBlockView(context, style)
        view.configure("python", "print('hi')")
        // Attached, as in a reply: a detached view holds its delayed revert until it is attached.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        val button = findButton(view)
        // Reads the label afresh on each call: the first TextView inside the button.
        val title = { (0 until button.childCount).map { button.getChildAt(it) }.filterIsInstance<TextView>().first().text.toString() }
        assertEquals(context.getString(R.string.message_copy), title())

        button.performClick()

        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals("print('hi')", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(context.getString(R.string.message_copied), title())
        // Advancing the paused main looper by 1600 ms runs the revert the click posted, so its
        // delay must be at most 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_600))
        assertEquals(context.getString(R.string.message_copy), title())
    }

    /**
     * Depth-first search. runCatching swallows the error raised by a subtree with no button, so
     * the search goes on with the next sibling, while a found button returns at once.
     */
    private fun findButton(root: android.view.ViewGroup): HarpButton {
        for (i in 0 until root.childCount) {
            when (val child = root.getChildAt(i)) {
                is HarpButton -> return child
                is android.view.ViewGroup -> runCatching { return findButton(child) }
            }
        }
        // Raised when this subtree has no button; a caller's runCatching catches it, and it
        // reaches the test only from the root.
        error("no HarpButton")
    }
}
