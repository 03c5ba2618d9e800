/*
 * Names each empty-state greeting and pairs it with a dotted localization key of the form
 * period.name. EmptyGreetingCatalog gives each ID an hour window and optional weekdays, and
 * fromKey turns a stored key back into its ID.
 */
package app.harp.enginecore

/**
 * Localization keys for the empty-state greeting. Declaration order follows
 * the order of EmptyGreetingCatalog.entries.
 */
enum class EmptyGreetingID(val key: String) {
    // Morning — general (6-12)
    MORNING_FRESH_START("morning.freshStart"),
    MORNING_FIRST_THOUGHT("morning.firstThought"),
    MORNING_BREW_AND_THINK("morning.brewAndThink"),
    MORNING_READY("morning.ready"),

    // Morning — weekday-specific (6-12)
    MORNING_MONDAY("morning.monday"),
    MORNING_TUESDAY("morning.tuesday"),
    MORNING_WEDNESDAY("morning.wednesday"),
    MORNING_THURSDAY("morning.thursday"),
    MORNING_FRIDAY_1("morning.friday1"),
    MORNING_FRIDAY_2("morning.friday2"),

    // Morning — weekend (6-12)
    MORNING_WEEKEND_1("morning.weekend1"),
    MORNING_WEEKEND_2("morning.weekend2"),
    MORNING_SATURDAY("morning.saturday"),
    MORNING_SUNDAY_1("morning.sunday1"),
    MORNING_SUNDAY_2("morning.sunday2"),

    // Afternoon (12-17)
    AFTERNOON_PICK_UP("afternoon.pickUp"),
    AFTERNOON_WORKING_ON("afternoon.workingOn"),
    AFTERNOON_SPARK("afternoon.spark"),
    AFTERNOON_PACE("afternoon.pace"),

    // Evening (17-21)
    EVENING_WRAP_UP("evening.wrapUp"),
    EVENING_CURIOUS("evening.curious"),
    EVENING_UNWIND("evening.unwind"),
    EVENING_NEXT("evening.next"),

    // Night (21-6)
    NIGHT_QUIET("night.quiet"),
    NIGHT_LATE_SPARK("night.lateSpark"),
    NIGHT_COMPANY("night.company"),
    ;

    companion object {
        /**
         * Scans the enum's own constant list (not EmptyGreetingCatalog.entries) for an exact,
         * case-sensitive key match. An unknown key returns null; for example, "morning.Ready"
         * yields null, not MORNING_READY.
         */
        fun fromKey(key: String): EmptyGreetingID? =
            entries.firstOrNull { it.key == key }
    }
}
