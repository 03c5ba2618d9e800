package app.harp.designsystem

/**
 * An SDK-independent id for a haptic feedback constant. Each id is resolved
 * to the platform value by [constant] at the single dispatch site.
 */
enum class HapticFeedbackId {
    /**
     * Values come from constant(), never from ordinal, so reordering is harmless.
     */
    ClockTick,
    VirtualKey,
    LongPress,
    Confirm,
    Reject,
    SegmentTick,
}
