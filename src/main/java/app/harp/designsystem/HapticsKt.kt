package app.harp.designsystem

import android.os.Build

/**
 * Maps a semantic [kind] to the haptic this device exposes at [sdkInt].
 * Newer primitives are used where the SDK has them; older devices degrade
 * to a long-standing constant.
 */
fun hapticFeedback(kind: HapticKind, sdkInt: Int): HapticFeedbackId = when (kind) {
    // SegmentTick needs API 34 or later; older devices fall back to ClockTick.
    HapticKind.Selection ->
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackId.SegmentTick else HapticFeedbackId.ClockTick
    // Confirm and Reject need API 30 or later.
    HapticKind.Success ->
        if (sdkInt >= Build.VERSION_CODES.R) HapticFeedbackId.Confirm else HapticFeedbackId.VirtualKey
    HapticKind.Error ->
        if (sdkInt >= Build.VERSION_CODES.R) HapticFeedbackId.Reject else HapticFeedbackId.LongPress
    // Medium uses LongPress on every SDK level.
    HapticKind.Medium -> HapticFeedbackId.LongPress
    // ClockTick needs API 21 or later; below that, VirtualKey.
    HapticKind.Light ->
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) HapticFeedbackId.ClockTick else HapticFeedbackId.VirtualKey
}

/** The `HapticFeedbackConstants` value for this id. */
fun HapticFeedbackId.constant(): Int = when (this) {
    // Raw ints mirror the platform HapticFeedbackConstants values and must match them exactly.
    HapticFeedbackId.ClockTick -> 4
    HapticFeedbackId.VirtualKey -> 1
    HapticFeedbackId.LongPress -> 0
    HapticFeedbackId.Confirm -> 16
    HapticFeedbackId.Reject -> 17
    HapticFeedbackId.SegmentTick -> 26
}
