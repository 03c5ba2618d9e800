/*
 * Reads and writes user settings in a KeyValueStore, where each property reads its stored string
 * or bool and falls back to a fixed default when the value is missing or unrecognised. Enum
 * settings are stored as lowercase names or raw strings and matched back against the enum entries.
 * Three settings named in Key also notify callbacks registered through observe; the others change
 * silently. The custom provider list is decoded from JSON and cached against the raw blob so that
 * repeated reads skip decoding.
 */
package app.harp.engine

import app.harp.domain.ContextLength
import app.harp.domain.ProviderID
import app.harp.domain.ThinkingEffort
import app.harp.domain.domainJson
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.SafetyCheckLevel
import app.harp.providerkit.TTSVoice
import app.harp.statekit.ObservationToken
import kotlinx.serialization.builtins.ListSerializer
import java.util.LinkedHashMap

/**
 * User preferences over the KeyValueStore.
 *
 * Enum prefs that hold an unknown raw string fall back to their default
 * instead of throwing.
 */
class Preferences(private val store: KeyValueStore) {

    /** Preferences whose changes are reported to [observe] callbacks. */
    enum class Key(val rawValue: String) {
        /**
         * These raw values are the actual store keys for the observed settings, so renaming one
         * orphans the previously saved value.
         */
        USE_INDEPENDENT_SEND_BUTTON("harp.useIndependentSendButton"),
        CHAT_FONT("harp.chatFont"),
        AUTO_READ_ALOUD("harp.autoReadAloud"),
    }

    /**
     * The LinkedHashMap keeps registration order, so callbacks run in the order they were
     * observed.
     */
    private val observers = LinkedHashMap<Any, (Key) -> Unit>()

    fun observe(observer: (Key) -> Unit): ObservationToken {
        // A fresh identity object serves as the map key, so the same lambda can be registered
        // twice and each token removes only its own entry.
        val token = Any()
        observers[token] = observer
        return ObservationToken { observers.remove(token) }
    }

    private fun notifyChange(key: Key) {
        // Iterating over a copy lets a callback cancel its own token, or register another, without
        // a ConcurrentModificationException.
        observers.values.toList().forEach { it(key) }
    }

    private companion object {
        const val KEY_ACTIVE_PROVIDER = "harp.activeProvider"
        const val KEY_CUSTOM_PROVIDERS = "harp.customProviders"
        const val KEY_MODEL = "harp.modelV2"
        const val KEY_THINKING_EFFORT = "harp.thinkingEffortV2"
        const val KEY_CONTEXT_LENGTH = "harp.contextLengthV2"
        const val KEY_SAFETY_CHECK = "harp.safetyCheck"
        const val KEY_WEB_SEARCH = "harp.webSearch"
        const val KEY_VOICE = "harp.voice"
        const val KEY_APPEARANCE = "harp.appearance"
        const val KEY_HAPTICS = "harp.haptics"
        const val KEY_WHATS_NEW_SEEN = "harp.whatsNewSeen"

        val DEFAULT_THINKING_EFFORT = ThinkingEffort.HIGH
        val CUSTOM_PROVIDERS_SERIALIZER = ListSerializer(CustomProviderProfile.serializer())
    }

    enum class Appearance(val rawValue: String) {
        SYSTEM("system"), LIGHT("light"), DARK("dark");

        companion object {
            fun fromRaw(raw: String?): Appearance =
                entries.firstOrNull { it.rawValue == raw } ?: SYSTEM
        }
    }

    /**
     * A missing or blank stored id falls back to deepseek.
     */
    var activeProvider: ProviderID
        get() = store.string(KEY_ACTIVE_PROVIDER)?.ifBlank { null }
            ?.let { ProviderID(it) } ?: ProviderID.deepseek
        set(value) = store.putString(KEY_ACTIVE_PROVIDER, value.rawValue)

    // The decoded profile list is cached against the raw JSON blob it came from.
    // Invalidating on the stored string (not on set) keeps the cache correct
    // even across out-of-band writes.
    @Volatile private var cachedCustomProviders: Pair<String, List<CustomProviderProfile>>? = null

