package app.harp.composer

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import app.harp.designsystem.Tokens

/** dp → px, rounded. */
fun Context.harpDp(value: Float): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

/** Resolves a semantic token against this View's Context. */
fun View.harpColor(color: Tokens.SemanticColor): Int =
    ContextCompat.getColor(context, color.res)
