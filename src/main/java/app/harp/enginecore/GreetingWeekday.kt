/*
 * The weekday type used by the greeting catalog's day filters.
 */
package app.harp.enginecore

import java.time.DayOfWeek

/**
 * Weekday in Sunday-first order.
 */
enum class GreetingWeekday {
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

    companion object {
        /**
         * Maps each DayOfWeek by name, not by ordinal, because DayOfWeek starts on Monday while
         * this enum starts on Sunday.
         */
        fun from(dayOfWeek: DayOfWeek): GreetingWeekday = when (dayOfWeek) {
            DayOfWeek.SUNDAY -> SUNDAY
            DayOfWeek.MONDAY -> MONDAY
            DayOfWeek.TUESDAY -> TUESDAY
            DayOfWeek.WEDNESDAY -> WEDNESDAY
            DayOfWeek.THURSDAY -> THURSDAY
            DayOfWeek.FRIDAY -> FRIDAY
            DayOfWeek.SATURDAY -> SATURDAY
        }
    }
}
