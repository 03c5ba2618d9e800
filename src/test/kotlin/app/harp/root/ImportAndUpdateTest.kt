/*
 * Tests two flows from RootActivity. The first imports a shared conversation by a link on the
 * clipboard; the second checks the update dialog for the version the feed offers. The share is
 * registered on the server before launch. The feed starts in the companion with version 1.0.20 and
 * code 10020, so the app, made after it, reads the feed's host.
 */
package app.harp.root

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import app.harp.android.R
import app.harp.designsystem.L10n
import app.harp.root.AppDriver.byId
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchSignedIn
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.string
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.tapId
import app.harp.stubs.ShareServices
import app.harp.stubs.UpdateFeed
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Importing a shared conversation, and the update prompt, from RootActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ImportAndUpdateTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test fun sharedConversationIsFetchedPreviewedAndImported() {
        // Registers a share by id with its title, question and answer; the link put on the
        // clipboard ends with the same id.
        ShareServices.of(AppDriver.server).put("shared-1", "Tides explained", "why are there two tides", "the moon pulls both sides")
        launchSignedIn()
        // The import page's paste action reads this clip, so the clip is set before that tap.
        context.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("link", "https://chat.deepseek.com/share/shared-1"))

        tap(L10n.sidebarImport(context))
        tap(L10n.importPaste(context))
        tap(L10n.importFetch(context))
        settle("the preview") { has("Tides explained") }
        // The preview shows the question before anything is imported.
        assertTrue(showsText("why are there two tides"))
        tapId(R.id.settings_import_import_confirm)
        // The import page closes on the imported chat: its messages on screen, its title in the sidebar.
        settle("the imported chat") { byId<View>(R.id.settings_import_import_root) == null && has("the moon pulls both sides") }
        assertTrue(has("Tides explained"))
    }

    @Test fun newerVersionInTheFeedIsOffered() {
        launchSignedIn()
        settle("the update dialog") { has(string(R.string.update_now)) }
        // The dialog names the version taken from the feed.
        assertTrue(has("Harp ${feed.version}"))
        assertTrue(has(string(R.string.update_skip_version)))
    }

    companion object {
        private lateinit var feed: UpdateFeed

        @BeforeClass @JvmStatic fun startStandIns() {
            AppDriver.startStandIns()
            val release = File.createTempFile("harp-release", ".apk").apply { writeText("release") }
            // serveUpdates must run before any launch, since the app reads the update host when it
            // is made.
            feed = AppDriver.serveUpdates(UpdateFeed.start(release, "1.0.20", 10020L))
        }

        @AfterClass @JvmStatic fun stopStandIns() {
            // The feed is closed first, and the properties serveUpdates set are cleared before the
            // other servers stop.
            AppDriver.stopUpdates(feed)
            AppDriver.stopStandIns()
        }
    }
}
