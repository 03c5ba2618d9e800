/*
 * Builds and positions a floating model menu inside a host FrameLayout and redraws it in place for
 * three pages: the grouped model list, the thinking-effort choices and the context-length choices.
 * Each show method clears the shared content column, fills it with rows from a
 * ChatListModelMenuData snapshot, then calls present(), which makes the scrim and panel visible
 * and places the panel just below the anchor. Rows only forward taps to the nullable callback
 * properties, so the caller decides what happens next, such as switching pages or dismissing. The
 * view tree is built once in init, and dismiss() hides it until a show method is called again.
 *
 * Chat menu helpers that turn dp values into pixels and tint a HarpButton's direct text and icon
 * children with a resolved semantic color.
 */
package app.harp.chat

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import app.harp.android.R
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import app.harp.designsystem.symbolBoxPx
import app.harp.domain.ContextLength
import app.harp.domain.ThinkingEffort
import app.harp.enginecore.ThinkingEffortPolicy
import kotlin.math.min

fun Context.chatDp(value: Float): Float = value * resources.displayMetrics.density

/**
 * Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.625 is 26.25, and
 * 26.75 truncates to 26.
 */
fun Context.chatDpInt(value: Float): Int = (chatDp(value) + 0.5f).toInt()

fun HarpButton.tintTitle(color: Tokens.SemanticColor) {
    val resolved = color.resolve(context)
    // Only direct children are recolored, so nested views keep their colors.
    for (i in 0 until childCount) (getChildAt(i) as? TextView)?.setTextColor(resolved)
}

fun HarpButton.tintIcon(color: Tokens.SemanticColor) {
    val resolved = color.resolve(context)
    for (i in 0 until childCount) (getChildAt(i) as? ImageView)?.imageTintList = ColorStateList.valueOf(resolved)
}

/**
 * Chat-list 模型菜单视图。
 *
 * 模型主页：分组模型 + 「Thinking 强度」「上下文长度」子项；子页（强度 / 上下文长度）
 * 在同一浮层内联刷新，带返回行。纯 View 树渲染，点击经回调交给调用方。
 */
