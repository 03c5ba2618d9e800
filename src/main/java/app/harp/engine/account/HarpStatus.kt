/*
 * Serializable holder for a single status string, decoded with kotlinx.serialization.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpStatus(val status: String)
