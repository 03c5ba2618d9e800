package app.harp.composer

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout
import app.harp.designsystem.L10n

/**
 * The push-to-talk hold row. It advertises Button semantics and the
 * hold-to-talk accessibility hint.
 */
class ComposerHoldRow(context: Context) : FrameLayout(context) {
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = Button::class.java.name
        // TalkBack announces a button and reads the hint after the label. hintText needs API 26.
        info.hintText = L10n.talkHint(context)
    }
}
