package app.harp.root

import android.view.View
import app.harp.android.R
import app.harp.designsystem.R as DR
import app.harp.root.AppDriver.byId
import app.harp.root.AppDriver.count
import app.harp.root.AppDriver.has
import app.harp.root.AppDriver.launchWithKey
import app.harp.root.AppDriver.send
import app.harp.root.AppDriver.settle
import app.harp.root.AppDriver.showsText
import app.harp.root.AppDriver.signIn
import app.harp.root.AppDriver.string as text
import app.harp.root.AppDriver.tap
import app.harp.root.AppDriver.tapId
import app.harp.root.AppDriver.typeId
import app.harp.stubs.AccountService
import app.harp.stubs.ShareServices
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account page, cloud sync and the share-link import, from RootActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.PHONE)
class AccountTest {
    private fun openAccount(email: String) {
        tap(text(DR.string.chat_open_sidebar))
        tap(text(DR.string.sidebar_settings))
        tap(email)
        settle("the account page") { has(text(R.string.account_devices)) }
    }

    @Test fun accountPageShowsProfileAndDevicesAndSignsOut() {
        launchWithKey("grace@example.com")
        openAccount("grace@example.com")
        assertTrue(count("grace@example.com") >= 2)
        assertTrue(showsText(text(R.string.account_current_device, "")))
        tap(text(R.string.account_sign_out))
        settle("onboarding") { byId<View>(R.id.onboarding_welcome) != null && !AppDriver.mainShown() }
    }

    @Test fun syncPushesTheChatOnTheNextSignIn() {
        launchWithKey("lin@example.com")
        send("keep this in the cloud")
        openAccount("lin@example.com")
        tap(text(R.string.account_sign_out))
        settle("onboarding") { byId<View>(R.id.onboarding_welcome) != null }
        signIn("lin@example.com")
        settle("the main surface") { AppDriver.mainShown() }
        val other = otherDevice("lin@example.com")
        settle("the pushed chat") { cloudConversations(other).any { "keep this in the cloud" in it } }
    }

    /** Signs another device of [email] in at the account stand-in; its access token. */
    private fun otherDevice(email: String): String {
        val start = call("POST", "auth/email/start", null, buildJsonObject { put("email", email); put("locale", "en") })
        val code = AccountService.of(AppDriver.server).lastCode(email)!!
        val auth = call(
            "POST", "auth/email/verify", null,
            buildJsonObject {
                put("deviceId", "other-device"); put("deviceName", "Other"); put("platform", "android"); put("appVersion", "1.0.19")
                put("challengeId", start["challengeId"]!!.jsonPrimitive.content); put("email", email); put("code", code)
            },
        )
        return auth["session"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
    }

    /** The conversations (as JSON) that the device signed in with [access] pulls. */
    private fun cloudConversations(access: String): List<String> {
        val pulled = call("GET", "sync/pull?afterSeq=0&limit=200", access, null)
        return pulled["changes"]!!.jsonArray.map { it.jsonObject }.filter { it["kind"]!!.jsonPrimitive.content == "conversation" }.map { it["entity"].toString() }
    }

    private fun call(method: String, path: String, bearer: String?, body: JsonObject?): JsonObject {
        val http = URL(AppDriver.server.url("${AccountService.PREFIX}/v1/$path")).openConnection() as HttpURLConnection
        http.requestMethod = method
        http.setRequestProperty("Accept", "application/json")
        bearer?.let { http.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            http.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val envelope = Json.parseToJsonElement(http.inputStream.use { it.readBytes().decodeToString() }).jsonObject
        return envelope["data"]!!.jsonObject
    }

    @Test fun importedShareLinkOpensAsAChat() {
        launchWithKey()
        ShareServices.of(AppDriver.server).put("bread42", "Bread at home", "How do I bake bread?", "Mix flour, water and yeast, then bake.")
        tap(text(DR.string.chat_open_sidebar))
        tap(text(DR.string.sidebar_import))
        typeId(R.id.settings_import_import_url, "https://chat.deepseek.com/share/bread42")
        tapId(R.id.settings_import_import_fetch)
        settle("the preview") { has("Bread at home") }
        tapId(R.id.settings_import_import_confirm)
        settle("the imported chat") { has("How do I bake bread?") && has("Mix flour, water and yeast, then bake.") }
        tap(text(DR.string.chat_open_sidebar))
        settle("its sidebar row") { has("Bread at home") }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = AppDriver.startStandIns()
        @AfterClass @JvmStatic fun stopStandIns() = AppDriver.stopStandIns()
    }
}
