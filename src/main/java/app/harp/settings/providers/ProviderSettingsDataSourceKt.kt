/*
 * Adds a masked display form of a provider key's credential. The JvmName fixes the Java-facing
 * class name of this top-level property.
 */
@file:JvmName("ProviderSettingsDataSourceKt")

package app.harp.settings.providers

import app.harp.providerkit.ProviderKey

/**
 * The credential with only its first and last three characters shown; credentials of six
 * characters or fewer are hidden completely.
 */
val ProviderKey.masked: String
    get() = if (credential.length > 6) {
        // The mask is always six bullets, so the credential's length is not revealed. For example,
        // a seven-character credential abcdefg shows abc, six bullets, then efg.
        credential.take(3) + "\u2022\u2022\u2022\u2022\u2022\u2022" + credential.takeLast(3)
    } else {
        "\u2022\u2022\u2022\u2022\u2022\u2022"
    }
