/*
 * Checks that the update feed's one-time announcement closes with "got it" and does not come back.
 * The feed offers the version that runs, so the only thing it has to show is the announcement.
 * Once it is dismissed, a second check from settings' version row must report up to date without
 * showing it again.
 */
package app.harp.root

import app.harp.android.BuildConfig
import app.harp.android.R
import app.harp.designsystem.L10n
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchSignedIn
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.string
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.tapRow
import app.harp.stubs.UpdateFeed
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The update feed's announcement, from RootActivity against a feed that offers the version that runs. */
@RunWith(RobolectricTestRunner::class)
class AnnouncementTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test fun announcementIsDismissedWithGotItAndShownOnce() {
        launchSignedIn()
        settle("the announcement") { has(TITLE) && has(BODY) }
        tap(string(R.string.update_announcement_got_it))
        // Waiting for the title to go makes the later absence check meaningful.
        settle("the announcement closed") { !has(TITLE) }
        // The next check, from the version row in settings, finds the same announcement.
        tap(L10n.sidebarSettings(context))
        tapRow(L10n.settingsVersion(context))
        // The feed offers BuildConfig's own version name and code, so the check reports up to
        // date.
        settle("the check") { showsText(string(R.string.update_up_to_date)) }
        // The announcement is marked "once" and already dismissed, so this check must not show it.
        assertFalse(has(TITLE))
    }

    companion object {
        private const val TITLE = "Welcome to Harp"
        private const val BODY = "Chats now sync across devices."
        private lateinit var feed: UpdateFeed

        @BeforeClass @JvmStatic fun startStandIns() {
            AppDriver.startStandIns()
            val release = File.createTempFile("harp-release", ".apk").apply { writeText("release") }
            val announcement = UpdateFeed.Announcement("welcome-1", TITLE, BODY, "once")
            // This must run before any launch, since the app reads the update host when it is
            // made.
            feed = AppDriver.serveUpdates(UpdateFeed.start(release, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong(), announcement))
        }

        @AfterClass @JvmStatic fun stopStandIns() {
            // The feed is closed first, and the update host and trust store properties that
            // serveUpdates set are cleared.
            AppDriver.stopUpdates(feed)
            AppDriver.stopStandIns()
        }
    }
}
