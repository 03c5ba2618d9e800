/*
 * Renders one settings row and re-renders it for each model passed to bind. The constructor builds
 * a fixed tree once: a horizontal content layout holding icon slot, title/subtitle column, value
 * text and accessory holder, plus a bottom separator drawn as a sibling in this FrameLayout. bind
 * then rewrites text, colors, visibility and click wiring in place. It also rebuilds the accessory
 * view from scratch, so one instance can be reused for any model. The owning section sets
 * showsSeparator separately, and bind never touches it.
 */
package app.harp.settings.grouped

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible

import app.harp.android.R
import app.harp.designsystem.Haptics
import app.harp.designsystem.Tokens
import app.harp.designsystem.symbolBoxPx

/**
 * Grouped-inset **row**. Composes, in order: leading 15 pt icon, primary
 * [GroupedRowModel.title] + optional multi-line [GroupedRowModel.subtitle],
 * optional tertiary [GroupedRowModel.value], the [GroupedRowModel.Accessory],
 * and the optional inset separator. 52 dp minimum height; interactive rows
 * use `R.drawable.grouped_row_background` as their background.
 * All colors route through `app.harp.designsystem.Tokens`.
 */
class GroupedRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The clickable row surface. The separator is added after it as a sibling, so the FrameLayout
     * draws the hairline over this layout's pressed background rather than inside it.
     */
    private val content: LinearLayout
    private val iconSlot: FrameLayout
    private val iconView: ImageView
    private val textColumn: LinearLayout
    private val titleView: TextView
    private val subtitleView: TextView
    private val valueView: TextView
    private val accessoryHolder: FrameLayout
    private val separator: View

    /**
     * `true` draws the inset hairline; `false` is for the last row in a
     * section. The owner section drives this field, not the row itself.
     */
    var showsSeparator: Boolean = true
        set(value) {
            // The `= true` initializer writes the backing field without calling this setter, so
            // the separator starts visible as created and changes only on later assignments.
            field = value
            separator.isVisible = value
        }

    init {
        content = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The minimum includes the 12 dp top and bottom padding, so a single short title line
            // still yields a 52 dp row.
            minimumHeight = dp(52f)
            setPaddingRelative(
                dp(16f),
                dp(12f),
                dp(16f),
                dp(12f),
            )
        }

        iconView = ImageView(context).apply {
            // The icon is centred inside the fixed 20 dp slot, so titles line up across rows
            // whether or not an icon is set.
            layoutParams = LayoutParams(
                context.symbolBoxPx(15f),
                context.symbolBoxPx(15f),
                Gravity.CENTER,
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            // The icon is decorative here; the title text carries the row's meaning for
            // accessibility.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        iconSlot = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                dp(20f), dp(20f),
            )
            addView(iconView)
        }

        titleView = TextView(context).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(color(Tokens.Color.textPrimary))
        }
        subtitleView = TextView(context).apply {
            setTextColor(color(Tokens.Color.textSecondary))
            maxLines = Int.MAX_VALUE
        }
        textColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 gives the text column all space left after the value and
            // accessory take their wrap_content widths, so a long title ellipsizes instead of
            // pushing them off.
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
            ).apply {
                marginStart = dp(14f)
                marginEnd = dp(8f)
            }
            addView(titleView)
            addView(subtitleView)
        }

        valueView = TextView(context).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setTextColor(color(Tokens.Color.textTertiary))
        }
        accessoryHolder = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(8f) }
        }

        separator = View(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, HAIRLINE_PX,
                Gravity.BOTTOM,
            ).apply { marginStart = dp(50f) }
            setBackgroundColor(color(Tokens.Color.separatorList))
        }

        content.apply {
            addView(iconSlot)
            addView(textColumn)
            addView(valueView)
            addView(accessoryHolder)
        }
        addView(content, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
        ))
        addView(separator)
    }

    fun bind(model: GroupedRowModel) {
        // Leading icon — fixed 15 pt box; `secondary` normally, `danger` for
        // destructive rows. Empty `ImageView` (still occupying the slot)
        // when no icon is provided.
        val titleColor = color(if (model.destructive) Tokens.Color.statusDanger else Tokens.Color.textPrimary)
        // setImageResource returns Unit, not null, so the elvis branch runs only when iconRes is
        // null; it clears a drawable left from a previous bind.
        model.iconRes?.let(iconView::setImageResource) ?: iconView.setImageDrawable(null)
        iconView.setColorFilter(
            if (model.destructive) titleColor else color(Tokens.Color.textSecondary),
        )

        // Title — body type, `primary`; `danger` when destructive.
        titleView.text = model.title
        titleView.setTextColor(titleColor)
        applyType(titleView, Tokens.Font.body)

        // Subtitle — footnote type, secondary; absent → the title carries
        // the row alone.
        subtitleView.text = model.subtitle
        subtitleView.isVisible = model.subtitle != null
        subtitleView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(2f)
        }
        applyType(subtitleView, Tokens.Font.footnote)

        // Value — body type, tertiary (colored only when the model asks);
        // absent → no value slot.
        valueView.text = model.value
        // A model-supplied color token overrides the default tertiary color.
        valueView.setTextColor(color(model.valueColorToken ?: Tokens.Color.textTertiary))
        valueView.isVisible = model.value != null
        valueView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            // When an accessory is present, the holder adds its own 8 dp start margin, giving a 16
            // dp gap between value and accessory. With None, the holder is gone and its margin no
            // longer counts.
            marginEnd = if (model.accessory == GroupedRowModel.Accessory.None) 0 else dp(8f)
        }
        applyType(valueView, Tokens.Font.body)

        // Accessory
        accessoryHolder.removeAllViews()
        // Old accessories are removed first, so rebinding never stacks them. None still adds an
        // empty View, which stays hidden because the holder is made invisible.
        accessoryHolder.addView(accessoryView(model))
        accessoryHolder.isVisible = model.accessory != GroupedRowModel.Accessory.None

        // A `menu` factory is resolved on tap and shown as a popup anchored
        // to this row; it takes precedence over `onClick`. No interaction →
        // not clickable, no background and no content description.
        val menu: (() -> GroupedMenu)? = model.menu
        // The menu factory is called on each tap, so titles and check marks are read when the
        // popup opens, not when the row was bound.
        val onRowClick: (() -> Unit)? = if (menu != null) {
            { showAnchoredMenu(menu()) }
        } else {
            model.onClick
        }
        // A non-null listener makes the view clickable, but a null one leaves the previous
        // clickable state. The explicit assignments below reset it for rows without an action.
        content.setOnClickListener(onRowClick?.let { action -> OnClickListener { action() } })
        content.isClickable = onRowClick != null
        content.isFocusable = onRowClick != null
        content.background = if (onRowClick != null) {
            ContextCompat.getDrawable(context, R.drawable.grouped_row_background)
        } else {
            null
        }
        // Interactive rows read as one unit, for example title "Theme" and value "Dark" give
        // "Theme, Dark". takeIf yields null for non-interactive rows.
        content.contentDescription =
            listOfNotNull(model.title, model.value).joinToString(", ").takeIf { onRowClick != null }
    }

    /**
     * Shows [menu] as a [HarpMenuPopup] anchored at this row, passing through
     * each item's check mark and section.
     */
    private fun showAnchoredMenu(menu: GroupedMenu) {
        // Each menu item is copied into a popup item, and its onSelect is wrapped so the popup
        // calls back into the model's item.
        HarpMenuPopup(
            context = context,
            title = menu.title,
            items = menu.items.map { item ->
                HarpMenuPopup.Item(
                    title = item.title,
                    checked = item.checked,
                    section = item.section,
                    onSelect = { item.onSelect() },
                )
            },
            false,
        ).showAnchored(this)
    }

    /** Builds the trailing view for the row's accessory. */
    private fun accessoryView(model: GroupedRowModel): View = when (val accessory = model.accessory) {
        // This placeholder is never shown, because bind hides the holder whenever the accessory is
        // None.
        GroupedRowModel.Accessory.None -> View(context)
        GroupedRowModel.Accessory.Chevron -> accessoryIcon(
            R.drawable.ic_grouped_chevron_right,
            13f,
            Tokens.Color.iconChevron,
        )
        GroupedRowModel.Accessory.UpDown -> accessoryIcon(
            R.drawable.ic_grouped_chevron_up_down,
            13f,
            Tokens.Color.iconChevron,
        )
        GroupedRowModel.Accessory.Checkmark -> accessoryIcon(
            R.drawable.ic_grouped_checkmark,
            15f,
            Tokens.Color.tint,
        )
        is GroupedRowModel.Accessory.Button -> FrameLayout(context).apply {
            // The 32 dp frame gives a larger touch target than the 15 icon. It has its own
            // background, description and listener, separate from the row's click.
            val size = dp(32f)
            layoutParams = LayoutParams(size, size)
            addView(
                accessoryIcon(
                    accessory.iconRes,
                    15f,
                    Tokens.Color.textSecondary,
                ),
            )
            background = ContextCompat.getDrawable(context, R.drawable.grouped_row_background)
            contentDescription = accessory.description
            setOnClickListener { accessory.onClick() }
        }
        is GroupedRowModel.Accessory.Toggle -> SwitchCompat(context).apply {
            // The initial state is set before the listener is attached, so binding does not fire
            // onToggle. Each bind builds a new switch, so no earlier listener survives.
            isChecked = accessory.on
            showText = false
            contentDescription = model.title
            val accent = color(Tokens.Color.fillAccent)
            val inactiveThumb = color(Tokens.Color.textTertiary)
            // A ColorStateList picks the first matching state set. Checked thumbs get the accent,
            // and the empty set matches everything else.
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(accent, inactiveThumb),
            )
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(
                    ColorUtils.setAlphaComponent(accent, 128),
                    ColorUtils.setAlphaComponent(inactiveThumb, 64),
                ),
            )
            // Reports the new state to the model and plays a selection haptic.
            setOnCheckedChangeListener { toggle, checked ->
                model.onToggle?.invoke(checked)
                Haptics.selection(toggle)
            }
        }
    }

    private fun accessoryIcon(
        drawableRes: Int,
        sizePt: Float,
        token: Tokens.SemanticColor,
    ): ImageView = ImageView(context).apply {
        setImageResource(drawableRes)
        setColorFilter(color(token))
        val boxPx = context.symbolBoxPx(sizePt)
        // FrameLayout params fit both parents this icon is placed in: the accessory holder and the
        // button frame.
        layoutParams = FrameLayout.LayoutParams(boxPx, boxPx, Gravity.CENTER)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun applyType(view: TextView, style: Tokens.TypeStyle) {
        // The size is taken as sp. Any weight of 600 or more maps to bold and anything lower to
        // normal, so a weight of 500 renders as regular.
        view.textSize = style.sizeSp
        view.typeface = Typeface.create(
            if (style.monospaced) "monospace" else "sans-serif",
            if (style.weight >= 600) Typeface.BOLD else Typeface.NORMAL,
        )
    }

    /**
     * Resolves the token's color resource against this view's context, so the current theme's
     * variant is used.
     */
    private fun color(token: Tokens.SemanticColor): Int = ContextCompat.getColor(context, token.res)

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 52 dp at density
     * 2.625 gives 136.5 + 0.5 = 137 px.
     */
    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        /** Hairline thickness in device pixels. */
        const val HAIRLINE_PX = 1
    }
}
