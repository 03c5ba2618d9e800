/*
 * Builds a horizontal strip of fixed-size chips, one per Item, on a glass surface, and turns taps
 * and horizontal drags on it into index callbacks. configure rebuilds the chips on trackView and
 * sizes the track. updateFocusVisual then slides the single accent focusPill under the focused
 * chip, scales the chips and scrolls the non-interactive HorizontalScrollView to centre that chip.
 * Touches reach only onTouchEvent, where the IDLE/PRESSED/SCRUBBING phase chooses between
 * onTapIndex and the onBeginScrub/onScrub/onEndScrub sequence. Touches never change focusedIndex
 * here; focus moves only when setFocusedIndex or configure is called.
 */
package app.harp.chat.cells

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * "弹药栏" scrubber：短位置 chip 排成一条横向输送带，focus 是一颗滑过去的胶囊。
 * 本体 = [GlassSurfaceView] 大圆角。
 */
internal class ReplyHistoryScrubberView(
    context: Context,
) : FrameLayout(context) {

    /**
     * - [shortLabel] chip 上显示的短位置。
     * - [accessibilityTitle] 供无障碍读出的标题。
     */
    data class Item(
        val shortLabel: String,
        val accessibilityTitle: String,
        val isCurrent: Boolean,
    )

    /**
     * Chip order matches items; focusedIndex stays within items.indices, or is 0 when items is
     * empty.
     */
    private var items: List<Item> = emptyList()
    private var focusedIndex: Int = 0

    private val surface = GlassSurfaceView(context, 999f)
    private val scrollView = object : HorizontalScrollView(context) {
        // 手势由外层 scrubber 统一处理；这里不参与水平滚动。
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false
        override fun onTouchEvent(ev: MotionEvent): Boolean = false
    }
    private val trackView = FrameLayout(context)
    /**
     * One shared pill is moved by translationX instead of giving each chip a background; it is
     * added to trackView before any chip, so chips draw above it.
     */
    private val focusPill = View(context)
    private val focusPillBg = GradientDrawable()
    private val chipViews = mutableListOf<ScrubberChipView>()

    var onTapIndex: ((Int) -> Unit)? = null
    var onBeginScrub: ((Int) -> Unit)? = null
    var onScrub: ((Int) -> Unit)? = null
    var onEndScrub: (() -> Unit)? = null

    /**
     * Horizontal travel from downX beyond this distance turns a press into a scrub.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var scrubPhase = ScrubTouchPhase.IDLE

    init {
        val d = Tokens.HistoryDeck

        scrollView.isHorizontalScrollBarEnabled = false
        scrollView.overScrollMode = OVER_SCROLL_NEVER

        focusPillBg.shape = GradientDrawable.RECTANGLE
        focusPillBg.cornerRadius = context.dpCellF(16f)
        focusPillBg.setColor(context.colorOf(Tokens.Color.fillAccent))
        focusPill.background = focusPillBg

        val itemSize = context.dpCell(32f)
        val trackHeight = context.dpCell(44f)
        // Centres items vertically in the track: a track of 44 and items of 32 give a top margin
        // of 6.
        val pillTop = ((trackHeight - itemSize) / 2)
        trackView.addView(
            focusPill,
            FrameLayout.LayoutParams(itemSize, itemSize).apply { topMargin = pillTop },
        )

        scrollView.addView(
            trackView,
            FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, trackHeight),
        )
        surface.contentView.addView(
            scrollView,
            FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT),
        )
        addView(surface, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))

        contentDescription = L10n.messageHistoryScrubber(context)
        isClickable = true
        isFocusable = true
    }

    /**
     * Replaces every chip on each call, because chip views are neither reused nor diffed; a
     * focusedIndex of 9 with 3 items is clamped to 2.
     */
    fun configure(items: List<Item>, focusedIndex: Int) {
        val d = Tokens.HistoryDeck
        this.items = items
        this.focusedIndex = if (items.isEmpty()) 0 else focusedIndex.coerceIn(0, items.lastIndex)

        // Only chips are removed, so focusPill stays as trackView's first child underneath them.
        chipViews.forEach(trackView::removeView)
        chipViews.clear()

        val context = context
        focusPillBg.setColor(context.colorOf(Tokens.Color.fillAccent))
        val itemSize = context.dpCell(32f)
        val gap = context.dpCell(4f)
        val inset = context.dpCell(6f)
        val trackHeight = context.dpCell(44f)
        val pillTop = ((trackHeight - itemSize) / 2)

        items.forEachIndexed { index, item ->
            val chip = ScrubberChipView(context).also {
                it.configure(
                    text = item.shortLabel,
                    isCurrent = item.isCurrent,
                    isFocused = index == this.focusedIndex,
                )
            }
            trackView.addView(
                chip,
                FrameLayout.LayoutParams(itemSize, itemSize).apply {
                    // Chip n starts at inset + n * (itemSize + gap); with 6, 32 and 4, chip 2
                    // starts at 78.
                    leftMargin = inset + index * (itemSize + gap)
                    topMargin = pillTop
                },
            )
            chipViews += chip
        }

        // An empty list still reserves one slot so the surface keeps a width; three items give 12
        // + 96 + 8 = 116.
        val trackWidth = if (items.isEmpty()) {
            inset * 2 + itemSize
        } else {
            inset * 2 + items.size * itemSize + max(0, items.size - 1) * gap
        }
        trackView.layoutParams = FrameLayout.LayoutParams(
            trackWidth,
            trackHeight,
        )
        // Jumps without animation because the chips were just created.
        updateFocusVisual(animated = false)
    }

    /**
     * Out-of-range indices are ignored, and no callback is fired.
     */
    fun setFocusedIndex(index: Int, animated: Boolean) {
        if (index !in items.indices) return
        focusedIndex = index
        updateFocusVisual(animated)
    }

    /** Scrubbing：壳轻缩放 1.03。 */
    fun setScrubbing(active: Boolean) {
        // When system animations are off the target stays 1, so the shell does not grow.
        val scale = if (active && ValueAnimator.areAnimatorsEnabled()) 1.03f else 1f
        // Cancelling first lets a quick start then end retarget from the current scale instead of
        // queuing.
        surface.animate().cancel()
        surface.animate().scaleX(scale).scaleY(scale).setDuration(150L).start()
    }

    private fun updateFocusVisual(animated: Boolean) {
        // Also hides the pill when there are no chips, as after configure with an empty list.
        if (focusedIndex !in chipViews.indices) {
            focusPill.visibility = GONE
            return
        }
        focusPill.visibility = VISIBLE

        val d = Tokens.HistoryDeck
        val context = context
        val inset = context.dpCell(6f)
        val itemSize = context.dpCell(32f)
        val gap = context.dpCell(4f)
        // Same slot formula as chip placement in configure, so the pill lands exactly on the
        // focused chip.
        val targetX = (inset + focusedIndex * (gap + itemSize)).toFloat()

        val useAnim = animated && ValueAnimator.areAnimatorsEnabled()
        focusPill.animate().cancel()
        if (useAnim) {
            focusPill.animate()
                .translationX(targetX)
                .setDuration(250L)
                .setInterpolator(OvershootInterpolator(0.8f))
                .start()
        } else {
            focusPill.translationX = targetX
        }

        chipViews.forEachIndexed { index, chip ->
            val focused = index == focusedIndex
            chip.setFocused(focused)

            // Only the focused chip grows to 1.06, and only with animations on; without animation
            // the scale is set at once.
            val targetScale = if (focused && ValueAnimator.areAnimatorsEnabled()) 1.06f else 1f
            chip.animate().cancel()
            if (useAnim) {
                chip.animate().scaleX(targetScale).scaleY(targetScale).setDuration(150L).start()
            } else {
                chip.scaleX = targetScale
                chip.scaleY = targetScale
            }
        }

        // 确保 focused chip 在滚动区内可见。
        post {
            // Runs after the pending layout, so trackView and scrollView widths are read once they
            // are measured.
            val trackW = trackView.width
            val viewW = scrollView.width
            // Nothing to scroll when the track fits, or before scrollView has been measured.
            if (trackW <= viewW || viewW <= 0) return@post
            val centerPx = targetX + itemSize * 0.5f
            // Centres the chip: targetX 222 and itemSize 32 give a centre of 238, and with viewW
            // 200 that is 138, clamped to 0..trackW - viewW.
            val desired = (centerPx - viewW * 0.5f).roundToInt()
                .coerceIn(0, max(0, trackW - viewW))
            if (useAnim) {
                scrollView.smoothScrollTo(desired, 0)
            } else {
                scrollView.scrollTo(desired, 0)
            }
        }
    }

    // -- 点按 / 拖动命中 --

    /**
     * 拖动选点：
     * - 无溢出：按 chip 槽位（itemSize + gap）换算，计入 scrollX。
     * - 有溢出：按 localX 在可视宽度内的比例映射到 `[0, items.size-1]`，
     *   让到两端时能滑到最后 / 最前的 item。
     */
    private fun indexForLocalX(localX: Float): Int? {
        if (items.isEmpty()) return null
        val d = Tokens.HistoryDeck
        val context = context
        val inset = context.dpCellF(6f)
        val itemSize = context.dpCellF(32f)
        val gap = context.dpCellF(4f)

        val contentW = trackView.width.toFloat()
        val viewW = scrollView.width.toFloat()
        // The one-pixel tolerance keeps rounding differences from switching the mapping mode.
        val hasOverflow = contentW > viewW + 1f

        return if (!hasOverflow) {
            val rawX = localX + scrollView.scrollX
            val slot = itemSize + gap
            // The half-gap offset puts each boundary mid-gap: rawX 50 gives (50 - 6 + 2) / 36 =
            // 1.27, so chip 1.
            val idx = floor((rawX - inset + gap * 0.5f) / slot).toInt()
            idx.coerceIn(0, items.lastIndex)
        } else {
            // 用可视宽度比例映射。
            val scrollable = max(viewW - inset * 2, 1f)
            // viewW 200 and inset 6 give scrollable 188; localX 100 is ratio 0.5, which maps to
            // index 5 with 11 items; scrollX is ignored because the ratio spans the whole list.
            val ratio = ((localX - inset) / scrollable).coerceIn(0f, 1f)
            (ratio * (items.size - 1)).roundToInt().coerceIn(0, items.lastIndex)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false with no items lets the touch pass to views beneath.
        if (items.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops ancestors, such as a scrolling list, from intercepting the rest of the
                // gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = event.x
                scrubPhase = ScrubTouchPhase.PRESSED
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (scrubPhase == ScrubTouchPhase.PRESSED &&
                    abs(event.x - downX) > touchSlop
                ) {
                    scrubPhase = ScrubTouchPhase.SCRUBBING
                    // The move that crosses the slop reports onBeginScrub with the current index;
                    // only later moves report onScrub.
                    indexForLocalX(event.x)?.let { onBeginScrub?.invoke(it) }
                } else if (scrubPhase == ScrubTouchPhase.SCRUBBING) {
                    indexForLocalX(event.x)?.let { onScrub?.invoke(it) }
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                when (scrubPhase) {
                    // A finished drag reports only the end, never a tap.
                    ScrubTouchPhase.SCRUBBING -> onEndScrub?.invoke()
                    ScrubTouchPhase.PRESSED -> {
                        // 点按按 chip 槽位换算（计入 scrollX），与拖动的比例映射不同。
                        val d = Tokens.HistoryDeck
                        val context = context
                        val inset = context.dpCellF(6f)
                        val slot = context.dpCellF(36f)
                        // Slot 36 equals itemSize plus gap; for example event.x 60 with scrollX 0
                        // gives rawX 54, then floor(56 / 36) = 1.
                        val rawX = event.x + scrollView.scrollX - inset
                        val index = floor((rawX + context.dpCellF(4f) * 0.5f) / slot).toInt()
                        onTapIndex?.invoke(index.coerceIn(0, items.lastIndex))
                    }
                    ScrubTouchPhase.IDLE -> Unit
                }
                // Resetting here and in CANCEL makes each gesture start from IDLE.
                scrubPhase = ScrubTouchPhase.IDLE
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // A cancelled press fires nothing, but a cancelled drag still closes with
                // onEndScrub.
                if (scrubPhase == ScrubTouchPhase.SCRUBBING) {
                    onEndScrub?.invoke()
                }
                scrubPhase = ScrubTouchPhase.IDLE
                return true
            }
        }
        // Other actions, such as extra pointers going down, fall back to the default handling.
        return super.onTouchEvent(event)
    }

    /** scrubber 手势状态机。 */
    private enum class ScrubTouchPhase {
        IDLE,
        PRESSED,
        SCRUBBING,
    }
}
