package app.harp.root

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import app.harp.HarpApplication
import app.harp.android.R
import app.harp.composer.ComposerEditText
import app.harp.designsystem.Haptics
import app.harp.designsystem.R as DR
import app.harp.designsystem.L10n
import app.harp.enginecore.ChatFontSizeMachine
import app.harp.enginecore.ProviderPresets
import app.harp.root.AppDriver.byId
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchSignedIn
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.tapRow
import app.harp.root.AppDriver.back
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.type
import app.harp.root.AppDriver.views
import app.harp.settings.providers.presetName
import app.harp.stubs.AccountService
import app.harp.stubs.ModelServices
import app.harp.stubs.StandInServer
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Settings jobs from RootActivity: keys, a custom provider, appearance, chat font and haptics, the archive, delete all. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val app get() = context as HarpApplication

    private fun openSettings() {
        tap(L10n.sidebarSettings(context))
        settle("the settings page") { byId<View>(R.id.settings_import_settings_root) != null }
    }

    private fun switchOf(title: String) = views().filterIsInstance<SwitchCompat>().first { it.isShown && it.contentDescription == title }

    /** Types into the topmost shown field, or the one whose hint is [hint]. */
    private fun typeField(text: String, hint: String? = null) {
        settle("a field") { views().any { it is EditText && it.isShown && (hint == null || it.hint == hint) } }
        val field = views().filterIsInstance<EditText>().first { it.isShown && (hint == null || it.hint == hint) }
        type(field, text)
    }

    /** Adds [key] in the key manager's prompt. */
    private fun addKey(key: String) {
        tapRow(L10n.keysAdd(context))
        typeField(key)
        tap(L10n.commonOk(context))
    }

    private fun send(text: String, model: String) {
        type(views().filterIsInstance<ComposerEditText>().first { it.isShown }, text)
        tap(L10n.composerSend(context))
        settle("the reply") { has("$model heard: $text") && !has(L10n.composerStop(context)) }
    }

    @Test fun keysAreAddedUsedAndDeletedAndARefusedOneShowsItsError() {
        AppDriver.server.accounts["second-stand-in-key"] = StandInServer.Account()
        launchSignedIn()
        openSettings()
        tapRow(L10n.settingsChangeKey(context))

        addKey("not-a-real-key")
        settle("the refusal") { has(L10n.onboardingErrorRejected(context)) }
        tap(L10n.commonOk(context))
        // A key with a letter no request header can carry is refused the same way.
        addKey("stand-in-ké")
        settle("the refusal") { has(L10n.onboardingErrorRejected(context)) }
        tap(L10n.commonOk(context))

        addKey(StandInServer.KEY)
        settle("the first key") { has("sta••••••••-key") }
        addKey("second-stand-in-key")
        settle("the second key") { has("sec••••••••-key") }
        // The key added last is in use; the first is used again from its menu.
        tapRow("sta••••••••-key")
        tap(L10n.keysUse(context))
        settle("the first key in use") { app.engine.maskedKey == "sta••••••••-key" }
        tapRow("sec••••••••-key")
        tap(L10n.keysDelete(context))
        tap(L10n.commonDelete(context))
        settle("the second key gone") { !has("sec••••••••-key") && has("sta••••••••-key") }
    }

    @Test fun customProviderFromAPresetFetchesTestsAndChatsThroughItsModel() {
        val activity = launchSignedIn()
        openSettings()
        tapRow(L10n.providerAdd(context))
        tap(presetName(context, ProviderPresets.custom))
        typeField(AppDriver.server.url(ModelServices.COMPAT_PREFIX), L10n.providerBaseUrlPlaceholder(context))
        views().filterIsInstance<EditText>().first { it.isFocused }.clearFocus()

        tapRow(L10n.providerKeyAdd(context))
        typeField(StandInServer.KEY, L10n.providerKeyPlaceholder(context))
        // The first key opens the model fetch by itself.
        tap(L10n.providerKeySave(context))
        settle("the fetched models") { has("stand-in-chat") && has("stand-in-reasoner") }
        tap(L10n.providerFetchSelectAll(context))
        tap(L10n.providerFetchAddCount(context, 2))
        tapRow("stand-in-chat")
        // The button, below the status line of the same name.
        tap(views().last { it.isShown && (it as? TextView)?.text?.toString() == L10n.providerModelTestAvailability(context) })
        settle("the verified model") { has(L10n.providerStatusVerified(context)) }
        tap(L10n.providerModelSave(context))

        // Back to the chat, its model picked from the chat's menu, and a chat through it.
        settle("the provider page") { has(L10n.providerFetchModels(context)) && !has(L10n.providerModelSave(context)) }
        back(activity)
        settle("the preset list") { !has(L10n.providerFetchModels(context)) }
        back(activity)
        settle("the settings page") { !has(L10n.providerPresets(context)) }
        back(activity)
        settle("the chat") { byId<View>(R.id.settings_import_settings_root) == null }
        // With no key of one's own, the chat has fallen to the account's model.
        tap(AccountService.MODELS.single())
        tap("stand-in-chat")
        settle("the model chosen") { has("stand-in-chat") && !has(AccountService.MODELS.single()) }
        send("through the custom provider", "stand-in-chat")
    }

    @Test fun appearanceAndHapticsFollowTheirRows() {
        launchSignedIn()
        openSettings()
        tapRow(L10n.settingsAppearance(context))
        tap(L10n.settingsAppearanceDark(context))
        settle("dark appearance") { has(L10n.settingsAppearanceDark(context)) }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // The chat font leaves the system's size for the largest one, which the chat then reads.
        val largest = context.getString(DR.string.chat_font_step, 7, 7)
        tapRow(L10n.chatFontTitle(context))
        tap(largest)
        settle("the largest chat font") { has(largest) }
        assertEquals(ChatFontSizeMachine.State.Manual(ChatFontSizeMachine.Size.EXTRA_EXTRA_LARGE), app.engine.env.preferences.chatFont)

        val haptics = L10n.settingsHaptics(context)
        assertTrue(switchOf(haptics).isChecked)
        tap(switchOf(haptics))
        settle("haptics off") { !switchOf(haptics).isChecked }
        assertFalse(Haptics.enabled)
    }

    @Test fun exportedArchiveComesBackAfterDeleteAll() {
        val activity = launchWithKey()
        send("keep this chat", "deepseek-flash")
        settle("the sidebar row") { listed("keep this chat") }

        openSettings()
        tapRow(L10n.settingsExportAll(context))
        val shadow = shadowOf(activity)
        var chooser: Intent? = null
        settle("the share sheet") { shadow.nextStartedActivity?.also { chooser = it } != null }
        val shared = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The person picks the shared file again from the app's exports folder.
        val archive = Uri.fromFile(File(File(context.cacheDir, "exports"), shared.lastPathSegment!!))

        tapRow(L10n.settingsDeleteAll(context))
        tap(L10n.settingsDeleteAll(context))
        // The sidebar and the chat on screen both let the deleted chat go.
        settle("the chats gone") { !listed("keep this chat") && !showsText("heard: keep this chat") }

        tapRow(L10n.settingsImportArchive(context))
        val pick = shadow.nextStartedActivityForResult
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(archive))
        settle("the imported chat") { showsText(L10n.importArchiveDone(context)) && listed("keep this chat") }
    }

    private fun View.inside(id: Int): Boolean = this.id == id || (parent as? View)?.inside(id) == true

    /** Whether the sidebar lists a chat titled [title]. */
    private fun listed(title: String) = views().any { it.isShown && (it as? TextView)?.text?.toString() == title && it.inside(R.id.sidebar_host) }

    /** FileProvider keeps each authority's roots for the process, and the next test's app has another data folder. */
    @After fun forgetSharedRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
