/*
 * Serializable error record holding a code string and a message string.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpApiError(val code: String, val message: String)
