/*
 * A LinearLayout that draws a button from a HarpButtonSpec. render asks buttonChrome for a recipe,
 * applies the spec's overrides, then binds one icon view and two text views and sets background,
 * padding and the fallback shadow. The last spec is kept, so attach, configuration changes and
 * setTitle can render it again while keeping the current gravity. onMeasure also uses it to force
 * a fixed square for kinds whose chrome defines one. The companion factories build and render a
 * button in one call and attach an optional click action.
 */
package app.harp.designsystem

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.min

/**
 * Harp button view; renders a [HarpButtonSpec] into its icon, title and subtitle slots.
 */
class HarpButton(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * The children are added once, in the order icon, title, subtitle; bindIcon may move the icon
     * to the end.
     */
    private val iconView = AppCompatImageView(context)
    private val titleView = AppCompatTextView(context)
    private val subtitleView = AppCompatTextView(context)
    /**
     * The last rendered spec is null until render first runs. Until then, re-rendering, setTitle
     * and fixed-size measuring are skipped.
     */
    private var spec: HarpButtonSpec? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        iconView.scaleType = ImageView.ScaleType.FIT_CENTER
        iconView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        subtitleView.maxLines = 1
        subtitleView.ellipsize = TextUtils.TruncateAt.END
        addView(iconView)
        addView(titleView)
        addView(subtitleView)
    }

    fun render(next: HarpButtonSpec) {
        spec = next
        // A standalone icon shows without its title, centred.
        val title = next.title.takeIf { next.standalone == null }
        val chrome = buttonChrome(next.kind, hasTitle = title != null)
        // Spec values win over the chrome. An explicit corner radius becomes a Fixed corner, and a
        // standalone icon forces Center placement.
        val recipe = chrome.copy(
            corner = next.cornerRadiusDp?.let { ButtonCorner.Fixed(it) } ?: chrome.corner,
            iconPlacement = if (next.standalone != null) IconPlacement.Center else chrome.iconPlacement,
        )
        titleView.maxLines = next.titleMaxLines
        subtitleView.maxLines = next.subtitleMaxLines
        // Top placement stacks the icon above the labels in a start-aligned column; every other
        // placement centres a row.
        orientation = if (recipe.iconPlacement == IconPlacement.Top) VERTICAL else HORIZONTAL
        gravity = if (recipe.iconPlacement == IconPlacement.Top) {
            Gravity.START
        } else {
            Gravity.CENTER
        }
        background = chromeBackground(recipe)
        // Spec padding replaces the chrome's value per axis. For example, a bar button passes 16f
        // horizontal and 0f vertical, so neither chrome value is used.
        val horizontal = context.dpPx(next.paddingHorizontalDp ?: recipe.paddingHorizontalDp)
        val vertical = context.dpPx(next.paddingVerticalDp ?: recipe.paddingVerticalDp)
        setPadding(horizontal, vertical, horizontal, vertical)

        val foreground = (next.foregroundTint ?: recipe.foreground).resolve(context)
        bindIcon(next, recipe, foreground)
        bindText(
            titleView,
            title,
            foreground,
            next.titleStyle ?: recipe.titleStyle,
            matchParent = recipe.iconPlacement == IconPlacement.Top,
        )
        bindText(
            subtitleView,
            next.subtitle,
            recipe.subtitleColor.resolve(context),
            recipe.subtitleStyle,
            matchParent = recipe.iconPlacement == IconPlacement.Top,
        )
        // The gap margin is written only when a subtitle is shown and the chrome asks for a gap.
        if (next.subtitle != null && recipe.titleSubtitleGapDp > 0f) {
            (subtitleView.layoutParams as LayoutParams).topMargin = context.dpPx(recipe.titleSubtitleGapDp)
        }
        // Send buttons are held to at least a 34dp square.
        if (next.kind == HarpButtonKind.Send) {
            val diameter = context.dpPx(34f)
            minimumWidth = diameter
            minimumHeight = diameter
        }
        // The lambda reads width and height when it runs. A capsule 40px tall and 120px wide gets
        // a 20px radius.
        applyFallbackShadow(recipe.drawsFallbackShadow) {
            when (val corner = recipe.corner) {
                ButtonCorner.Capsule -> min(width, height) / 2f
                is ButtonCorner.Fixed -> context.dp(corner.radiusDp)
                ButtonCorner.None -> 0f
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // render resets gravity from the icon placement. The earlier gravity is saved and restored
        // so alignment set from outside survives.
        spec?.let { retained ->
            val alignment = gravity
            render(retained)
            gravity = alignment
        }
    }

    /**
     * Does nothing before the first render. Otherwise it renders the kept spec with the new title
     * and keeps the current gravity.
     */
    fun setTitle(title: String) {
        val retained = spec ?: return
        val alignment = gravity
        render(retained.copy(title = title))
        gravity = alignment
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Disabled buttons are dimmed to 35% opacity in addition to the framework's enabled state.
        alpha = if (enabled) 1f else 0.35f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The chrome is looked up again from the kept spec. With no spec, or a null fixedSizeDp,
        // content is measured normally.
        val fixedDp = spec?.kind?.let { kind ->
            buttonChrome(kind, hasTitle = spec?.title != null).fixedSizeDp
        }
        if (fixedDp == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Both axes are measured at exactly the same side, whatever the parent allows. A chrome
        // with a fixed 44dp size yields a 44dp square.
        val side = context.dpPx(fixedDp)
        val exact = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY)
        super.onMeasure(exact, exact)
        setMeasuredDimension(side, side)
    }

    /**
     * Renders again so that every value resolved from the context is recomputed for the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        spec?.let { retained ->
            val alignment = gravity
            render(retained)
            gravity = alignment
        }
    }

    // Reported to accessibility services as a button.
    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    private fun bindIcon(
        spec: HarpButtonSpec,
        recipe: app.harp.designsystem.ButtonChrome,
        foreground: Int,
    ) {
        // Only one icon is shown: standalone first, then icon, then trailing.
        val icon = spec.standalone ?: spec.icon ?: spec.trailing
        iconView.visibility = if (icon == null) GONE else VISIBLE
        if (icon == null) return
        // A trailing icon is the last child, after the labels; any other icon is the first.
        val trailing = spec.icon == null && spec.standalone == null
        // childCount - 1 is the slot after the subtitle. The view is moved only when it sits
        // elsewhere, so an icon already in place is left alone.
        val index = if (trailing) childCount - 1 else 0
        if (indexOfChild(iconView) != index) {
            removeView(iconView)
            addView(iconView, index)
        }
        iconView.setImageResource(icon.drawable)
        iconView.imageTintList = ColorStateList.valueOf(foreground)
        val size = context.symbolBoxPx(spec.iconSizeDp)
        // New layout params are built on each call, so margins from an earlier placement do not
        // carry over.
        val params = LayoutParams(size, size)
        when (recipe.iconPlacement) {
            IconPlacement.Start -> when {
                // This checks the spec's own title, not the one hidden for standalone icons. With
                // no title no gap is added. Otherwise a 4dp gap sits on the side that faces the
                // label.
                spec.title == null -> Unit
                trailing -> params.marginStart = context.dpPx(4f)
                else -> params.marginEnd = context.dpPx(4f)
            }
            IconPlacement.Top -> params.bottomMargin = context.dpPx(8f)
            IconPlacement.Center -> Unit
        }
        iconView.layoutParams = params
    }

    private fun bindText(
        view: TextView,
        text: String?,
        color: Int,
        style: Tokens.TypeStyle,
        matchParent: Boolean,
    ) {
        // A null text hides the view and leaves its previous text and style as they were.
        view.visibility = if (text == null) GONE else VISIBLE
        if (text == null) return
        view.text = text
        view.setTextColor(color)
        view.applyHarpType(style)
        // With Top placement the labels stretch across the column so the start gravity aligns
        // them; in a row they wrap their content.
        view.layoutParams = LayoutParams(
            if (matchParent) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        )
    }

    private fun chromeBackground(recipe: app.harp.designsystem.ButtonChrome): Drawable? {
        // With no fill and no border the button gets no background drawable at all.
        if (recipe.fill == null && recipe.border == null) return null
        val base = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            val radius = when (val corner = recipe.corner) {
                // 999dp is larger than a button's half-height, and GradientDrawable caps the
                // radius at half the shorter side, so the ends round fully.
                ButtonCorner.Capsule -> context.dp(999f)
                is ButtonCorner.Fixed -> context.dp(corner.radiusDp)
                ButtonCorner.None -> 0f
            }
            cornerRadius = radius
            // A chrome with a border but no fill gets a transparent fill.
            setColor(recipe.fill?.let { it.resolve(context) } ?: Color.TRANSPARENT)
            val border = recipe.border
            if (border != null && recipe.borderWidthDp > 0f) {
                val width = context.hairlinePx(recipe.borderWidthDp)
                setStroke(width, border.resolve(context))
            }
        }
        // A nonzero inset shrinks the drawn background on all four sides inside the view's bounds.
        if (recipe.backgroundInsetDp == 0f) return base
        val inset = context.dpPx(recipe.backgroundInsetDp)
        return InsetDrawable(base, inset)
    }

    companion object {
        fun make(
            context: Context,
            title: String? = null,
            icon: Icon? = null,
            kind: HarpButtonKind = HarpButtonKind.Standard,
            iconSizeDp: Float = HarpButtonDefaults.ICON_POINT_SIZE_DP,
            onClick: (() -> Unit)? = null,
        ): HarpButton = HarpButton(context).apply {
            // Plain buttons have no subtitle, and their kind defaults to Standard.
            render(HarpButtonSpec(kind = kind, title = title, subtitle = null, icon = icon, iconSizeDp = iconSizeDp))
            onClick?.let { action -> setOnClickListener { action() } }
        }

        /** Card-style button with a title, subtitle and icon. */
        fun makeCard(
            context: Context,
            title: String,
            subtitle: String,
            icon: Icon,
            titleMaxLines: Int = 1,
            onClick: (() -> Unit)? = null,
        ): HarpButton = HarpButton(context).apply {
            // Card buttons use the card icon size and let the caller raise the title's line count.
            render(HarpButtonSpec(
                kind = HarpButtonKind.Card,
                title = title,
                subtitle = subtitle,
                icon = icon,
                iconSizeDp = HarpButtonDefaults.CARD_ICON_POINT_SIZE_DP,
                titleMaxLines = titleMaxLines,
            ))
            onClick?.let { action -> setOnClickListener { action() } }
        }

        /**
         * Static form of the instance setTitle, which also does nothing before the first render.
         */
        fun setTitle(button: HarpButton, title: String) = button.setTitle(title)
    }
}
