/*
 * Serializable batch of changes plus two string sequence markers and a hasMore flag.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpSyncPull(
    val changes: List<HarpSyncChange>,
    val latestSeq: String,
    val nextAfterSeq: String,
    val hasMore: Boolean
)
