/*
 * Builds the app's single startup result when the process is created. It configures StateKit
 * diagnostics first, then builds the live environment under a "Harp" folder in private file
 * storage, applies the stored haptics and appearance, creates the update controller and chat
 * engine, and starts the account. Success becomes Startup.Ready; any Exception becomes
 * Startup.Failed. The environment, engine and providerSettings getters cast startup to Ready, so
 * they throw if startup failed, and they also throw before onCreate assigns it. If building the
 * environment throws, appUpdate stays unassigned unless tests replace it.
 */
package app.harp

import android.app.Application
import android.content.pm.ApplicationInfo
import android.util.Log

import app.harp.designsystem.Haptics
import app.harp.engine.AppEnvironment
import app.harp.engine.ChatEngine
import app.harp.engine.Preferences
import app.harp.platform.SharedPreferencesKeyValueStore
import app.harp.root.AppearanceApplier
import app.harp.secrets.KeystoreSecretStore
import app.harp.settings.providers.AppProviderSettingsDataSource
import app.harp.settings.providers.ProviderSettingsDataSource
import app.harp.statekit.StateKitDiagnostics
import app.harp.update.AppUpdateCenter
import app.harp.update.AppUpdateController

import java.io.File

import kotlinx.coroutines.Dispatchers

class HarpApplication : Application() {
    /**
     * Startup is sealed with two cases, so a `when` over it needs no else branch.
     */
    sealed interface Startup {
        data class Ready(
            val environment: AppEnvironment,
            val engine: ChatEngine,
            val providerSettings: ProviderSettingsDataSource,
        ) : Startup

        data class Failed(val message: String) : Startup
    }

    /**
     * It is assigned once in onCreate, and reading it earlier throws.
     */
    lateinit var startup: Startup
        private set
    val environment: AppEnvironment get() = (startup as Startup.Ready).environment
    val engine: ChatEngine get() = (startup as Startup.Ready).engine
    val providerSettings: ProviderSettingsDataSource get() = (startup as Startup.Ready).providerSettings
    lateinit var appUpdate: AppUpdateCenter
        private set

    /**
     * Lets tests swap in their own update center despite the private setter.
     */
    internal fun replaceUpdateCenterForTests(center: AppUpdateCenter) {
        appUpdate = center
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before install, so the StateKit settings already hold while the environment and
        // engine are built.
        configureStateKit()
        startup = install()
    }

    private fun install(): Startup {
        // The database file and the attachments directory both sit under this folder.
        val hidden = File(filesDir, "Harp")
        return try {
            val env = AppEnvironment.live(
                databasePath = File(hidden, "harp.sqlite").toPath(),
                attachmentsDirectory = File(hidden, "attachments").toPath(),
                secrets = KeystoreSecretStore(this),
                preferences = Preferences(
                    SharedPreferencesKeyValueStore(
                        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE),
                    ),
                ),
                main = Dispatchers.Main,
                io = Dispatchers.IO,
            )
            applyHaptics(env.preferences.haptics)
            AppearanceApplier.apply(env.preferences.appearance)
            // If a later step throws, appUpdate stays assigned even though startup becomes Failed.
            appUpdate = AppUpdateController(this, env)
            val chat = ChatEngine(env)
            chat.startAccount()
            // The lambdas read the masked key and key presence on each call rather than capturing
            // them now, so later key changes show up.
            val settingsSource = AppProviderSettingsDataSource(
                providers = env.providers,
                maskedDeepSeekKey = { chat.maskedKey },
                deepSeekKeyPresent = { env.hasDeepSeekKey },
            )
            Startup.Ready(env, chat, settingsSource)
        } catch (error: Exception) {
            // Falls back to the exception's simple class name when it has no message.
            Startup.Failed(error.message ?: error.javaClass.simpleName)
        }
    }

    private fun applyHaptics(enabled: Boolean) {
        Haptics.enabled = enabled
    }

    /**
     * Reads the preference through environment, so it throws when startup is Failed.
     */
    internal fun syncHapticsPreference() {
        applyHaptics(environment.preferences.haptics)
    }

    private fun configureStateKit() {
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // The capacity is 200 in debuggable builds and 0 otherwise.
        StateKitDiagnostics.journalCapacity = if (debuggable) DEBUG_JOURNAL_CAPACITY else 0
        StateKitDiagnostics.onInvalid = { message ->
            Log.e(TAG, message)
        }
    }

    companion object {
        const val DEBUG_JOURNAL_CAPACITY = 200
        const val PREFERENCES_NAME = "app.harp.preferences"
        const val TAG = "HarpStateKit"
    }
}