internal class ChatListMenuView(
    private val root: FrameLayout,
    private val anchor: View,
) {
    /**
     * Every child view is created with the root's context, so theme attributes and token colours
     * resolve against the host screen.
     */
    private val context: Context = root.context

    /**
     * Full-size transparent layer that catches taps outside the panel and reports them through
     * onDismissRequested. It is clickable so those taps do not reach views underneath, and it is
     * kept out of the accessibility tree.
     */
    private val scrim: View = View(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        visibility = View.GONE
        setOnClickListener { onDismissRequested?.invoke() }
    }

    /**
     * The panel is clickable so taps on its padding are consumed there instead of falling through
     * to the scrim and dismissing the menu.
     */
    private val surface: GlassSurfaceView = GlassSurfaceView(context, 20f).apply {
        visibility = View.GONE
        isClickable = true
    }

    /**
     * Lets a page taller than the height cap computed in present() scroll inside the panel.
     */
    private val scroll: ScrollView = ScrollView(context).apply {
        isFillViewport = false
    }

    /**
     * Single column shared by all three pages. Each show method empties it first, so only one page
     * is ever on screen.
     */
    private val content: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.chatDpInt(4f), context.chatDpInt(4f), context.chatDpInt(4f), context.chatDpInt(4f))
    }

    /** 点选某模型（providerId + modelId）。 */
    var onModelSelected: ((providerId: String, modelId: String) -> Unit)? = null

    /** 点「Thinking 强度」子项（有可选档时）。 */
    var onEffortsRequested: (() -> Unit)? = null

    /** 点「上下文长度」子项。 */
    var onLengthsRequested: (() -> Unit)? = null

    /** 点选某强度档。 */
    var onEffortSelected: ((ThinkingEffort) -> Unit)? = null

    /** 点选某上下文长度。 */
    var onLengthSelected: ((ContextLength) -> Unit)? = null

    /** 子页点返回行。 */
    var onModelsRequested: (() -> Unit)? = null

    /** 点 scrim（菜单外）。 */
    var onDismissRequested: (() -> Unit)? = null

    /**
     * The hierarchy is surface.contentView, then scroll, then content. Adding the scrim to root
     * before the surface puts the panel on top, so the scrim only gets taps outside it. The
     * surface's WRAP_CONTENT params are temporary, because present() replaces them with a computed
     * size and offset.
     */
    init {
        surface.contentView.addView(
            scroll,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        scroll.addView(
            content,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        root.addView(scrim, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.addView(surface, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** 呼出模型主页：分组模型 + 「Thinking 强度」「上下文长度」子项。 */
    fun showModels(data: ChatListModelMenuData) {
        // Clearing first makes this safe to call from a sub page. The back row relies on this to
        // rebuild the main page.
        content.removeAllViews()
        for (group in data.groups) {
            content.addView(groupHeader(group.providerName))
            for (model in group.models) {
                // A model is checked only when both the provider id and the model id match, so the
                // same model id listed under two providers shows a check only under the selected
                // provider.
                val row = menuRow(
                    title = model.displayName,
                    subtitle = ChatListGeneration.modelSubtitle(context, model.id),
                    icon = null,
                    checked = group.providerId == data.selectedProviderId && model.id == data.selectedModel,
                    trailing = null,
                ) {
                    onModelSelected?.invoke(group.providerId, model.id)
                }
                content.addView(row)
            }
        }
        // Separates the model rows from the two rows that open sub pages.
        content.addView(divider())
        // 「Thinking 强度」子项：subtitle 显示 clamp 到支持范围后的当前生效档。
        val effortSubtitle = ChatListGeneration.effortTitle(
            context,
            ThinkingEffortPolicy.clamp(data.selectedEffort, data.supportedEfforts),
        )
        content.addView(
            menuRow(
                title = L10n.thinkingLevelMenu(context),
                subtitle = effortSubtitle,
                icon = Icon.ThinkingAtom,
                checked = false,
                trailing = Icon.ChevronRight,
            ) {
                // When effortOptions is empty the tap does nothing, although the row still shows
                // its chevron and effort subtitle.
                if (data.effortOptions.isNotEmpty()) onEffortsRequested?.invoke()
            },
        )
        content.addView(
            menuRow(
                title = L10n.contextLengthMenu(context),
                subtitle = ChatListGeneration.lengthTitle(context, data.selectedLength),
                icon = Icon.ContextLength,
                checked = false,
                trailing = Icon.ChevronRight,
            ) {
                // Always forwarded, because the lengths page lists every ContextLength entry and
                // has no empty case.
                onLengthsRequested?.invoke()
            },
        )
        present()
    }

    /** 内联强度页：返回行 + 当前值 + 分隔 + 单选强度档。 */
    fun showEfforts(data: ChatListModelMenuData) {
        // The header shows selectedEffort as stored, without the clamp used for the main page
        // subtitle. The two can therefore differ when the stored effort is outside the supported
        // set.
        content.removeAllViews()
        content.addView(
            subPageHeader(
                title = L10n.thinkingLevelMenu(context),
                value = ChatListGeneration.effortTitle(context, data.selectedEffort),
            ),
        )
        content.addView(divider())
        // Rows follow the order of effortOptions. If selectedEffort is not among them, no row is
        // checked.
        for (effort in data.effortOptions) {
            content.addView(
                menuRow(
                    title = ChatListGeneration.effortTitle(context, effort),
                    subtitle = null,
                    icon = null,
                    checked = effort == data.selectedEffort,
                    trailing = null,
                ) { onEffortSelected?.invoke(effort) },
            )
        }
        present()
    }

    /** 内联上下文长度页：返回行 + 当前值 + 分隔 + 单选长度档。 */
    fun showLengths(data: ChatListModelMenuData) {
        content.removeAllViews()
        content.addView(
            subPageHeader(
                title = L10n.contextLengthMenu(context),
                value = ChatListGeneration.lengthTitle(context, data.selectedLength),
            ),
        )
        content.addView(divider())
        // Lists every ContextLength in declaration order, with the current one checked. Nothing
        // here filters the list by model.
        for (length in ContextLength.entries) {
            content.addView(
                menuRow(
                    title = ChatListGeneration.lengthTitle(context, length),
                    subtitle = ChatListGeneration.lengthDetail(context, length),
                    icon = null,
                    checked = length == data.selectedLength,
                    trailing = null,
                ) { onLengthSelected?.invoke(length) },
            )
        }
        present()
    }

    /** 子页页头：返回行（点回模型页）+ 子页标题 + 当前值。 */
    private fun subPageHeader(title: String, value: String): LinearLayout {
        // Built on baseRow with checked = false, so it shares the ripple and 44dp touch height of
        // other rows. Its spoken description joins the back label and the page title through the
        // same format string menuRow uses.
        val row = baseRow(checked = false, description = context.getString(R.string.chat_list_menu_row_description, L10n.commonBack(context), title)) {
            onModelsRequested?.invoke()
        }
        row.addView(
            AppCompatImageView(row.context).apply {
                setImageResource(Icon.ChevronLeft.drawable)
                imageTintList = ColorStateList.valueOf(Tokens.Color.tint.resolve(context))
                scaleType = ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(context.symbolBoxPx(16f), context.symbolBoxPx(16f)).apply {
                marginEnd = context.chatDpInt(8f)
            },
        )
        val labels = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(
                AppCompatTextView(context).apply {
                    text = title
                    applyHarpType(Tokens.Font.calloutBold)
                    setTextColor(Tokens.Color.textPrimary.resolve(context))
                    ViewCompat.setAccessibilityHeading(this, true)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            addView(
                AppCompatTextView(context).apply {
                    text = value
                    applyHarpType(Tokens.Font.footnote)
                    setTextColor(Tokens.Color.textSecondary.resolve(context))
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
        row.addView(
            labels,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        return row
    }

    /**
     * Hides both layers and drops the page rows. The callback properties stay set, so the next
     * show call reuses the same handlers.
     */
    fun dismiss() {
        scrim.visibility = View.GONE
        surface.visibility = View.GONE
        content.removeAllViews()
    }

    /** 显示浮层并定位到 anchor 下方，宽高限制在 root 可用范围内。 */
    private fun present() {
        // Both layers are made visible before measuring, so the new size and position apply to the
        // page that was just built.
        scrim.visibility = View.VISIBLE
        surface.visibility = View.VISIBLE
        // Both views are read in window coordinates, so subtracting gives the anchor's position
        // relative to root, which is where FrameLayout margins are measured from.
        val anchorLoc = intArrayOf(0, 0)
        val rootLoc = intArrayOf(0, 0)
        anchor.getLocationInWindow(anchorLoc)
        root.getLocationInWindow(rootLoc)
        val left = anchorLoc[0] - rootLoc[0]
        // The panel starts 4dp below the anchor's bottom edge. For example, an anchor at window y
        // 100 with height 48 and root at window y 24 gives top = 100 - 24 + 48 + 4 = 128, if
        // chatDpInt(4f) is 4.
        val top = anchorLoc[1] - rootLoc[1] + anchor.height + context.chatDpInt(4f)
        // Width is 300dp or the root width minus 16dp on each side, whichever is smaller. If those
        // dp values map one to one and root is 360 wide, this gives min(300, 328) = 300.
        val maxWidth = min(context.chatDpInt(300f), root.width - context.chatDpInt(16f) * 2)
        // Height is limited to the space left under top with a 16dp bottom margin, but never less
        // than 120dp. With root height 640 and top 128 this gives 640 - 128 - 16 = 496.
        val maxHeight = (root.height - top - context.chatDpInt(16f)).coerceAtLeast(context.chatDpInt(120f))
        // Measuring with the exact width and no height limit gives the page's full natural height
        // at that width. That height is then capped below, and the ScrollView handles any
        // overflow.
        surface.measure(
            View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val height = min(surface.measuredHeight, maxHeight)
        // Keeps the panel 16dp from both side edges. Continuing the 360-wide example, the range is
        // 16 to 360 - 16 - 300 = 44, so an anchor at 40 stays at 40 and one at 60 moves to 44.
        val x = left.coerceIn(context.chatDpInt(16f), root.width - context.chatDpInt(16f) - maxWidth)
        // Fresh LayoutParams are assigned on every call, so the panel is laid out again at the new
        // size and offset whenever the page changes.
        surface.layoutParams = FrameLayout.LayoutParams(maxWidth, height).apply {
            leftMargin = x
            topMargin = top
        }
    }

    /**
     * Provider name above each model group, in one ellipsized footnote line marked as an
     * accessibility heading.
     */
    private fun groupHeader(title: String): LinearLayout {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.chatDpInt(16f), context.chatDpInt(12f), context.chatDpInt(16f), context.chatDpInt(4f))
        }
        row.addView(
            AppCompatTextView(context).apply {
                text = title
                applyHarpType(Tokens.Font.footnote)
                setTextColor(Tokens.Color.textTertiary.resolve(context))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                ViewCompat.setAccessibilityHeading(this, true)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        return row
    }

    /**
     * 菜单项基座：选中态 + 触控区 + 无障碍。模型项 / 强度项的文字布局都叠在其上，
     * 保证「选中」反馈一致。
     */
    private fun baseRow(checked: Boolean, description: String, onClick: () -> Unit): LinearLayout {
        // The 44dp minimum height and the themed selectableItemBackground give every row the same
        // touch size and ripple. isSelected mirrors checked, so any selected-state drawable
        // matches the checkmark.
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = context.chatDpInt(44f)
            setPadding(context.chatDpInt(16f), context.chatDpInt(8f), context.chatDpInt(16f), context.chatDpInt(8f))
            val value = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
            setBackgroundResource(value.resourceId)
            isClickable = true
            isFocusable = true
            isSelected = checked
            contentDescription = description
            setOnClickListener { onClick() }
        }
        return row
    }

    private fun menuRow(
        title: String,
        subtitle: String?,
        icon: Icon?,
        checked: Boolean,
        trailing: Icon?,
        onClick: () -> Unit,
    ): LinearLayout {
        // With a subtitle, the spoken description is the title and subtitle joined through a
        // string resource. Without one, it is the title alone. The inner views are excluded from
        // accessibility, so this description is what gets announced.
        val description = subtitle?.let { context.getString(R.string.chat_list_menu_row_description, title, it) } ?: title
        val row = baseRow(checked, description, onClick)
        // The leading icon is optional. Model and choice rows pass null, so only the two rows that
        // open sub pages get one.
        if (icon != null) {
            row.addView(
                AppCompatImageView(row.context).apply {
                    setImageResource(icon.drawable)
                    imageTintList = ColorStateList.valueOf(Tokens.Color.iconMuted.resolve(context))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(context.symbolBoxPx(16f), context.symbolBoxPx(16f)).apply {
                    marginEnd = context.chatDpInt(12f)
                },
            )
        }
        // The zero width with weight 1 lets the labels fill the space between the optional leading
        // icon and the trailing icon. Long titles are cut to one line and subtitles to two.
        val labels = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(
                AppCompatTextView(context).apply {
                    text = title
                    applyHarpType(Tokens.Font.body)
                    setTextColor(Tokens.Color.textPrimary.resolve(context))
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            if (subtitle != null) {
                addView(
                    AppCompatTextView(context).apply {
                        text = subtitle
                        applyHarpType(Tokens.Font.footnote)
                        setTextColor(Tokens.Color.textSecondary.resolve(context))
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
            }
        }
        row.addView(labels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // 选中项尾随 check（覆盖 trailing chevron）；否则使用调用方传入的 trailing 图标。
        val trailingIcon = if (checked) Icon.Checkmark else trailing
        if (trailingIcon != null) {
            // A checkmark uses the accent tint, while a chevron uses the muted chevron colour.
            val iconColor: Tokens.SemanticColor = if (checked) Tokens.Color.tint else Tokens.Color.iconChevron
            row.addView(
                AppCompatImageView(context).apply {
                    setImageResource(trailingIcon.drawable)
                    imageTintList = ColorStateList.valueOf(iconColor.resolve(context))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(context.symbolBoxPx(16f), context.symbolBoxPx(16f)).apply {
                    marginStart = context.chatDpInt(8f)
                },
            )
        }
        return row
    }

    /**
     * A 1dp hairline inset 12dp on both sides, used between page sections.
     */
    private fun divider(): View = View(context).apply {
        setBackgroundColor(Tokens.Color.separatorHairline.resolve(context))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.chatDpInt(1f),
        ).apply {
            marginStart = context.chatDpInt(12f)
            marginEnd = context.chatDpInt(12f)
        }
    }
}
