package app.harp.rendering

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.Icon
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
    /**
     * The copy labels and the copy icon are resources another part of the app supplies; where
     * they are not linked yet, this context answers with plain text and a blank icon for them.
     */
    private class LabelContext(base: Context) : ContextWrapper(base) {
        @Suppress("DEPRECATION")
        private val labels = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
            override fun getString(id: Int): String = try {
                super.getString(id)
            } catch (missing: NotFoundException) {
                when (id) {
                    R.string.message_copy -> "Copy"
                    R.string.message_copied -> "Copied"
                    else -> throw missing
                }
            }

            override fun getValue(id: Int, outValue: TypedValue, resolveRefs: Boolean) {
                try {
                    super.getValue(id, outValue, resolveRefs)
                } catch (missing: NotFoundException) {
                    if (id != Icon.Copy.drawable) throw missing
                }
            }

            override fun getDrawable(id: Int, theme: Theme?): Drawable = try {
                super.getDrawable(id, theme)
            } catch (missing: NotFoundException) {
                if (id != Icon.Copy.drawable) throw missing
                ColorDrawable(0)
            }
        }

        override fun getResources(): Resources = labels
    }

    @Test
    fun copyPutsTheCodeOnTheClipboardAndRevertsTheLabel() {
        val context = LabelContext(RuntimeEnvironment.getApplication())
        val style = RenderStyle(night = false, density = 1f, scaledDensity = 1f, mathImages = MathImageRenderer.shared(context))
        val view = CodeBlockView(context, style)
        view.configure("python", "print('hi')")
        // Attached, as in a reply: a detached view holds its delayed revert until it is attached.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        val button = findButton(view)
        val title = { (0 until button.childCount).map { button.getChildAt(it) }.filterIsInstance<TextView>().first().text.toString() }
        assertEquals(context.getString(R.string.message_copy), title())

        button.performClick()

        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals("print('hi')", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(context.getString(R.string.message_copied), title())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_600))
        assertEquals(context.getString(R.string.message_copy), title())
    }

    private fun findButton(root: android.view.ViewGroup): HarpButton {
        for (i in 0 until root.childCount) {
            when (val child = root.getChildAt(i)) {
                is HarpButton -> return child
                is android.view.ViewGroup -> runCatching { return findButton(child) }
            }
        }
        error("no HarpButton")
    }
}
