package app.harp.root

import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import app.harp.HarpApplication
import app.harp.designsystem.Haptics
import app.harp.designsystem.R as DR
import app.harp.root.AppDriver.count
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchSignedIn
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.send
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.string as text
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.type
import app.harp.root.AppDriver.views
import app.harp.stubs.StandInServer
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
import org.robolectric.annotation.Config

/** Settings from RootActivity, opened from the sidebar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.PHONE)
class SettingsTest {
    private fun openSettings() {
        tap(text(DR.string.chat_open_sidebar))
        tap(text(DR.string.sidebar_settings))
        settle("settings") { has(text(DR.string.settings_change_key)) }
    }

    /** Types [key] into the Add Key prompt and confirms it. */
    private fun addKey(key: String) {
        tap(text(DR.string.keys_add))
        settle("the key prompt") { views().any { it is EditText && it.isShown && it.hint == text(DR.string.onboarding_key_placeholder) } }
        type(views().first { it is EditText && it.isShown && it.hint == text(DR.string.onboarding_key_placeholder) } as EditText, key)
        tap(text(DR.string.common_ok))
    }

    /** Night mode and haptics are process-wide: back to their defaults for the tests after. */
    @After fun restoreDefaults() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        Haptics.enabled = true
    }

    private fun masked(key: String) = key.take(3) + "••••••••" + key.takeLast(4)

    @Test fun addUseAndDeleteAnApiKeyARefusedKeyShowsItsError() {
        launchSignedIn()
        AppDriver.server.accounts["second-stand-in-key"] = StandInServer.Account()
        openSettings()
        tap(text(DR.string.settings_change_key))

        addKey("nobody-knows-this-key")
        settle("the refusal") { has(text(DR.string.onboarding_error_rejected)) }
        tap(text(DR.string.common_ok))
        assertFalse(has(masked("nobody-knows-this-key")))

        addKey(StandInServer.KEY)
        settle("the first key") { has(masked(StandInServer.KEY)) }
        addKey("second-stand-in-key")
        settle("the second key") { has(masked("second-stand-in-key")) }
        val engine = (RuntimeEnvironment.getApplication() as HarpApplication).engine
        assertEquals("second-stand-in-key", engine.env.apiKey)

        tap(masked(StandInServer.KEY))
        tap(text(DR.string.keys_use))
        settle("the first key in use") { engine.env.apiKey == StandInServer.KEY }

        tap(masked("second-stand-in-key"))
        tap(text(DR.string.keys_delete))
        settle("the confirmation") { has(text(DR.string.keys_delete_confirm)) }
        tap(text(DR.string.common_delete))
        settle("the deleted key to go") { !has(masked("second-stand-in-key")) }
        assertTrue(has(masked(StandInServer.KEY)))
    }

    @Test fun appearanceAndHapticsApplyAtOnce() {
        launchSignedIn()
        openSettings()
        tap(text(DR.string.settings_appearance) + ", " + text(DR.string.settings_appearance_system))
        tap(text(DR.string.settings_appearance_dark))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        settle("the new value") { has(text(DR.string.settings_appearance) + ", " + text(DR.string.settings_appearance_dark)) }

        val haptics = views().first { it is SwitchCompat && it.isShown && it.contentDescription == text(DR.string.settings_haptics) } as SwitchCompat
        val was = Haptics.enabled
        haptics.performClick()
        AppDriver.pause(100)
        assertEquals(!was, Haptics.enabled)
    }

    @Test fun deleteAllChatsEmptiesTheSidebar() {
        launchWithKey()
        send("first chat")
        tap(text(DR.string.chat_new_chat))
        send("second chat")
        openSettings()
        tap(text(DR.string.settings_delete_all))
        settle("the confirmation") { has(text(DR.string.settings_delete_all_confirm)) }
        // The dialog is the top window, so its button is the first view that reads so.
        tap(text(DR.string.settings_delete_all))
        // The sidebar lists neither; the open chat's own message is all that reads "second chat".
        settle("the empty list") { count("first chat") == 0 && count("second chat") == 1 }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
