/*
 * Carries integer totals of projects, conversations and messages as one serializable value.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpSyncCounts(
    val projects: Int,
    val conversations: Int,
    val messages: Int
)
