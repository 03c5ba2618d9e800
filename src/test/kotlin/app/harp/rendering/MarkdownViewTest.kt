/*
 * A Robolectric test feeds MarkdownView ever longer markdown, as a streamed reply would arrive. It
 * checks that each segment becomes its own child view: text as a RichTextView, the --- rule as a
 * plain View. It also checks that a segment whose source is unchanged keeps both its view and its
 * text object.
 */
package app.harp.rendering

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MarkdownViewTest {
    @Test
    fun streamedReplyGrowsAndRebindsOnlyTheChangedSegment() {
        val view = MarkdownView(RuntimeEnvironment.getApplication())
        // A snapshot of the current children, used for identity comparisons between renders.
        fun children(): List<View> = (0 until view.childCount).map(view::getChildAt)

        view.setMarkdown("Hello", isStreaming = true)
        assertEquals(1, view.childCount)
        assertEquals("Hello", (view.getChildAt(0) as TextView).text.toString())

        view.setMarkdown("Hello there.\n\n---\n\nSecond", isStreaming = true)
        val first = children()
        // The "---" between two paragraphs splits the reply into text, rule and text.
        assertEquals(listOf(RichTextView::class, View::class, RichTextView::class), first.map { it::class })
        assertEquals("Hello there.", (first[0] as TextView).text.toString())
        // The CharSequence instance is kept, so that a later check can tell a reused text from a
        // rebuilt one.
        val firstText = (first[0] as TextView).text

        view.setMarkdown("Hello there.\n\n---\n\nSecond part, **growing**", isStreaming = true)
        val second = children()
        // Every view stays; only the last text segment gets new text.
        first.zip(second).forEach { (before, after) -> assertSame(before, after) }
        assertSame(firstText, (second[0] as TextView).text)
        // The bold markers are parsed away, leaving only the words in the text.
        assertEquals("Second part, growing", (second[2] as TextView).text.toString())

        // A new paragraph in the first segment rebuilds that text only; its formula shows as
        // source until the renderer hands back a bitmap.
        view.setMarkdown("Hello there.\n\nMore \$x^2\$.\n\n---\n\nSecond part, **growing**", isStreaming = false)
        val third = children()
        assertEquals(3, third.size)
        assertNotSame(firstText, (third[0] as TextView).text)
        // The two paragraphs are joined by a single newline, and the dollar delimiters are dropped
        // from the formula's text.
        assertEquals("Hello there.\nMore x^2.", (third[0] as TextView).text.toString())
        // The second text segment did not change, so the same view is kept.
        assertSame(second[2], third[2])
    }
}
