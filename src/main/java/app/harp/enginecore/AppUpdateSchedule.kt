package app.harp.enginecore

/**
 * App-update check scheduling decisions.
 *
 * The server may send a check interval in minutes; the default applies when it
 * is absent, and the value is clamped to the accepted range. [shouldCheck]
 * decides whether a new check is due.
 */
object AppUpdateSchedule {
    const val DEFAULT_INTERVAL_MINUTES: Long = 30
    const val MIN_INTERVAL_MINUTES: Long = 15
    const val MAX_INTERVAL_MINUTES: Long = 1440

    /** Effective check interval: server minutes clamped to the accepted range. */
    fun intervalMillis(serverMinutes: Long?): Long {
        // A missing value uses 30 minutes; 5 becomes 15 and 2000 becomes 1440, so zero or negative
        // intervals never reach the check.
        val minutes = (serverMinutes ?: DEFAULT_INTERVAL_MINUTES)
            .coerceIn(MIN_INTERVAL_MINUTES, MAX_INTERVAL_MINUTES)
        // Clamped first, so the result is at most 1440 * 60,000 = 86,400,000 ms; the default gives
        // 1,800,000.
        return minutes * 60_000
    }

    /**
     * Whether a new check may start. A null last-check timestamp allows it; a
     * timestamp in the future also allows it rather than waiting out negative
     * elapsed time.
     */
    fun shouldCheck(nowMillis: Long, lastFetchedAtMillis: Long?, intervalMillis: Long): Boolean {
        val last = lastFetchedAtMillis ?: return true
        // With last = 1,000 and a 1,800,000 interval, a check is due from now = 1,801,000 on.
        return nowMillis < last || nowMillis - last >= intervalMillis
    }
}
