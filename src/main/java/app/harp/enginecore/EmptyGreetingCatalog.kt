package app.harp.enginecore

import java.time.LocalDateTime
import kotlin.random.Random

/**
 * The pure greeting matcher: each entry covers an hour window and, optionally,
 * a set of weekdays. pick() excludes the given ID unless it is the only
 * candidate.
 *
 * The random source is injectable so the picker can be made deterministic.
 */
object EmptyGreetingCatalog {

    /**
     * Hours are 0..23. The window includes startHour and excludes endHour. An empty days set means
     * every weekday.
     */
    data class Entry(
        val id: EmptyGreetingID,
        val startHour: Int,
        val endHour: Int,
        val days: Set<GreetingWeekday> = emptySet(),
    ) {
        fun matches(hour: Int, weekday: GreetingWeekday): Boolean {
            // Equal start and end fall into the wrap branch and match all 24 hours.
            val windowOK = if (startHour < endHour) {
                hour in startHour until endHour
            } else {
                // Wraps past midnight: 21 to 6 matches 21, 22, 23 and 0 through 5.
                hour >= startHour || hour < endHour
            }
            if (!windowOK) return false
            return days.isEmpty() || days.contains(weekday)
        }
    }

    /**
     * The four windows cover all 24 hours, and each has entries with no weekday limit. Every
     * normalized hour therefore yields at least three candidates, so pick indexes without checking
     * for an empty list.
     */
    val entries: List<Entry> = listOf(
        // Morning — general (6-12)
        Entry(EmptyGreetingID.MORNING_FRESH_START, 6, 12),
        Entry(EmptyGreetingID.MORNING_FIRST_THOUGHT, 6, 12),
        Entry(EmptyGreetingID.MORNING_BREW_AND_THINK, 6, 12),
        Entry(EmptyGreetingID.MORNING_READY, 6, 12),

        // Morning — weekday-specific (6-12)
        Entry(EmptyGreetingID.MORNING_MONDAY, 6, 12, setOf(GreetingWeekday.MONDAY)),
        Entry(EmptyGreetingID.MORNING_TUESDAY, 6, 12, setOf(GreetingWeekday.TUESDAY)),
        Entry(EmptyGreetingID.MORNING_WEDNESDAY, 6, 12, setOf(GreetingWeekday.WEDNESDAY)),
        Entry(EmptyGreetingID.MORNING_THURSDAY, 6, 12, setOf(GreetingWeekday.THURSDAY)),
        Entry(EmptyGreetingID.MORNING_FRIDAY_1, 6, 12, setOf(GreetingWeekday.FRIDAY)),
        Entry(EmptyGreetingID.MORNING_FRIDAY_2, 6, 12, setOf(GreetingWeekday.FRIDAY)),

        // Morning — weekend (6-12)
        Entry(EmptyGreetingID.MORNING_WEEKEND_1, 6, 12, setOf(GreetingWeekday.SATURDAY, GreetingWeekday.SUNDAY)),
        Entry(EmptyGreetingID.MORNING_WEEKEND_2, 6, 12, setOf(GreetingWeekday.SATURDAY, GreetingWeekday.SUNDAY)),
        Entry(EmptyGreetingID.MORNING_SATURDAY, 6, 12, setOf(GreetingWeekday.SATURDAY)),
        Entry(EmptyGreetingID.MORNING_SUNDAY_1, 6, 12, setOf(GreetingWeekday.SUNDAY)),
        Entry(EmptyGreetingID.MORNING_SUNDAY_2, 6, 12, setOf(GreetingWeekday.SUNDAY)),

        // Afternoon (12-17)
        Entry(EmptyGreetingID.AFTERNOON_PICK_UP, 12, 17),
        Entry(EmptyGreetingID.AFTERNOON_WORKING_ON, 12, 17),
        Entry(EmptyGreetingID.AFTERNOON_SPARK, 12, 17),
        Entry(EmptyGreetingID.AFTERNOON_PACE, 12, 17),

        // Evening (17-21)
        Entry(EmptyGreetingID.EVENING_WRAP_UP, 17, 21),
        Entry(EmptyGreetingID.EVENING_CURIOUS, 17, 21),
        Entry(EmptyGreetingID.EVENING_UNWIND, 17, 21),
        Entry(EmptyGreetingID.EVENING_NEXT, 17, 21),

        // Night (21-6)
        Entry(EmptyGreetingID.NIGHT_QUIET, 21, 6),
        Entry(EmptyGreetingID.NIGHT_LATE_SPARK, 21, 6),
        Entry(EmptyGreetingID.NIGHT_COMPANY, 21, 6),
    )

    /** All IDs matching a (hour, weekday), in catalog order. */
    fun candidates(hour: Int, weekday: GreetingWeekday): List<EmptyGreetingID> {
        // Normalizes so wrap windows only see 0..23: -1 becomes 23, 25 becomes 1.
        val h = ((hour % 24) + 24) % 24 // floorMod into 0..23
        return entries.filter { it.matches(h, weekday) }.map { it.id }
    }

    /** Pick a random ID, excluding [excluding] unless it's the only candidate. */
    fun pick(
        hour: Int,
        weekday: GreetingWeekday,
        excluding: EmptyGreetingID? = null,
        randomIndex: (Int) -> Int = { Random.nextInt(it) },
    ): EmptyGreetingID {
        // Friday at 8 gives six: the four general morning entries plus both Friday ones.
        var candidates = candidates(hour, weekday)
        if (excluding != null && candidates.size > 1) {
            val filtered = candidates.filter { it != excluding }
            if (filtered.isNotEmpty()) candidates = filtered
        }
        // randomIndex must return a value in 0 until size; anything else throws
        // IndexOutOfBoundsException.
        return candidates[randomIndex(candidates.size)]
    }

    /** Convenience using the device clock and the default random source. */
    fun pick(
        now: LocalDateTime = LocalDateTime.now(),
        excluding: EmptyGreetingID? = null,
    ): EmptyGreetingID = pick(
        hour = now.hour,
        weekday = GreetingWeekday.from(now.dayOfWeek),
        excluding = excluding,
    )
}
