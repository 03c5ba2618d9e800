/*
 * Shows an image resource over a full-screen transparent window, fitted inside 16dp of padding
 * with 24dp rounded corners. A tap on the image or on the surrounding padding dismisses the
 * dialog.
 */
package app.harp.settings.grouped

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

internal class ImagePreviewDialog(
    context: Context,
    imageRes: Int,
    description: String,
) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Uses the same rounding as dp elsewhere: at density 2.625, 16 × 2.625 + 0.5 = 42.5, which
        // truncates to 42 px.
        val pad = (context.resources.displayMetrics.density * 16f + 0.5f).toInt()

        val container = FrameLayout(context).apply {
            setPadding(pad, pad, pad, pad)
            setOnClickListener { dismiss() }
        }

        val imageView = ImageView(context).apply {
            setImageResource(imageRes)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = description
            setOnClickListener { dismiss() }
            // This drawable has no fill color; it only supplies the rounded outline that
            // clipToOutline uses to clip the image's corners.
            background = GradientDrawable().apply {
                cornerRadius = 24 * context.resources.displayMetrics.density
            }
            clipToOutline = true
        }

        container.addView(imageView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        ))

        setContentView(container)
        // The window fills the screen both ways, so the padded container can catch taps on every
        // side of the image.
        window?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
