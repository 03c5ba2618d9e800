/*
 * Builds the effort picker: a title label stacked above a glass capsule that holds an
 * EffortTrackView. configure passes the level titles to the track. Each render call takes the
 * slider machine's state, skips anything that is not Shown, and lets the track draw the index and
 * return the matching title for the label. Track events and taps on the capsule both go out
 * through onEvent. A tap is caught here, converted to the track's own x coordinate, and handed
 * back to the track.
 */
package app.harp.chat

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.harp.android.R
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import app.harp.enginecore.EffortSliderMachine

/** Effort slider: large current-level title above a horizontal glass capsule
 * holding the effort track. */
internal class ChatListEffortSliderView(context: Context) : LinearLayout(context) {

    /**
     * Receives every event the track emits; while null, those events are dropped.
     */
    var onEvent: ((EffortSliderMachine.Event) -> Unit)? = null

    private val label = AppCompatTextView(context).apply {
        id = R.id.chat_list_effort_label
        applyHarpType(Tokens.Font.title)
        setTextColor(Tokens.Color.textPrimary.resolve(context))
        gravity = Gravity.CENTER
        maxLines = 1
        // Hidden from accessibility because render sets the same title as the track's content
        // description, so the text is read once.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private val capsule = GlassSurfaceView(context, 36f)

    private val track = EffortTrackView(context).apply {
        id = R.id.chat_list_effort_track
        // Forward track events to this view's listener, not the track's own.
        onEvent = { event -> this@ChatListEffortSliderView.onEvent?.invoke(event) }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The track sits inside the capsule's content view, 48dp tall and inset 12dp on each side,
        // so tap positions must be shifted by these offsets.
        capsule.contentView.addView(
            track,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                context.chatDpInt(48f),
                Gravity.CENTER_VERTICAL,
            ).apply {
                marginStart = context.chatDpInt(12f)
                marginEnd = context.chatDpInt(12f)
            },
        )
        addView(
            capsule,
            LayoutParams(LayoutParams.MATCH_PARENT, context.chatDpInt(72f)).apply {
                topMargin = context.chatDpInt(16f)
            },
        )
    }

    fun configure(
        titles: List<String>,
        firstIsOff: Boolean,
    ) {
        track.configure(titles, firstIsOff)
    }

    fun render(
        state: EffortSliderMachine.State,
        animated: Boolean,
    ) {
        // Any state other than Shown leaves the label and track as they were.
        val shown = state as? EffortSliderMachine.State.Shown ?: return
        val title = track.render(shown.index, shown.dragging, animated)
        label.text = title
        track.contentDescription = title
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_UP ->
                if (event.y >= capsule.top && event.x in capsule.left.toFloat()..<capsule.right.toFloat()) {
                    track.tap(event.x - trackOffsetX())
                }
            // Returning true for down is what lets this view receive the matching up; move and
            // cancel are consumed without action.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL -> Unit
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    /**
     * Adds each left edge from the track up to this view. The track must be a descendant here,
     * otherwise the parent cast fails.
     */
    private fun trackOffsetX(): Int {
        var offset = 0
        var current: View = track
        while (current !== this) {
            offset += current.left
            current = current.parent as View
        }
        return offset
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val width =
            MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Caps the capsule at 340dp or the available width, whichever is smaller, before the
        // normal measure pass uses that width.
        val trackWidth = minOf(context.chatDpInt(340f), width)
        (capsule.layoutParams as LayoutParams).width = trackWidth
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
