/*
 * Reads and writes update settings in the private "app.harp.update" preferences file. Optional
 * values are read back as null when their key is absent, never as a default 0. Every setter saves
 * with apply, which updates memory at once and writes to disk in the background.
 */
package app.harp.update

import android.content.Context
import android.content.SharedPreferences
import app.harp.enginecore.PromptRecord

/** Update check settings, prompt history and shown announcements kept in shared preferences. */
class AppUpdatePreferences(context: Context) {
    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * The contains check tells "never fetched" (null) apart from a stored 0.
     */
    fun lastFetchedAtMillis(): Long? =
        if (preferences.contains(LAST_FETCHED_AT)) preferences.getLong(LAST_FETCHED_AT, 0) else null

    fun setLastFetchedAtMillis(value: Long) {
        preferences.edit().putLong(LAST_FETCHED_AT, value).apply()
    }

    fun checkIntervalMinutes(): Long? =
        if (preferences.contains(CHECK_INTERVAL_MINUTES)) preferences.getLong(CHECK_INTERVAL_MINUTES, 0) else null

    /**
     * Passing null removes the key, so checkIntervalMinutes returns null again afterwards.
     */
    fun setCheckIntervalMinutes(value: Long?) {
        preferences.edit().apply {
            if (value != null) putLong(CHECK_INTERVAL_MINUTES, value) else remove(CHECK_INTERVAL_MINUTES)
        }.apply()
    }

    fun skippedVersionCode(): Long? =
        if (preferences.contains(SKIPPED_VERSION_CODE)) preferences.getLong(SKIPPED_VERSION_CODE, 0) else null

    fun setSkippedVersionCode(versionCode: Long) {
        preferences.edit().putLong(SKIPPED_VERSION_CODE, versionCode).apply()
    }

    /**
     * Both keys must exist, otherwise the result is null. setPromptRecord always writes them
     * together in one edit.
     */
    fun promptRecord(): PromptRecord? =
        if (preferences.contains(PROMPT_VERSION_CODE) && preferences.contains(PROMPT_NOTICE_REVISION)) {
            PromptRecord(
                versionCode = preferences.getLong(PROMPT_VERSION_CODE, 0),
                noticeRevision = preferences.getLong(PROMPT_NOTICE_REVISION, 0),
            )
        } else {
            null
        }

    fun setPromptRecord(record: PromptRecord) {
        preferences.edit()
            .putLong(PROMPT_VERSION_CODE, record.versionCode)
            .putLong(PROMPT_NOTICE_REVISION, record.noticeRevision)
            .apply()
    }

    fun shownAnnouncementIds(): Set<String> =
        preferences.getStringSet(SHOWN_ANNOUNCEMENTS, emptySet())?.toSet().orEmpty()

    fun addShownAnnouncementId(id: String) {
        // Adding an id that is already stored leaves the set unchanged, since this is set union.
        preferences.edit().putStringSet(SHOWN_ANNOUNCEMENTS, shownAnnouncementIds() + id).apply()
    }

    private companion object {
        const val NAME = "app.harp.update"
        const val LAST_FETCHED_AT = "harp.update.lastFetchedAt"
        const val CHECK_INTERVAL_MINUTES = "harp.update.checkIntervalMinutes"
        const val SKIPPED_VERSION_CODE = "harp.update.skippedVersionCode"
        const val PROMPT_VERSION_CODE = "harp.update.prompt.versionCode"
        const val PROMPT_NOTICE_REVISION = "harp.update.prompt.noticeRevision"
        const val SHOWN_ANNOUNCEMENTS = "harp.update.announcements.shown"
    }
}
