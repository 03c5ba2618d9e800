/*
 * Checks that ToastPresenter, bound to an activity's window, shows queued messages one at a time
 * and drops a message that is already showing or waiting. Robolectric's main looper only advances
 * when idle is called, so each assertion sees the window at a known point in time.
 */
package app.harp.toast

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToastPresenterTest {
    @Test
    fun showsTwoMessagesInTurnAndDropsARepeat() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ToastPresenter.bind(activity.window)

        ToastPresenter.show("Saved")
        ToastPresenter.show({ "Network error" }, ToastStyle.ATTENTION)
        // Repeats of the showing and of the waiting message are dropped.
        ToastPresenter.show("Saved", ToastStyle.SUCCESS)
        ToastPresenter.show("Network error")
        // A zero duration runs the tasks already due without moving the clock, which puts the
        // first toast on screen.
        idle(Duration.ZERO)
        assertEquals(listOf("Saved"), shown(activity))

        // After 2600 ms of looper time the first message has been replaced by the second.
        idle(Duration.ofMillis(2600))
        assertEquals(listOf("Network error"), shown(activity))

        // Another 3100 ms clears the second message, and nothing follows because both repeats were
        // dropped.
        idle(Duration.ofMillis(2600 + 500))
        assertEquals(emptyList<String>(), shown(activity))
    }

    private fun idle(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
    }

    /** The toast texts on the window (the window's own title aside). */
    private fun shown(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            // isShown is false once the view or any ancestor is hidden, so a toast that was hidden
            // but is still attached does not count.
            if (view is TextView && view.isShown) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts.filter { it == "Saved" || it == "Network error" }
    }
}
