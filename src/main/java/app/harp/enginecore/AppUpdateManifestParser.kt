/*
 * Turns the text of an app update manifest into a ManifestParseResult, accepting schema 1 (no
 * schemaVersion key) or schema 2. parse reads the JSON tree, settles the schema, then builds an
 * optional announcement and an optional release through private helpers that return Field.Value or
 * Field.Invalid. The first Invalid ends parsing, and its reason becomes the result. Schema 2 adds
 * announcements, titles, hero images, prompt policies, noticeRevision and checkIntervalMinutes,
 * while schema 1 ignores those keys. Every URL must be https, name a host and contain no dot path
 * segments.
 */
package app.harp.enginecore

import app.harp.domain.domainJson
import app.harp.domain.get
import app.harp.domain.obj
import java.net.URI
import java.net.URISyntaxException
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement

object AppUpdateManifestParser {
    const val SCHEMA_VERSION_LEGACY: Int = 1
    const val SCHEMA_VERSION_CURRENT: Int = 2

    fun parse(text: String): ManifestParseResult {
        val root = try {
            domainJson.parseToJsonElement(text)
        } catch (_: SerializationException) {
            return ManifestParseResult.Invalid("malformed json")
        }

        // A missing schemaVersion means schema 1. A present value for which nonNegativeInt yields
        // null is rejected here, and a readable value such as 3 is rejected by the range check
        // below.
        val schema = if (root["schemaVersion"] == null) SCHEMA_VERSION_LEGACY
            else root["schemaVersion"]?.nonNegativeInt
                ?: return ManifestParseResult.Invalid("unsupported schemaVersion")
        if (schema !in SCHEMA_VERSION_LEGACY..SCHEMA_VERSION_CURRENT) return ManifestParseResult.Invalid("unsupported schemaVersion")

        // Announcements, prompt metadata and the operations fields exist only from v2 on.
        val extended = schema >= SCHEMA_VERSION_CURRENT

        val announcement = if (extended) {
            root["announcement"]?.let { value ->
                when (val field = parseAnnouncement(value)) {
                    is Field.Value -> field.value
                    is Field.Invalid -> return ManifestParseResult.Invalid(field.reason)
                }
            }
        } else null

        // A v2 manifest skips release parsing only when no release key is present. If even one
        // release key appears, every required field is checked, so a partial release fails rather
        // than being dropped. In v1 the release is always parsed.
        val release = if (extended && root.announcesOnly()) null
            else when (val field = parseRelease(root, extended)) {
                is Field.Value -> field.value
                is Field.Invalid -> return ManifestParseResult.Invalid(field.reason)
            }

        // An operations-only manifest carries neither half and publishes
        // nothing.
        if (release == null && announcement == null) return ManifestParseResult.Invalid("missing release")

        // With schema 1 or no key, the revision is 0, so a notice with no revision compares as
        // revision 0.
        val noticeRevision = if (!extended || root["noticeRevision"] == null) 0L
            else root["noticeRevision"]?.nonNegativeLong
                ?: return ManifestParseResult.Invalid("invalid noticeRevision")

        // null means the manifest sets no check interval, which is always the case for schema 1.
        val checkInterval = if (!extended || root["checkIntervalMinutes"] == null) null
            else root["checkIntervalMinutes"]?.positiveLong
                ?: return ManifestParseResult.Invalid("invalid checkIntervalMinutes")

        return ManifestParseResult.Valid(
            UpdateManifest(schema, release, announcement, noticeRevision, checkInterval),
        )
    }

    private fun parseRelease(root: JsonElement, extended: Boolean): Field<ReleaseSpec> {
        val version = (root["version"]?.text)?.let { SemanticVersion.parse(it) } ?: return Field.Invalid("invalid version")
        val versionCode = root["versionCode"]?.positiveLong ?: return Field.Invalid("invalid versionCode")
        val minSdk = root["minSdk"]?.positiveInt ?: return Field.Invalid("invalid minSdk")

        val url = root["url"]?.text?.takeIf(::isValidUrl) ?: return Field.Invalid("invalid url")
        val fileName = url.substringAfterLast('/').takeIf(FILE_NAME::matches) ?: return Field.Invalid("invalid file name")
        val size = root["size"]?.positiveLong ?: return Field.Invalid("invalid size")
        // Only 64 lowercase hex digits pass, so an uppercase digest is rejected.
        val sha256 = root["sha256"]?.text?.takeIf { it.matches(SHA256) } ?: return Field.Invalid("invalid sha256")

        val notesObj = root["releaseNotes"]?.obj ?: return Field.Invalid("missing releaseNotes")
        val notesEn = notesObj["en"]?.text?.takeIf(String::isNotBlank) ?: return Field.Invalid("missing releaseNotes.en")
        // A missing or blank Chinese note falls back to the English text, so both languages are
        // always filled.
        val notesZh = notesObj["zh-Hans"]?.text?.takeIf(String::isNotBlank) ?: notesEn

        val publishedRaw = root["publishedAt"]?.text?.takeIf(String::isNotBlank) ?: return Field.Invalid("missing publishedAt")
        // The time is stored in Instant's own string form, not the raw text, so equal instants
        // written differently compare equal.
        val publishedAt = try { Instant.parse(publishedRaw).toString() } catch (_: DateTimeParseException) { return Field.Invalid("invalid publishedAt") }

        // Any failure inside the title is reported as "invalid title" rather than the helper's
        // generic reason.
        val title = if (extended && root["title"] != null) {
            when (val field = parseLocalizedText(root["title"])) {
                is Field.Value -> field.value
                is Field.Invalid -> return Field.Invalid("invalid title")
            }
        } else null
        val heroImage = if (extended && root["heroImage"] != null) {
            root["heroImage"]?.text?.takeIf(::isValidUrl) ?: return Field.Invalid("invalid heroImage")
        } else null
        val minSupported = if (extended && root["minSupportedVersionCode"] != null) {
            root["minSupportedVersionCode"]?.positiveLong ?: return Field.Invalid("invalid minSupportedVersionCode")
        } else null
        // An absent prompt, or schema 1, gives ALWAYS. An unknown word fails instead of falling
        // back.
        val prompt = if (extended && root["prompt"] != null) {
            parsePrompt(root["prompt"]?.text) ?: return Field.Invalid("invalid prompt")
        } else PromptPolicy.ALWAYS

        return Field.Value(
            ReleaseSpec(version, versionCode, minSdk, url, fileName, size, sha256, LocalizedText(notesEn, notesZh), publishedAt, title, heroImage, minSupported, prompt),
        )
    }