    var customProviders: List<CustomProviderProfile>
        get() {
            val raw = store.string(KEY_CUSTOM_PROVIDERS)
            if (raw == null) { cachedCustomProviders = null; return emptyList() }
            // The cache is reused only when the stored blob is byte-for-byte the one it was
            // decoded from.
            cachedCustomProviders?.let { (key, value) -> if (key == raw) return value }
            val value = try {
                domainJson.decodeFromString(CUSTOM_PROVIDERS_SERIALIZER, raw)
            } catch (e: IllegalArgumentException) {
                emptyList()
            }
            // Failed decodes are cached too, so a corrupt blob is not re-parsed on every read.
            cachedCustomProviders = raw to value
            return value
        }
        set(value) {
            val raw = domainJson.encodeToString(CUSTOM_PROVIDERS_SERIALIZER, value)
            // The cache is filled before the write so that the next get, seeing the same raw
            // string, returns this list without decoding.
            cachedCustomProviders = raw to value
            store.putString(KEY_CUSTOM_PROVIDERS, raw)
        }

    var model: String
        get() = store.string(KEY_MODEL) ?: "deepseek-flash"
        set(value) = store.putString(KEY_MODEL, value)

    /**
     * Stored as the lowercase enum name: HIGH is saved as "high", and any unmatched string reads
     * back as HIGH.
     */
    var thinkingEffort: ThinkingEffort
        get() = ThinkingEffort.entries.firstOrNull { it.name.lowercase() == store.string(KEY_THINKING_EFFORT) }
            ?: DEFAULT_THINKING_EFFORT
        set(value) = store.putString(KEY_THINKING_EFFORT, value.name.lowercase())

    /** Convenience switch mapped onto [thinkingEffort]. */
    var thinking: Boolean
        get() = thinkingEffort.isEnabled
        set(value) { thinkingEffort = if (value) DEFAULT_THINKING_EFFORT else ThinkingEffort.OFF }

    var contextLength: ContextLength
        get() = ContextLength.entries.firstOrNull { it.name.lowercase() == store.string(KEY_CONTEXT_LENGTH) }
            ?: ContextLength.FULL
        set(value) = store.putString(KEY_CONTEXT_LENGTH, value.name.lowercase())

    var safetyCheck: SafetyCheckLevel
        get() {
            val raw = store.string(KEY_SAFETY_CHECK)
            return SafetyCheckLevel.entries
                .firstOrNull { it.name.lowercase() == raw } ?: SafetyCheckLevel.LOW
        }
        set(value) = store.putString(KEY_SAFETY_CHECK, value.name.lowercase())

    var webSearch: Boolean
        get() = store.bool(KEY_WEB_SEARCH) ?: true
        set(value) = store.putBool(KEY_WEB_SEARCH, value)

    var useIndependentSendButton: Boolean
        get() = store.bool(Key.USE_INDEPENDENT_SEND_BUTTON.rawValue) ?: true
        set(value) {
            // Unlike chatFont and autoReadAloud, this setter writes and notifies even when the
            // value is unchanged.
            store.putBool(Key.USE_INDEPENDENT_SEND_BUTTON.rawValue, value)
            notifyChange(Key.USE_INDEPENDENT_SEND_BUTTON)
        }

    var chatFont: app.harp.enginecore.ChatFontSizeMachine.State
        get() = app.harp.enginecore.ChatFontSizeMachine.fromPreferenceValue(store.string(Key.CHAT_FONT.rawValue))
            ?: app.harp.enginecore.ChatFontSizeMachine.initialState
        set(value) {
            // Setting the current font is a no-op, so observers fire only on a real change.
            if (chatFont != value) {
                store.putString(Key.CHAT_FONT.rawValue, value.preferenceValue)
                notifyChange(Key.CHAT_FONT)
            }
        }

    var voice: TTSVoice
        get() = TTSVoice.entries.firstOrNull { it.wireName == store.string(KEY_VOICE) }
            ?: TTSVoice.STELLA
        set(value) = store.putString(KEY_VOICE, value.wireName)

    var autoReadAloud: Boolean
        get() = store.bool(Key.AUTO_READ_ALOUD.rawValue) ?: false
        set(value) {
            // Compares against the effective value, so setting false when nothing is stored writes
            // nothing and notifies no one.
            if (autoReadAloud != value) {
                store.putBool(Key.AUTO_READ_ALOUD.rawValue, value)
                notifyChange(Key.AUTO_READ_ALOUD)
            }
        }

    var appearance: Appearance
        get() = Appearance.fromRaw(store.string(KEY_APPEARANCE))
        set(value) = store.putString(KEY_APPEARANCE, value.rawValue)

    var haptics: Boolean
        get() = store.bool(KEY_HAPTICS) ?: true
        set(value) = store.putBool(KEY_HAPTICS, value)

    /**
     * Assigning null throws IllegalArgumentException from requireNotNull rather than clearing the
     * key.
     */
    var whatsNewSeen: String?
        get() = store.string(KEY_WHATS_NEW_SEEN)
        set(value) = store.putString(KEY_WHATS_NEW_SEEN, requireNotNull(value))
}
