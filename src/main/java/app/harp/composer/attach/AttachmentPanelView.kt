/*
 * Builds a collapsible panel holding a horizontal recent-photo strip above a row of equal-width
 * tiles, and turns host state into taps, visibility and an animated height. The host calls render,
 * which stores imagesAllowed, updates tile and strip visibility and alpha, submits photos to the
 * adapter, and then sends an Update event to the animation Store. That Store passes effects to
 * runAnimation, which drives one ValueAnimator over layout height and alpha, and passes each state
 * to applyPhase, which sets visibility. Click handlers read imagesAllowed when the tap happens, so
 * whatever the last render set decides which action is emitted.
 */
package app.harp.composer.attach

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.harp.android.R
import app.harp.composer.RecentPhoto
import app.harp.designsystem.Haptics
import app.harp.designsystem.HarpButton
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.symbolBoxPx
import app.harp.enginecore.AttachPanelAnimationMachine
import app.harp.enginecore.AttachPanelMachine
import app.harp.statekit.Store

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Horizontally-scrolling recent-photo strip over a row of quick-action
 * tiles (camera, photos, files). Opening and closing animate the panel's
 * height and alpha together, driven by [AttachPanelAnimationMachine].
 */
class AttachmentPanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Emitted directly by the tile/photo-strip click handlers.
     */
    var onEvent: ((AttachmentPanelAction) -> Unit)? = null

    private val strip = RecyclerView(context)
    /**
     * A tapped photo is emitted as Recent only while images are allowed; otherwise
     * ImagesUnsupported is emitted and the photo id is dropped.
     */
    private val adapter = RecentPhotoAdapter { photoId ->
        Haptics.selection(this)
        emit(if (imagesAllowed) AttachmentPanelAction.Recent(photoId) else AttachmentPanelAction.ImagesUnsupported)
    }
    /**
     * Stays true until the first render, so taps before any render are treated as allowed.
     */
    private var imagesAllowed: Boolean = true

    private val tiles = LinearLayout(context)
    private val cameraTile = tileButton(R.id.attach_talk_tile_camera, L10n.composerCamera(context), Icon.Camera)
    private val photosTile = tileButton(R.id.attach_talk_tile_photos, L10n.composerPhotos(context), Icon.Photo)
    private val filesTile = tileButton(R.id.attach_talk_tile_files, L10n.composerFiles(context), Icon.File)

    /**
     * Starts Closed, which matches the GONE, zero-alpha and zero-height setup in init.
     */
    private val animation = Store(
        initial = AttachPanelAnimationMachine.State.Closed(),
        machine = AttachPanelAnimationMachine,
        runner = { effect, send -> runAnimation(effect, send) },
    )
    /**
     * Holds the one in-flight animator; each animate call cancels and replaces it, and its end
     * listener compares against it to spot a superseded run.
     */
    private var heightAnimator: ValueAnimator? = null

    init {
        id = R.id.attach_talk_panel
        // The height starts at zero and is later changed only through setHeight, by applyPhase or
        // the animator.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0)
        orientation = VERTICAL
        setPadding(0, dp(16f), 0, 0)
        visibility = GONE
        alpha = 0f

        strip.id = R.id.attach_talk_recent_strip
        strip.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        strip.adapter = adapter
        strip.itemAnimator = null
        strip.setHasFixedSize(true)
        strip.isHorizontalScrollBarEnabled = false
        strip.clipToPadding = false
        strip.setPadding(dp(8f), 0, dp(8f), 0)
        strip.addItemDecoration(HorizontalGapDecoration(dp(8f)))
        // This 80dp must match the strip term in expandedHeightPx, or the open height will not fit
        // the content.
        strip.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(80f))
        strip.visibility = GONE
        addView(strip)

        tiles.orientation = HORIZONTAL
        tiles.setPadding(dp(8f), 0, dp(8f), 0)
        // The tiles' 76dp height, like the 16dp top padding, is also counted in expandedHeightPx.
        tiles.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(76f))
        tiles.addView(cameraTile, tileLayoutParams())
        tiles.addView(photosTile, tileLayoutParams().apply { marginStart = dp(8f) })
        tiles.addView(filesTile, tileLayoutParams().apply { marginStart = dp(8f) })
        addView(tiles)

        cameraTile.setOnClickListener { imageTileTapped(AttachmentPanelAction.Camera) }
        photosTile.setOnClickListener { imageTileTapped(AttachmentPanelAction.Photos) }
        filesTile.setOnClickListener { tileTapped(AttachmentPanelAction.Files) }

        animation.observe { applyPhase(it) }
    }

    /**
     * Pushes the current panel state down. [filesAllowed] defaults to
     * `true`; when false the files tile is hidden.
     */
    fun render(
        state: AttachPanelMachine.State,
        photos: List<RecentPhoto>,
        selectedIDs: Set<String>,
        imagesAllowed: Boolean,
        filesAllowed: Boolean = true,
    ) {
        this.imagesAllowed = imagesAllowed
        filesTile.visibility = if (filesAllowed) VISIBLE else GONE
        // Camera, photos and the strip are dimmed but stay clickable; taps on them are redirected
        // to ImagesUnsupported instead.
        val mutedAlpha = if (imagesAllowed) 1f else 0.35f
        cameraTile.alpha = mutedAlpha
        photosTile.alpha = mutedAlpha
        strip.alpha = mutedAlpha

        val openState = state as? AttachPanelMachine.State.Open
        // Recents are shown only when the state is Open with recents AVAILABLE, and at most the
        // first 30 photos are kept; any other case gives an empty list and hides the strip.
        val recents: List<RecentPhoto> = if (openState?.recents == AttachPanelMachine.Recents.AVAILABLE) photos.take(30) else emptyList()
        val hasRecents = recents.isNotEmpty()
        strip.visibility = if (hasRecents) VISIBLE else GONE
        // When submit returns true, the strip scrolls back to its first item.
        if (adapter.submit(recents)) strip.scrollToPosition(0)
        adapter.select(selectedIDs)
        // Must run after the strip visibility is set, because the gap is worked out from that
        // visibility.
        applyTilesGap()

        // Only the open flag and hasRecents reach the animation machine, and it decides whether to
        // expand, collapse or do nothing.
        animation.send(AttachPanelAnimationMachine.Event.Update(openState != null, hasRecents))
    }

    private fun emit(action: AttachmentPanelAction) {
        onEvent?.invoke(action)
    }

    private fun imageTileTapped(action: AttachmentPanelAction) {
        tileTapped(if (imagesAllowed) action else AttachmentPanelAction.ImagesUnsupported)
    }

    private fun tileTapped(action: AttachmentPanelAction) {
        Haptics.selection(this)
        emit(action)
    }

    private fun applyTilesGap() {
        // The 24dp gap sits between strip and tiles only when the strip is visible, which is the
        // same 24dp added in expandedHeightPx.
        val gap = if (strip.visibility == VISIBLE) dp(24f) else 0
        val params = tiles.layoutParams as LayoutParams
        // Returns early so that an unchanged margin does not reassign layoutParams and trigger
        // another layout pass.
        if (params.topMargin == gap) return
        params.topMargin = gap
        tiles.layoutParams = params
    }

    /**
     * At density 2 this gives 32 + 160 + 48 + 152 = 392px with recents and 32 + 152 = 184px
     * without them.
     */
    private fun expandedHeightPx(hasRecents: Boolean): Int =
        dp(16f) + (if (hasRecents) dp(80f) + dp(24f) else 0) + dp(76f)

    private fun applyPhase(phase: AttachPanelAnimationMachine.State) {
        when (phase) {
            is AttachPanelAnimationMachine.State.Closed -> {
                // Closed resets height and alpha as well, so the next open starts from zero.
                visibility = GONE
                alpha = 0f
                setHeight(0)
            }
            // While animating, the height animator drives height and alpha.
            is AttachPanelAnimationMachine.State.Opening,
            is AttachPanelAnimationMachine.State.Closing -> visibility = VISIBLE
            is AttachPanelAnimationMachine.State.Open -> {
                visibility = VISIBLE
                alpha = 1f
            }
        }
    }

    private fun runAnimation(
        effect: AttachPanelAnimationMachine.Effect,
        send: (AttachPanelAnimationMachine.Event) -> Unit,
    ) {
        // Both effects start from the current height; Expand passes the effect's settle flag
        // through, while Collapse always settles.
        when (effect) {
            is AttachPanelAnimationMachine.Effect.Expand -> animate(height, expandedHeightPx(effect.hasRecents), 1f, effect.settle, send)
            // Animate from the *current* height rather than assuming a full
            // expansion: a close can cancel an in-flight open.
            AttachPanelAnimationMachine.Effect.Collapse -> animate(height, 0, 0f, settle = true, send)
        }
    }

    private fun animate(
        fromHeight: Int,
        toHeight: Int,
        toAlpha: Float,
        settle: Boolean,
        send: (AttachPanelAnimationMachine.Event) -> Unit,
    ) {
        // Canceling the previous animator sets that animator's own canceled flag, so its end
        // callback never sends AnimationEnded.
        heightAnimator?.cancel()
        val fromAlpha = alpha
        // When nothing would change, no animator is started, but AnimationEnded is still sent if
        // settle is true so the machine gets its completion event.
        if (fromHeight == toHeight && fromAlpha == toAlpha) {
            if (settle) send(AttachPanelAnimationMachine.Event.AnimationEnded)
            return
        }
        // Each call captures its own flag, so a later animate call cannot clear a flag set for an
        // earlier animator.
        var canceled = false
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 250L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val f = it.animatedFraction
                // animatedFraction already has the deceleration applied; going from 0 to 392px, a
                // fraction of 0.5 sets the height to 196.
                setHeight((fromHeight + (toHeight - fromHeight) * f).roundToInt())
                alpha = fromAlpha + (toAlpha - fromAlpha) * f
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                    canceled = true
                }
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // onAnimationEnd also runs after a cancel, so both guards are needed: a
                    // canceled run or one replaced in heightAnimator must not clear the field or
                    // send AnimationEnded.
                    if (canceled || heightAnimator !== this@apply) return
                    heightAnimator = null
                    if (settle) send(AttachPanelAnimationMachine.Event.AnimationEnded)
                }
            })
        }
        heightAnimator = animator
        animator.start()
    }

    private fun setHeight(value: Int) {
        val params = layoutParams
        // Skips requestLayout when the height is unchanged, which spares a layout request on every
        // identical animator frame.
        if (params.height == value) return
        params.height = value
        requestLayout()
    }

    /**
     * Zero width with weight 1 splits the row equally, so when the files tile is GONE the other
     * two tiles share the width.
     */
    private fun tileLayoutParams(): LayoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)

    private fun tileButton(id: Int, title: String, icon: Icon): HarpButton {
        val button = HarpButton(context)
        button.id = id
        button.contentDescription = title
        button.orientation = VERTICAL
        button.gravity = Gravity.CENTER
        button.setPadding(0, 0, 0, 0)
        button.elevation = 0f
        button.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(20f).toFloat()
            setColor(ContextCompat.getColor(button.context, Tokens.Color.tileFill.res))
            // The border is half a dp rounded up, and never thinner than 1px; at density 3
            // ceil(1.5) gives 2px.
            setStroke(
                maxOf(1, ceil(button.resources.displayMetrics.density * 0.5f).toInt()),
                ContextCompat.getColor(button.context, Tokens.Color.borderSubtle.res)
            )
        }

        // Relies on HarpButton's child order (image, title, then a second text that is hidden
        // below); a different type at any index makes the cast throw.
        val imageView = button.getChildAt(0) as ImageView
        imageView.visibility = VISIBLE
        imageView.setImageResource(icon.drawable)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(button.context, Tokens.Color.textPrimary.res))
        val boxPx = button.context.symbolBoxPx(12f)
        // The icon box is sized by symbolBoxPx(12f), and the 8dp bottom margin separates the icon
        // from the title.
        imageView.layoutParams = LayoutParams(boxPx, boxPx).apply { bottomMargin = dp(8f) }

        val textView = button.getChildAt(1) as TextView
        textView.visibility = VISIBLE
        textView.text = title
        textView.applyHarpType(Tokens.Font.calloutBold)
        textView.setTextColor(ContextCompat.getColor(button.context, Tokens.Color.textPrimary.res))
        textView.gravity = Gravity.CENTER
        textView.maxLines = 1
        // One line with an end ellipsis keeps long localized titles inside the fixed tile height.
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        (button.getChildAt(2) as TextView).visibility = GONE
        return button
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; 76dp at density 2.625 gives 199.5
     * + 0.5 = 200px.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