    /**
     * Every failure here reports the same reason, "invalid announcement", whichever field caused
     * it.
     */
    private fun parseAnnouncement(element: JsonElement): Field<Announcement> {
        val obj = element.obj ?: return Field.Invalid("invalid announcement")
        val id = obj["id"]?.text?.takeIf(String::isNotBlank) ?: return Field.Invalid("invalid announcement")
        val title = obj["title"] ?: return Field.Invalid("invalid announcement")
        val body = obj["body"] ?: return Field.Invalid("invalid announcement")
        val titleText = when (val field = parseLocalizedText(title)) {
            is Field.Value -> field.value
            is Field.Invalid -> return Field.Invalid("invalid announcement")
        }
        val bodyText = when (val field = parseLocalizedText(body)) {
            is Field.Value -> field.value
            is Field.Invalid -> return Field.Invalid("invalid announcement")
        }
        // Unlike a release, an announcement needs an explicit prompt, and
        // NONE is refused.
        val prompt = parsePrompt(obj["prompt"]?.text)?.takeUnless { it == PromptPolicy.NONE }
            ?: return Field.Invalid("invalid announcement")
        return Field.Value(Announcement(id, titleText, bodyText, prompt))
    }

    /**
     * Takes a nullable element so callers can pass a lookup result directly, and a null is treated
     * as invalid.
     */
    private fun parseLocalizedText(element: JsonElement?): Field<LocalizedText> {
        val obj = element?.obj ?: return Field.Invalid("invalid localized text")
        val en = obj["en"]?.text?.takeIf(String::isNotBlank) ?: return Field.Invalid("invalid localized text")
        val zh = obj["zh-Hans"]?.text?.takeIf(String::isNotBlank) ?: en
        return Field.Value(LocalizedText(en, zh))
    }

    // Fields whose absence marks a v2 manifest as announcement-only.
    private val RELEASE_FIELDS = listOf(
        "version", "versionCode", "minSdk", "url", "size", "sha256",
        "releaseNotes", "publishedAt",
    )

    /**
     * This is true only when every release key is absent from the root.
     */
    private fun JsonElement.announcesOnly(): Boolean = RELEASE_FIELDS.none { this[it] != null }

    private fun parsePrompt(raw: String?): PromptPolicy? = when (raw) {
        "always" -> PromptPolicy.ALWAYS
        "once" -> PromptPolicy.ONCE
        "none" -> PromptPolicy.NONE
        else -> null
    }

    /** HTTPS only, with a host and no path traversal. `port` accepts any 1..65535. */
    private fun isValidUrl(raw: String): Boolean {
        val uri = try { URI(raw) } catch (_: URISyntaxException) { return false }
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) return false
        // URI.port is -1 when the text gives no port, so only an explicit port is range-checked.
        if (uri.port != -1 && uri.port !in 1..65535) return false
        // For example, /a/../b.apk and /./b.apk are refused, while /a/b.apk passes.
        return uri.path.split('/').none { segment -> segment == "." || segment == ".." }
    }

    private val SHA256 = Regex("^[0-9a-f]{64}$")
    /**
     * A name must start with a letter or digit and end in .apk.
     */
    private val FILE_NAME = Regex("^[A-Za-z0-9][A-Za-z0-9._+-]*\\.apk$")

    /**
     * Invalid is a Field<Nothing>, so through the out variance it fits any Field<T> a helper
     * returns.
     */
    private sealed interface Field<out T> {
        data class Value<T>(val value: T) : Field<T>
        data class Invalid(val reason: String) : Field<Nothing>
    }
}
