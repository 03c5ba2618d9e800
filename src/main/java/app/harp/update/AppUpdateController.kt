/*
 * Builds the feed URL for an update channel and picks the update language from the device locale.
 */
package app.harp.update

import android.content.Context
import android.os.LocaleList
import app.harp.enginecore.AppUpdateMachine
import java.util.Locale

/** The channel is the path segment of the feed URL. */
fun updateFeedUrl(hostname: String, channel: String): String {
    return "https://$hostname/feeds/$channel/android/arm64/latest-android.json"
}

/** Simplified Chinese for zh-Hans or zh-CN locales, English otherwise. */
fun updateLanguage(locale: Locale): AppUpdateMachine.UpdateLanguage =
    if (locale.language == "zh" && (locale.script == "Hans" || locale.country == "CN")) {
        AppUpdateMachine.UpdateLanguage.ZH_HANS
    } else {
        AppUpdateMachine.UpdateLanguage.ENGLISH
    }

fun updateLanguage(context: Context): AppUpdateMachine.UpdateLanguage {
    val locales: LocaleList = context.resources.configuration.locales
    // Only the first locale in the user's list counts; a zh-Hans entry further down is ignored.
    return updateLanguage(locales[0])
}
