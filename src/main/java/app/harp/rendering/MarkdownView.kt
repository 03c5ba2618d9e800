/*
 * Turns Markdown into a vertical stack of native child views, one per rendered segment.
 * setMarkdown and configuration changes only send events to the document store. The store's
 * effects come back through render, which either patches the children in place (Apply) or rebuilds
 * them all with a fresh appearance (Rebuild). Children stay index-aligned with the previous
 * segment list, so a patch compares segments position by position and reuses a view when it can
 * take the new content.
 */
package app.harp.rendering

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.harp.designsystem.Tokens
import app.harp.rendering.model.RenderBlock
import app.harp.rendering.model.RenderSegment
import app.harp.rendering.state.MarkdownDocumentEffect
import app.harp.rendering.state.MarkdownDocumentEvent
import app.harp.rendering.state.MarkdownDocumentMachine
import app.harp.rendering.state.MarkdownDocumentState
import app.harp.statekit.Store

/** Renders Markdown as native views, replacing only the segments that changed since the last render. */
class MarkdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * Each child's callback reads this at tap time, so it can be set or replaced after the views
     * exist.
     */
    var onLinkTap: ((String) -> Unit)? = null
    var onCitationTap: ((Int) -> Unit)? = null

    /**
     * Captures night mode, density and font scale when created; only rebuild reassigns it, so
     * existing views keep the old values until a Rebuild effect arrives.
     */
    private var appearance = createAppearance()
    private val store = Store<MarkdownDocumentState, MarkdownDocumentEvent, MarkdownDocumentEffect>(
        initial = MarkdownDocumentState.Empty,
        machine = MarkdownDocumentMachine,
    ) { effect, _ -> render(effect) }

    init {
        orientation = VERTICAL
        showDividers = SHOW_DIVIDER_MIDDLE
        // The divider draws nothing; with SHOW_DIVIDER_MIDDLE its intrinsic height becomes a 16dp
        // gap between children, never before the first child or after the last.
        dividerDrawable = SpacingDrawable(appearance.dpInt(16f))
    }

    /** Sends the latest Markdown source to the document store. */
    fun setMarkdown(markdown: String, isStreaming: Boolean = false) {
        store.send(MarkdownDocumentEvent.SetSource(markdown, isStreaming))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The appearance depends on night mode and font scale, so a configuration change asks for
        // a full rebuild rather than a diff.
        store.send(MarkdownDocumentEvent.Rebuild)
    }

    private fun render(effect: MarkdownDocumentEffect) {
        when (effect) {
            is MarkdownDocumentEffect.Apply -> applySegments(effect.previous, effect.next)
            is MarkdownDocumentEffect.Rebuild -> rebuild(effect.segments)
        }
    }

    /**
     * Assumes child i currently shows previous[i]. Example: previous [A, B, C], next [A, B']: A is
     * equal and skipped, B' updates or replaces child 1, and the trailing loop drops the third
     * child.
     */
    private fun applySegments(previous: List<RenderSegment>, next: List<RenderSegment>) {
        next.forEachIndexed { index, segment ->
            if (index >= previous.size || previous[index] != segment) {
                val existing = getChildAt(index)
                // A fresh view is built when there is no child at this index (next is longer) or
                // when update reports that the child cannot show this segment.
                if (existing == null || !update(existing, segment)) {
                    val view = makeView(segment)
                    val params = if (segment is RenderSegment.Block &&
                        segment.block is RenderBlock.Rule
                    ) {
                        LayoutParams(LayoutParams.MATCH_PARENT, 1)
                    } else {
                        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    }
                    // Removing before adding puts the replacement at the same index, so later
                    // children keep their positions.
                    if (existing != null) removeViewAt(index)
                    addView(view, index, params)
                }
            }
        }
        // Drops leftover children when the new list is shorter, down to none for an empty list.
        while (childCount > next.size) removeViewAt(childCount - 1)
    }

    private fun rebuild(next: List<RenderSegment>) {
        appearance = createAppearance()
        dividerDrawable = SpacingDrawable(appearance.dpInt(16f))
        removeAllViews()
        // Against an empty list every segment counts as changed, and with no children left each
        // one is built new with the fresh appearance.
        applySegments(emptyList(), next)
    }

    /**
     * Returns true only for a RichTextView with a Text segment or a CodeBlockView with a Code
     * block. Any other pairing, including a Paragraph block in a RichTextView, returns false and
     * the caller replaces the view.
     */
    private fun update(view: View, segment: RenderSegment): Boolean = when {
        view is RichTextView && segment is RenderSegment.Text -> {
            view.setBlocks(segment.blocks)
            true
        }
        view is CodeBlockView && segment is RenderSegment.Block -> {
            val block = segment.block
            if (block is RenderBlock.Code) {
                view.configure(block.language, block.code)
                true
            } else false
        }
        else -> false
    }

    private fun makeView(segment: RenderSegment): View = when (segment) {
        is RenderSegment.Text -> RichTextView(context, appearance).apply {
            onLink = { onLinkTap?.invoke(it) }
            onCitation = { onCitationTap?.invoke(it) }
            setBlocks(segment.blocks)
        }
        is RenderSegment.Block -> makeBlockView(segment.block)
    }

    private fun makeBlockView(block: RenderBlock): View = when (block) {
        is RenderBlock.Paragraph -> RichTextView(context, appearance).apply {
            onLink = { onLinkTap?.invoke(it) }
            onCitation = { onCitationTap?.invoke(it) }
            setBlocks(listOf(block))
        }
        is RenderBlock.Code -> CodeBlockView(context, appearance).apply {
            configure(block.language, block.code)
        }
        is RenderBlock.Math -> MathBlockView(context, block.latex, appearance)
        is RenderBlock.Mermaid -> MermaidBlockView(context, block.source)
        is RenderBlock.Table -> TableBlockView(
            context, block.header, block.rows, appearance,
            { onLinkTap?.invoke(it) }, { onCitationTap?.invoke(it) },
        )
        RenderBlock.Rule -> View(context).apply {
            setBackgroundColor(appearance.color(Tokens.Color.borderDefault))
        }
    }

    private fun createAppearance() = RenderStyle(
        night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES,
        density = resources.displayMetrics.density,
        // Scaled pixels follow the user's font scale.
        scaledDensity = resources.configuration.fontScale * resources.displayMetrics.density,
        mathImages = MathImageRenderer.shared(context),
    )

    /**
     * Only the height matters; draw, alpha and colour filter do nothing because the drawable is
     * invisible.
     */
    private class SpacingDrawable(private val height: Int) : Drawable() {
        override fun draw(canvas: Canvas) = Unit
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        @Deprecated("Drawable contract")
        override fun getOpacity(): Int = PixelFormat.TRANSPARENT
        override fun getIntrinsicHeight(): Int = height
    }
}
