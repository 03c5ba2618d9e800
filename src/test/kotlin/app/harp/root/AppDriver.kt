package app.harp.root

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.harp.HarpApplication
import app.harp.android.R
import app.harp.chat.ChatFragment
import app.harp.composer.ComposerEditText
import app.harp.designsystem.R as DR
import app.harp.deepseek.DeepSeekProvider
import app.harp.engine.AppEnvironment
import app.harp.importing.ShareLink
import app.harp.settings.grouped.GroupedRowView
import app.harp.stubs.AccountService
import app.harp.stubs.AndroidKeyStoreStandIn
import app.harp.stubs.ShareServices
import app.harp.stubs.StandInServer
import app.harp.stubs.UpdateFeed
import java.security.Security
import java.time.Duration
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Runs the app from RootActivity through HarpApplication against the stand-ins, and drives it as
 * a person would: finds views by what they show, taps and types, and waits for the screen.
 */
object AppDriver {
    /** A phone's screen, tall enough for the lists the tests read. */
    const val PHONE = "w411dp-h891dp-xxhdpi"

    lateinit var server: StandInServer
        private set

    /** Before HarpApplication is made (a test class's @BeforeClass): the stand-ins and the settings that point at them. */
    fun startStandIns() {
        // A test class with other settings runs in another Robolectric sandbox, whose classes are
        // not this one's: the Keystore stand-in is registered anew from this sandbox's classes.
        Security.getProvider(AndroidKeyStoreStandIn.NAME)?.let {
            if (it.javaClass.classLoader != AndroidKeyStoreStandIn::class.java.classLoader) Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        }
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start()
        System.setProperty(DeepSeekProvider.BASE_URL_PROPERTY, server.url())
        System.setProperty(AppEnvironment.ACCOUNT_BASE_URL_PROPERTY, server.url(AccountService.PREFIX))
        System.setProperty(ShareLink.CONTENT_URL_PROPERTY, server.url(ShareServices.CONTENT_PATH))
    }

    fun stopStandIns() {
        System.clearProperty(DeepSeekProvider.BASE_URL_PROPERTY)
        System.clearProperty(AppEnvironment.ACCOUNT_BASE_URL_PROPERTY)
        System.clearProperty(ShareLink.CONTENT_URL_PROPERTY)
        server.close()
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
    }

    /** Before HarpApplication is made (its update controller reads the host then): trusts [feed] and points the app at it. */
    fun serveUpdates(feed: UpdateFeed): UpdateFeed {
        feed.trustInThisJvm()
        System.setProperty(UPDATE_HOST_PROPERTY, feed.host)
        return feed
    }

    /** Closes [feed] and clears what [serveUpdates] set. */
    fun stopUpdates(feed: UpdateFeed) {
        feed.close()
        for (name in listOf(UPDATE_HOST_PROPERTY, "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")) {
            System.clearProperty(name)
        }
    }

    private const val UPDATE_HOST_PROPERTY = "harp.update.host"

    fun launch(): RootActivity {
        val activity = Robolectric.buildActivity(RootActivity::class.java).setup().get()
        settle { activity.findViewById<ViewGroup>(R.id.root_container).childCount > 1 || activity.supportFragmentManager.fragments.isNotEmpty() }
        return activity
    }

    /**
     * Runs the main looper a frame at a time (animations and delays move with it), letting
     * background work come back to it, until [done]; fails after 15 s.
     */
    fun settle(what: String = "the screen", done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            frame()
            if (done()) break
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
        frame()
    }

    /** Lets the app run for [millis] of wall time. */
    fun pause(millis: Long = 300) {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) {
            frame()
            Thread.sleep(10)
        }
    }

    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    /** Every view of every window on screen (the activity, dialogs, popups), top window first. */
    fun views(): List<View> {
        val roots = ReflectionHelpers.getField<ArrayList<View>>(WindowManagerGlobal.getInstance(), "mViews").toList().reversed()
        return roots.flatMap { it.tree() }
    }

    private fun View.tree(): List<View> =
        if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

    /** A shown view that reads [label] (its text or its content description). */
    fun find(label: String): View? = views().firstOrNull {
        it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label)
    }

    fun has(label: String): Boolean = find(label) != null

    /** Whether some shown text contains [part]. */
    fun showsText(part: String): Boolean = views().any { it.isShown && (it as? TextView)?.text?.contains(part) == true }

    inline fun <reified V : View> byId(id: Int): V? =
        views().firstOrNull { it.id == id && it.isShown } as V?

    /** Taps the view that reads [label], or its nearest clickable ancestor. */
    fun tap(label: String) {
        settle("\"$label\"") { has(label) }
        tap(find(label)!!)
    }

    fun tap(view: View) {
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.inRow(): Boolean = this is GroupedRowView || (parent as? View)?.inRow() == true

    /** Taps the settings row titled [title] (not a section header of the same name). */
    fun tapRow(title: String) {
        val row = { views().firstOrNull { it.isShown && it is TextView && it.text.toString() == title && it.inRow() } }
        settle("the row \"$title\"") { row() != null }
        tap(row()!!)
    }

    /** The system back gesture. */
    fun back(activity: RootActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        pause(100)
    }

    fun tapId(id: Int) {
        settle("view ${id.toString(16)}") { byId<View>(id) != null }
        tap(byId<View>(id)!!)
    }

    fun type(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
        field.setSelection(text.length)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun typeId(id: Int, text: String) {
        settle("field ${id.toString(16)}") { byId<EditText>(id) != null }
        type(byId<EditText>(id)!!, text)
    }

    fun string(id: Int, vararg args: Any): String =
        org.robolectric.RuntimeEnvironment.getApplication().getString(id, *args)

    /** Email sign-in on the onboarding page with the code the account stand-in recorded, or what [code] makes of it. */
    fun signIn(email: String = "ada@example.com", code: (String) -> String = { it }) {
        tapId(R.id.onboarding_email)
        typeId(R.id.onboarding_email_field, email)
        tapId(R.id.onboarding_send_code)
        settle("the code page") { byId<View>(R.id.onboarding_code_field) != null }
        typeId(R.id.onboarding_code_field, code(AccountService.of(server).lastCode(email)!!))
        tapId(R.id.onboarding_verify)
    }

    fun mainShown(): Boolean = views().any { it is MainContainerView && it.isAttachedToWindow }

    /** Starts signed out, signs in by email and waits for the main surface to replace onboarding. */
    fun launchSignedIn(email: String = "ada@example.com"): RootActivity {
        val activity = launch()
        signIn(email)
        settle("the main surface") { mainShown() && byId<View>(R.id.onboarding_root) == null }
        return activity
    }

    /** Signed in, with the stand-in's key added the way the key manager adds it. */
    fun launchWithKey(email: String = "ada@example.com"): RootActivity {
        val activity = launchSignedIn(email)
        var added = false
        activity.lifecycleScope.launch {
            (activity.application as HarpApplication).engine.addKey(StandInServer.KEY)
            // The key manager then tells the open chat, whose model list changed.
            activity.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().forEach { it.refreshAfterProvidersChanged() }
            added = true
        }
        settle("the key") { added }
        return activity
    }

    /** Types [text] into the composer, taps Send and waits until the stand-in's reply stands. */
    fun send(text: String) {
        type(views().filterIsInstance<ComposerEditText>().first { it.isShown }, text)
        tap(string(DR.string.composer_send))
        settle("the reply") { showsText("heard: $text") && !has(string(DR.string.composer_stop)) }
    }

    /** How many shown views read exactly [text]. */
    fun count(text: String) = views().count { it.isShown && (it as? TextView)?.text?.toString() == text }
}
