/*
 * Holds two sequence values as strings plus applied counts, serializable through
 * kotlinx.serialization.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpSyncPush(
    val latestSeq: String,
    val cursorSeq: String,
    val appliedCounts: HarpSyncCounts,
)
