/*
 * Maps a ProviderID to a ProviderKind, or null for other ids, and picks a list's first enabled
 * ProviderKey.
 */
package app.harp.providerkit

import app.harp.domain.ProviderID

val ProviderID.kind: ProviderKind?
    get() = when {
        // Deepseek is tested before isCustom, so it yields DEEPSEEK even where isCustom might also
        // hold.
        this == ProviderID.deepseek -> ProviderKind.DEEPSEEK
        isCustom -> ProviderKind.CUSTOM
        this == ProviderID.concerto -> ProviderKind.CONCERTO
        else -> null
    }

fun List<ProviderKey>.enabledKey(): ProviderKey? = firstOrNull { it.enabled }
