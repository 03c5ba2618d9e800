/*
 * Builds the shared sheet view tree once, in init. The root stacks three layers: the scroll view,
 * an 80dp blur strip bound to that scroll view, and the title bar added last so it draws above
 * both. Callers add their rows to content and return root from onCreateView. The title and
 * trailing buttons can be changed afterwards.
 */
package app.harp.settings.providers

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.harp.designsystem.BlurEdge
import app.harp.designsystem.ProgressiveBlurView
import app.harp.designsystem.Tokens
import app.harp.settings.grouped.SheetTitleBarView

/**
 * Shared layout of the provider sheets: a scrolling content column under a blurred top edge and
 * a title bar with a close action. The root is padded by the system bar insets.
 */
internal class ProviderSheetScaffold(
    context: Context,
    title: String,
    private val onClose: () -> Unit,
) {
    val root: FrameLayout
    val scrollView: ScrollView
    /**
     * This is the vertical column that sheets fill with their rows.
     */
    val content: LinearLayout
    private val titleBar: SheetTitleBarView

    init {
        root = FrameLayout(context).apply { background = ColorDrawable(color(context, Tokens.Color.bgGrouped)) }

        // With fill viewport set, short content still stretches to the scroll view's height.
        scrollView = ScrollView(context).apply { isFillViewport = true }
        content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The 88dp top padding keeps the first row clear of the title bar, which overlaps the
            // scroll view from a 20dp top margin. The 80dp bottom padding leaves room after the
            // last row.
            setPadding(
                dp(context, 16f),
                dp(context, 88f),
                dp(context, 16f),
                dp(context, 80f),
            )
        }
        titleBar = SheetTitleBarView(context).apply {
            setTitle(title)
            onClose = this@ProviderSheetScaffold.onClose
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP,
            ).apply { topMargin = dp(context, 20f) }
        }

        scrollView.addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        root.addView(scrollView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        // The blur strip is added after the scroll view so it draws over content that scrolls
        // under the top edge.
        root.addView(
            ProgressiveBlurView(context, BlurEdge.Top).also { blur -> blur.bind(scrollView) },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(context, 80f),
                Gravity.TOP,
            ),
        )
        // The title bar uses the layout params set above, so it sits 20dp below the top of the
        // root.
        root.addView(titleBar)

        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top and bottom system bar insets are applied. The left and right padding is
            // set to zero.
            v.setPadding(0, bars.top, 0, bars.bottom)
            // The insets are returned unchanged rather than consumed.
            insets
        }
    }

    fun setTitle(title: String) = titleBar.setTitle(title)

    /** Buttons shown at the end of the title bar. */
    fun setTrailingButtons(buttons: List<View>) = titleBar.setTrailingButtons(buttons)
}
