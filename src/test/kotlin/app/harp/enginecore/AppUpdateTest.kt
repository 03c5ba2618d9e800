/*
 * Tests the update check. AppUpdateManifestParser turns feed JSON into an UpdateManifest, or into
 * an Invalid result with a reason. AppUpdatePolicy.evaluate weighs the installed version and code,
 * the skip and prompt records, the manual flag and the device SDK to return Available, UpToDate or
 * Incompatible. AppUpdateMachine refuses to postpone a mandatory release. manifest() builds a
 * valid v2 object from defaults that each test overrides field by field, and evaluate() fixes the
 * installed build at 1.0.19, code 19, on SDK 35.
 */
package app.harp.enginecore

import app.harp.enginecore.AppUpdateMachine.CheckResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateTest {

    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest written in hex.
     */
    private val sha = "0123456789abcdef".repeat(4)

    /** A v2 manifest as the update feed serves it; [fields] replace or add top-level entries. */
    private fun manifest(vararg fields: Pair<String, String>): String {
        // Insertion order is kept, so an override replaces its field in place and a new field goes
        // at the end.
        val entries = linkedMapOf(
            "schemaVersion" to "2",
            "version" to "\"1.1.0\"",
            "versionCode" to "25",
            "minSdk" to "26",
            "url" to "\"https://updates.example.org/harp/harp-1.1.0.apk\"",
            "size" to "1048576",
            "sha256" to "\"$sha\"",
            "releaseNotes" to """{"en": "Faster replies", "zh-Hans": ""}""",
            "publishedAt" to "\"2026-12-01T08:00:00+08:00\"",
            "noticeRevision" to "3",
        )
        fields.forEach { (key, value) -> entries[key] = value }
        // Values are raw JSON fragments: strings carry their own quotes and numbers have none, so
        // "versionCode" to "25" gives "versionCode": 25.
        return entries.entries.joinToString(",", "{", "}") { (key, value) -> "\"$key\": $value" }
    }

    private fun parsed(text: String): UpdateManifest =
        (AppUpdateManifestParser.parse(text) as ManifestParseResult.Valid).manifest

    private fun evaluate(
        manifest: UpdateManifest,
        currentVersion: String = "1.0.19",
        currentCode: Long = 19,
        skipped: Long? = null,
        record: PromptRecord? = null,
        manual: Boolean = false,
    ) = AppUpdatePolicy.evaluate(currentVersion, currentCode, skipped, record, manual, false, manifest, deviceSdk = 35)

    @Test
    fun validManifestParses() {
        val manifest = parsed(manifest())
        val release = manifest.release!!
        assertEquals(2, manifest.schemaVersion)
        assertEquals(3L, manifest.noticeRevision)
        assertEquals("1.1.0", release.version.toString())
        assertEquals("harp-1.1.0.apk", release.fileName)
        // The zh-Hans note is empty, so it falls back to the English text.
        assertEquals(LocalizedText("Faster replies", "Faster replies"), release.releaseNotes)
        // The timestamp with an offset comes back normalized to UTC.
        assertEquals("2026-12-01T00:00:00Z", release.publishedAt)
        // With no prompt field, the release defaults to ALWAYS.
        assertEquals(PromptPolicy.ALWAYS, release.prompt)
    }

    @Test
    fun badFieldsAreRefused() {
        fun reason(text: String) = (AppUpdateManifestParser.parse(text) as ManifestParseResult.Invalid).reason
        // Uppercase hex and a 63-character digest are both refused.
        assertEquals("invalid sha256", reason(manifest("sha256" to "\"${sha.uppercase()}\"")))
        assertEquals("invalid sha256", reason(manifest("sha256" to "\"${sha.dropLast(1)}\"")))
        // Plain http and a path containing .. are both refused as an invalid url.
        assertEquals("invalid url", reason(manifest("url" to "\"http://updates.example.org/harp-1.1.0.apk\"")))
        assertEquals("invalid url", reason(manifest("url" to "\"https://updates.example.org/a/../harp-1.1.0.apk\"")))
        // A valid url whose file is harp.zip fails the file-name check instead.
        assertEquals("invalid file name", reason(manifest("url" to "\"https://updates.example.org/harp.zip\"")))
        assertEquals("invalid version", reason(manifest("version" to "\"1.1\"")))
        // A quoted versionCode is a string, not a number, and is refused.
        assertEquals("invalid versionCode", reason(manifest("versionCode" to "\"25\"")))
        assertEquals("unsupported schemaVersion", reason(manifest("schemaVersion" to "3")))
        assertEquals("malformed json", reason("{"))
    }

    @Test
    fun policyOffersNewerReleasesOnly() {
        val manifest = parsed(manifest())
        val available = evaluate(manifest) as CheckResult.Available
        assertEquals("1.1.0", available.release.version)
        assertFalse(available.release.mandatory)
        // The same version and code count as up to date.
        assertEquals(CheckResult.UpToDate, evaluate(manifest, currentVersion = "1.1.0", currentCode = 25))
        // A lower label is up to date even with a higher build number; a prerelease sorts below its release.
        assertEquals(CheckResult.UpToDate, evaluate(manifest, currentVersion = "1.2.0", currentCode = 1))
        assertTrue(evaluate(manifest, currentVersion = "1.1.0-beta.2", currentCode = 24) is CheckResult.Available)
        // minSdk 36 is above the device's 35, so the result is Incompatible(36).
        assertEquals(CheckResult.Incompatible(36), evaluate(parsed(manifest("minSdk" to "36"))))
    }

    @Test
    fun skipAndPromptRulesFilterAutomaticChecksOnly() {
        val once = parsed(manifest("prompt" to "\"once\""))
        // With prompt once, a record for versionCode 25 at notice revision 3, which the manifest
        // also carries, hides the release from automatic checks.
        assertEquals(CheckResult.UpToDate, evaluate(once, record = PromptRecord(25, 3)))
        // A new notice revision asks again; a manual check always shows the release.
        assertTrue(evaluate(once, record = PromptRecord(25, 2)) is CheckResult.Available)
        // Skipping versionCode 25 hides it from an automatic check only.
        assertEquals(CheckResult.UpToDate, evaluate(parsed(manifest()), skipped = 25))
        assertTrue(evaluate(parsed(manifest()), skipped = 25, manual = true) is CheckResult.Available)
        // prompt none hides the release from automatic checks.
        assertEquals(CheckResult.UpToDate, evaluate(parsed(manifest("prompt" to "\"none\""))))
    }

    @Test
    fun minimumSupportedVersionForcesTheUpdate() {
        // The installed build is below the floor: offered as mandatory despite skip, prompt and label.
        val forced = parsed(manifest("version" to "\"1.0.18\"", "minSupportedVersionCode" to "20", "prompt" to "\"none\""))
        // skipped = 25 and prompt none would hide it, and 1.0.18 is below the installed 1.0.19,
        // yet code 19 below the floor of 20 still offers it.
        val available = evaluate(forced, skipped = 25) as CheckResult.Available
        assertTrue(available.release.mandatory)
        // At or above the floor the usual rules apply.
        assertEquals(CheckResult.UpToDate, evaluate(forced, currentCode = 20))
        // A mandatory release cannot be postponed.
        val offered = AppUpdateMachine.State.Available(available.release)
        assertTrue(AppUpdateMachine.transition(offered, AppUpdateMachine.Event.Postponed) is app.harp.statekit.Transition.Invalid)
    }
}
