/*
 * Adapts SharedPreferences to the engine's key-value interface, so a key with nothing stored reads
 * as null, and each write goes through apply() in its own edit.
 */
package app.harp.platform

import android.content.SharedPreferences

import app.harp.engine.KeyValueStore

/** [KeyValueStore] over [SharedPreferences]; a key with nothing stored reads as null. */
class SharedPreferencesKeyValueStore(private val preferences: SharedPreferences) : KeyValueStore {
    override fun string(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * contains is checked first because getBoolean alone cannot tell a stored false from a missing
     * key, and a missing key must read as null.
     */
    override fun bool(key: String): Boolean? =
        if (preferences.contains(key)) preferences.getBoolean(key, false) else null

    override fun putBool(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
