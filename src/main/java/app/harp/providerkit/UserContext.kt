/*
 * Holds the instant, time zone, location and language choice for one user, and turns them into one
 * comma-joined reminder line. The date comes from the stored instant, which defaults to
 * construction time rather than the moment the reminder is read.
 */
package app.harp.providerkit

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

data class UserContext(
    val date: Instant = Instant.now(),
    val timeZone: ZoneId = ZoneId.systemDefault(),
    val location: String = "",
    val prefersChinese: Boolean,
) {
    /**
     * Always five fields in a fixed order: date, weekday, location, the literal App, then the
     * language name.
     */
    val deepSeekReminder: String
        get() {
            val local = date.atZone(timeZone).toLocalDate()
            // Locale.ROOT keeps the digits ASCII and the width fixed whatever the device locale
            // is.
            val dateText = String.format(Locale.ROOT, "%04d-%02d-%02d", local.year, local.monthValue, local.dayOfMonth)
            // DayOfWeek runs Monday=1..Sunday=7; the tables start at Sunday.
            val day = local.dayOfWeek.value % 7
            // Sunday's value 7 becomes index 0 and Saturday's 6 stays 6, so every weekday lands
            // inside the seven-entry tables.
            val weekday = if (prefersChinese) CHINESE_WEEKDAYS[day] else ENGLISH_WEEKDAYS[day]
            // Commas become spaces so a location cannot add extra fields to the joined line.
            val cleanLocation = location.replace(',', ' ')
            val language = if (prefersChinese) "中文" else "English"
            return listOf(dateText, weekday, cleanLocation, "App", language).joinToString(",")
        }

    private companion object {
        val CHINESE_WEEKDAYS = arrayOf(
            "星期日",
            "星期一",
            "星期二",
            "星期三",
            "星期四",
            "星期五",
            "星期六",
        )
        val ENGLISH_WEEKDAYS = arrayOf(
            "Sunday",
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday",
            "Saturday",
        )
    }
}
