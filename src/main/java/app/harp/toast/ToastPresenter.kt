/*
 * Keeps one toast view at a time on the bound window. show stores a style under the id the queue
 * machine will give the message, then sends Enqueue. The machine's effects come back through run,
 * which draws the item, posts its dismissal timer on the main handler, or fades the view out. The
 * timer feeds TimerFired back into the store. The styles map, the shown view and the pending
 * handler callbacks all belong to the current window, so bind clears all three before it switches.
 */
package app.harp.toast

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.dpPx
import app.harp.designsystem.resolve
import app.harp.enginecore.ToastItem
import app.harp.enginecore.ToastQueueMachine
import app.harp.statekit.Store

import java.lang.ref.WeakReference

/**
 * Floating top toasts on the bound activity window. [ToastQueueMachine] decides what shows and
 * for how long (a repeat of a showing or waiting message is dropped, at most three wait); this
 * object draws the current one over the window's decor view and runs its dismissal timer. Calls
 * come from the main thread.
 */
object ToastPresenter {
    /**
     * Dismissal timers are posted here so that they run on the main thread, like every other call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held weakly so this process-wide object does not keep a closed activity's window alive.
     */
    private var window: WeakReference<Window>? = null
    /**
     * The toast view now attached to the decor; it becomes null as soon as a fade-out starts.
     */
    private var shown: View? = null
    /** The style of each accepted toast, by item id, until it is presented. */
    private val styles = HashMap<Long, ToastStyle>()
    /**
     * The machine's effects reach run, which also receives the send function that the dismissal
     * timers use.
     */
    private val store = Store(ToastQueueMachine.State(), ToastQueueMachine, 0, ::run)

    /** Toasts now go to this window; anything showing or waiting on the previous one is dropped. */
    fun bind(window: Window) {
        // Binding the same window again keeps its queue and its current toast.
        if (this.window?.get() === window) return
        store.send(ToastQueueMachine.Event.ClearAll)
        removeShown()
        // Drops timers posted for the old window's toasts, so their TimerFired events never reach
        // the cleared queue.
        handler.removeCallbacksAndMessages(null)
        // Ids cleared from the queue will never be presented, so their styles would otherwise stay
        // here.
        styles.clear()
        this.window = WeakReference(window)
    }

    fun show(message: String, style: ToastStyle = ToastStyle.STANDARD) {
        // An accepted toast takes the next id; a dropped repeat leaves it unused.
        val id = store.state.nextID
        // Stored before the send, so that if the item is presented during the send, present finds
        // its style under this id.
        styles[id] = style
        store.send(ToastQueueMachine.Event.Enqueue(message))
        // If nextID did not move, no item took the id and its entry is removed. For example, a
        // repeat sent while nextID is 5 leaves 5 unused and no key 5 in styles.
        if (store.state.nextID == id) styles.remove(id)
    }

    /** The text is resolved against the bound window's context; with no window bound nothing shows. */
    fun show(message: (Context) -> String, style: ToastStyle = ToastStyle.STANDARD) {
        val context = window?.get()?.context ?: return
        show(message(context), style)
    }

    /**
     * Turns each machine effect into view work. A ScheduleDismiss of 2.5 seconds, for example,
     * becomes a 2500 ms post that sends TimerFired with that item's id.
     */
    private fun run(effect: ToastQueueMachine.Effect, send: (ToastQueueMachine.Event) -> Unit) {
        when (effect) {
            is ToastQueueMachine.Effect.Present -> present(effect.item)
            is ToastQueueMachine.Effect.ScheduleDismiss -> handler.postDelayed(
                { send(ToastQueueMachine.Event.TimerFired(effect.id)) },
                (effect.durationSeconds * 1000).toLong(),
            )
            ToastQueueMachine.Effect.HideCurrent -> hideShown()
        }
    }

    private fun present(item: ToastItem) {
        // Any earlier toast is detached at once without fading, so the decor never holds two.
        removeShown()
        // If the window is gone, the item is left undrawn.
        val decor = window?.get()?.decorView as? ViewGroup ?: return
        // The style entry is removed as it is used; an id with no entry is drawn as STANDARD.
        val view = toastView(decor.context, item.message, styles.remove(item.id) ?: ToastStyle.STANDARD)
        // This is zero when the decor has no insets yet.
        val statusBar = ViewCompat.getRootWindowInsets(decor)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        decor.addView(
            view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            ).apply {
                // Places the toast below the status bar. For example, a 60 px inset plus a 24 px
                // gap gives an 84 px top margin.
                topMargin = statusBar + decor.context.dpPx(Tokens.Toast.topGap)
                // The side margins keep a long message from reaching the screen edges.
                val side = decor.context.dpPx(Tokens.Toast.paddingH)
                leftMargin = side
                rightMargin = side
            },
        )
        // Starts transparent and fades in over FADE_MILLIS.
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(FADE_MILLIS).start()
        shown = view
    }

    private fun hideShown() {
        val view = shown ?: return
        // Cleared before the fade, so a later present or removeShown leaves the fading view alone;
        // the view detaches itself when the fade ends.
        shown = null
        view.animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction {
            (view.parent as? ViewGroup)?.removeView(view)
        }.start()
    }

    private fun removeShown() {
        val view = shown ?: return
        shown = null
        // Stops a fade that is still running before the view is detached.
        view.animate().cancel()
        (view.parent as? ViewGroup)?.removeView(view)
    }

    private fun toastView(context: Context, message: String, style: ToastStyle): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val padH = context.dpPx(Tokens.Toast.paddingH)
            val padV = context.dpPx(Tokens.Toast.paddingV)
            setPadding(padH, padV, padH, padV)
            background = GradientDrawable().apply {
                // The full radius gives the pill shape.
                cornerRadius = context.dpPx(Tokens.Radius.full).toFloat()
                setColor(Tokens.Color.bgElevated.resolve(context))
                setStroke(1, Tokens.Color.separatorHairline.resolve(context))
            }
            // The elevation casts a shadow over the content below.
            elevation = context.dpPx(6f).toFloat()
            style.icon?.let { icon ->
                val size = context.dpPx(Tokens.Toast.iconSize)
                addView(
                    ImageView(context).apply {
                        setImageResource(icon)
                        setColorFilter(style.tint.resolve(context))
                        // The icon is kept out of accessibility because the text already carries
                        // the message.
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LinearLayout.LayoutParams(size, size).apply {
                        marginEnd = context.dpPx(Tokens.Toast.iconGap)
                    },
                )
            }
            addView(TextView(context).apply {
                text = message
                applyHarpType(Tokens.Font.callout)
                setTextColor(Tokens.Color.textPrimary.resolve(context))
            })
            // A polite live region lets screen readers read the message when it appears, without
            // interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }

    /**
     * Shared by the fade-in and the fade-out.
     */
    private const val FADE_MILLIS = 200L
}
