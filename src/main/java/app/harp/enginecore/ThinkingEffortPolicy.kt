package app.harp.enginecore

import app.harp.domain.ThinkingEffort

/**
 * Choosing an effort clamps to a supported value, enabled vs disabled reroutes, and cycling steps
 * along OFF → LOW → HIGH → MAX restricted to the supported set.
 */
object ThinkingEffortPolicy {

    /**
     * Ascending order used by next and highest, whatever order supported lists.
     */
    val cycleOrder: List<ThinkingEffort> = listOf(
        ThinkingEffort.OFF,
        ThinkingEffort.LOW,
        ThinkingEffort.HIGH,
        ThinkingEffort.MAX,
    )

    /** Clamp a chosen [effort] into [supported]: keep it if valid; else route by enable-class. */
    fun clamp(effort: ThinkingEffort, supported: List<ThinkingEffort>): ThinkingEffort {
        // OFF is returned even though it is not in the empty list.
        if (supported.isEmpty()) return ThinkingEffort.OFF
        if (effort in supported) return effort
        return if (!effort.isEnabled) {
            supported.firstOrNull { !it.isEnabled } ?: supported.first()
        } else {
            // Enabled efforts prefer HIGH, then MAX, LOW, OFF; e.g. MAX with supported [OFF, LOW]
            // gives LOW.
            FALLBACKS.firstOrNull { it in supported } ?: supported.first()
        }
    }

    /** Cycle to the next effort after [from] within [supported], wrapping. */
    fun next(from: ThinkingEffort, supported: List<ThinkingEffort>): ThinkingEffort {
        val cycle = cycleOrder.filter { it in supported }
        if (cycle.isEmpty()) return ThinkingEffort.OFF
        // clamp always returns a member of cycle, so idx is never -1; e.g. MAX in a full cycle
        // gives (3 + 1) % 4 = 0, wrapping to OFF.
        val idx = cycle.indexOf(clamp(from, cycle))
        return cycle[(idx + 1) % cycle.size]
    }

    /**
     * OFF when no cycle value is supported.
     */
    fun highest(supported: List<ThinkingEffort>): ThinkingEffort =
        cycleOrder.lastOrNull { it in supported } ?: ThinkingEffort.OFF

    private val FALLBACKS = listOf(
        ThinkingEffort.HIGH, ThinkingEffort.MAX, ThinkingEffort.LOW, ThinkingEffort.OFF,
    )
}
