/*
 * Builds and shows a popup of four actions (edit, copy, select text, share) for one message id.
 * `show` first creates a focusable, outside-touchable `PopupWindow` and ties its dismissal to the
 * host's lifecycle and to the anchor's attachment. It then stacks the rows inside a glass surface
 * and measures the stack twice so that every row shares the widest row's width. Finally it places
 * the menu below or above the anchor, depending on how much room is left above it. Each row closes
 * the popup before it forwards its event. The dismiss listener unregisters both guards and then
 * calls `onDismiss`.
 */
package app.harp.chat.cells

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import app.harp.android.R
import app.harp.chat.MessageCellEvent
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType

/**
 * The pencil-button context menu. A `PopupWindow` hosting the shared
 * [GlassSurfaceView] as its content, hand-drawn grouped rows separated
 * by hairlines.
 */
object UserMessageMenu {
    /**
     * Shows the menu anchored to [anchor]. [onEvent] receives edit/copy/
     * select/share; [onDismiss] runs after the window dismisses. The window
     * dismisses itself on `ON_STOP` and when [anchor] detaches. Every row is
     * a [HarpButton] (`Plain`).
     */
    fun show(context: Context, anchor: View, messageID: String, onEvent: ((MessageCellEvent) -> Unit)?,
             onDismiss: () -> Unit = {}): PopupWindow {
        val popup = PopupWindow(context)
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        // A fully transparent background drawable leaves every visible pixel of the menu to the
        // glass surface content.
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Lifecycle + detach guards dismiss the popup with the host.
        // The anchor may have no lifecycle owner in its view tree.
        val owner = anchor.findViewTreeLifecycleOwner()
        // Only `ON_STOP` acts; every other lifecycle event is ignored. When `owner` is null, no
        // observer is registered and only the detach guard can close the menu.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) popup.dismiss()
        }
        owner?.lifecycle?.addObserver(lifecycleObserver)
        val detachGuard = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = popup.dismiss()
        }
        anchor.addOnAttachStateChangeListener(detachGuard)
        // Runs on every dismissal path (row tap, outside touch, `ON_STOP`, detach). It unregisters
        // both guards so that neither the lifecycle nor the anchor keeps the popup reachable, and
        // it calls the caller's `onDismiss` last.
        popup.setOnDismissListener {
            owner?.lifecycle?.removeObserver(lifecycleObserver)
            anchor.removeOnAttachStateChangeListener(detachGuard)
            onDismiss()
        }

        val surface = GlassSurfaceView(context, 14f)
        val stack = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, context.dpCell(4f), 0, context.dpCell(4f))
        }
        // Collects the buttons so the final width can be applied to each. Its emptiness also tells
        // `addRow` whether a separator must come first.
        val rows = mutableListOf<HarpButton>()

        fun addRow(id: Int, icon: Icon, title: String, event: MessageCellEvent) {
            val row = tunedHarpButton(
                context,
                HarpButtonSpec(HarpButtonKind.Plain, title, icon = icon, titleStyle = Tokens.Font.listRow),
            ) { b ->
                b.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                b.setPadding(
                    context.dpCell(16f), context.dpCell(12f),
                    context.dpCell(16f), context.dpCell(12f),
                )
                b.tintIcon(context.colorOf(Tokens.Color.textPrimary))
                b.tintTitle(context.colorOf(Tokens.Color.textPrimary))
                b.titleView().applyHarpType(Tokens.Font.body)
            }
            row.id = id
            row.setOnClickListener {
                // Closing the popup comes before the event. When `onEvent` is null, a tap only
                // closes the menu.
                popup.dismiss()
                onEvent?.invoke(event)
            }
            // hairline between rows, inset from the start.
            if (rows.isNotEmpty()) {
                stack.addView(View(context).apply {
                    setBackgroundColor(context.colorOf(Tokens.Color.separatorHairline))
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1,
                ).apply { marginStart = context.dpCell(16f) })
            }
            // Rows start at their natural width; this is replaced after the first measure pass.
            stack.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            rows += row
        }
        addRow(
            R.id.chat_cells_menu_edit,
            Icon.Pencil,
            L10n.messageModify(context),
            MessageCellEvent.Edit(messageID),
        )
        addRow(
            R.id.chat_cells_menu_copy,
            Icon.MessageCopy,
            L10n.messageCopy(context),
            MessageCellEvent.Copy(messageID),
        )
        addRow(
            R.id.chat_cells_menu_select,
            Icon.SelectText,
            L10n.messageSelect(context),
            MessageCellEvent.SelectText(messageID),
        )
        addRow(
            R.id.chat_cells_menu_share,
            Icon.MessageShare,
            L10n.messageShare(context),
            MessageCellEvent.Share(messageID),
        )
        surface.contentView.addView(stack, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The first pass is unconstrained, so the stack reports the width of its widest row (it
        // has no horizontal padding). For example, rows of 180, 220, 200 and 190 px give
        // `menuWidth` 220.
        stack.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val menuWidth = stack.measuredWidth
        // Forcing every row to the widest width makes each tap area and separator run the full
        // width of the menu.
        rows.forEach {
            it.layoutParams = LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // The second pass uses the fixed width, so the measured height reflects rows laid out at
        // that width.
        stack.measure(
            View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )

        popup.contentView = surface
        popup.width = menuWidth
        popup.height = stack.measuredHeight

        val gap = context.dpCell(4f)
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // `showAsDropDown` puts the popup's top at the anchor's bottom plus `yOff`. If the
        // anchor's top is at or above menu height + gap from the screen top, the menu drops below
        // with a gap. For example, top 100, menu 300, gap 12: 100 <= 312, so it goes below.
        // Otherwise, with top 800, anchor height 48 and menu 300, `yOff` = -360. The popup's top
        // lands at 848 - 360 = 488 and its bottom at 788, which is 12 px above the anchor.
        val yOff = if (location[1] <= stack.measuredHeight + gap) gap
        else -anchor.height - stack.measuredHeight - gap
        // `Gravity.END` aligns the popup's end edge with the anchor's end edge.
        popup.showAsDropDown(anchor, 0, yOff, Gravity.END)
        return popup
    }
}
