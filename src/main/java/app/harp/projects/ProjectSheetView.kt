/*
 * The project pages' sheet chrome and the small view helpers that ProjectDetailFragment and
 * ProjectEditorFragment build their rows with. The sheet stacks a scrolling content column, an
 * 80dp blur strip bound to it and the title bar, like the provider sheets.
 */
package app.harp.projects

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.harp.designsystem.BlurEdge
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.ProgressiveBlurView
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import app.harp.settings.grouped.SheetTitleBarView

/**
 * A project page: callers fill [content] and set the title, trailing buttons and close action on
 * [titleBar]. The root is padded by the system bar insets.
 */
@SuppressLint("ViewConstructor")
class ProjectSheetView(context: Context) : FrameLayout(context) {
    val scrollView: ScrollView = ScrollView(context).apply { isFillViewport = true }

    /** The vertical column the pages fill with their cards. */
    val content: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The 88dp top padding keeps the first card clear of the title bar, which overlaps the
        // scroll view from a 20dp top margin.
        setPadding(context.projectDp(16f), context.projectDp(88f), context.projectDp(16f), context.projectDp(80f))
    }

    val titleBar: SheetTitleBarView = SheetTitleBarView(context)

    init {
        background = ColorDrawable(Tokens.Color.bgGrouped.resolve(context))
        scrollView.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            ProgressiveBlurView(context, BlurEdge.Top).also { it.bind(scrollView) },
            LayoutParams(LayoutParams.MATCH_PARENT, context.projectDp(80f), Gravity.TOP),
        )
        // Added last so the title bar draws over the blur and the scrolling content.
        addView(
            titleBar,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP)
                .apply { topMargin = context.projectDp(20f) },
        )
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, bars.top, 0, bars.bottom)
            insets
        }
    }
}

/** Rounds [value] dp half up to whole pixels. */
internal fun Context.projectDp(value: Float): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

/** A text label in the given type style and colour. */
internal fun Context.projectLabel(
    text: CharSequence,
    style: Tokens.TypeStyle,
    color: Tokens.SemanticColor = Tokens.Color.textPrimary,
): TextView = TextView(this).apply {
    this.text = text
    applyHarpType(style)
    setTextColor(color.resolve(this@projectLabel))
}

/** A rounded glass card; callers put their views into its contentView. */
internal fun Context.projectCard(): GlassSurfaceView = GlassSurfaceView(this, 24f)
