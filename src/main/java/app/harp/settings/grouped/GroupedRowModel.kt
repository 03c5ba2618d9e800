package app.harp.settings.grouped

import androidx.annotation.DrawableRes
import app.harp.designsystem.Tokens

/**
 * The model for a single Grouped row. Render-only data: every field steers the row,
 * nothing is mutable state.
 */
data class GroupedRowModel(
    val title: CharSequence,
    /** Optional icon drawable for the row. */
    @DrawableRes val iconRes: Int? = null,
    val subtitle: CharSequence? = null,
    val value: CharSequence? = null,
    /** Color token for [value]. */
    val valueColorToken: Tokens.SemanticColor? = null,
    /** Trailing affordance of the row. */
    val accessory: Accessory = Accessory.None,
    /** Marks the row as a destructive action. */
    val destructive: Boolean = false,
    /** Row tap handler. */
    val onClick: (() -> Unit)? = null,
    /** Supplies the menu opened from this row. */
    val menu: (() -> GroupedMenu)? = null,
    val onToggle: ((Boolean) -> Unit)? = null,
) {
    /** The trailing control of a row. */
    sealed interface Accessory {
        /**
         * The default for [GroupedRowModel.accessory], so a row built without naming an accessory
         * gets this one.
         */
        data object None : Accessory

        data object Chevron : Accessory

        /**
         * [on] is render data only. The model is immutable, so a changed state needs a new model.
         * [GroupedRowModel.onToggle] is a separate field.
         */
        data class Toggle(val on: Boolean) : Accessory

        /**
         * Unlike [Toggle], it has no on/off flag. A row either shows a checkmark or uses another
         * accessory.
         */
        data object Checkmark : Accessory

        /** An inline action button with its own click handler. */
        data class Button(
            @DrawableRes val iconRes: Int,
            val description: String,
            val onClick: () -> Unit,
        ) : Accessory

        /** Anchor for a [GroupedMenu]. */
        data object UpDown : Accessory
    }
}
