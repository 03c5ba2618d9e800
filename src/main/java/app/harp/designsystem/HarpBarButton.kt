/*
 * Builds and restyles bar buttons on top of HarpButton. make creates a button, centres it and
 * hands all styling to update. update renders a Standard spec with a 40dp minimum square and no
 * horizontal padding when there is no title. layoutWidth and layoutHeight give a parent layout
 * sizes that match that square, or let titled buttons wrap their content.
 */
package app.harp.designsystem

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

/**
 * Programmatic bar-button factory. [update] re-renders an existing [HarpButton] in place.
 */
object HarpBarButton {
    fun make(
        context: Context,
        icon: Icon? = null,
        title: String? = null,
        iconSizeDp: Float = 16f,
        titleStyle: Tokens.TypeStyle = Tokens.Font.callout,
        foregroundTint: Tokens.SemanticColor = Tokens.Color.controlForeground,
        contentDescription: String? = title,
        onClick: (() -> Unit)? = null,
    ): HarpButton = HarpButton(context).apply {
        gravity = Gravity.CENTER
        update(
            button = this,
            icon = icon,
            title = title,
            iconSizeDp = iconSizeDp,
            titleStyle = titleStyle,
            foregroundTint = foregroundTint,
            contentDescription = contentDescription,
        )
        // The click listener is attached only when an action is passed.
        onClick?.let { action -> setOnClickListener { action() } }
    }

    fun update(
        button: HarpButton,
        icon: Icon? = null,
        title: String? = null,
        iconSizeDp: Float = 16f,
        titleStyle: Tokens.TypeStyle = Tokens.Font.callout,
        foregroundTint: Tokens.SemanticColor = Tokens.Color.controlForeground,
        contentDescription: String? = title,
    ) {
        // An empty title also counts as icon-only. An icon-only button gets 0 horizontal padding;
        // a titled one gets 16dp on each side.
        val iconOnly = title.isNullOrEmpty()
        val side = button.context.dpPx(40f)
        button.minimumHeight = side
        button.minimumWidth = side
        button.render(HarpButtonSpec(
            kind = HarpButtonKind.Standard,
            title = title,
            icon = icon,
            iconSizeDp = iconSizeDp,
            foregroundTint = foregroundTint,
            titleStyle = titleStyle,
            paddingHorizontalDp = if (iconOnly) 0f else 16f,
            paddingVerticalDp = 0f,
        ))
        // A null description leaves the button's current description as it is. By default the
        // description copies the title.
        contentDescription?.let { button.contentDescription = it }
    }

    /** Full fixed square only for a symbol-only slot; titled bar buttons measure to content. */
    fun layoutWidth(context: Context, hasTitle: Boolean): Int = if (hasTitle) {
        ViewGroup.LayoutParams.WRAP_CONTENT
    } else {
        // Matches the 40dp minimum set in update, so a symbol-only slot is exactly square.
        context.dpPx(40f)
    }

    fun layoutHeight(context: Context): Int = context.dpPx(40f)
}
