/*
 * Holds an account balance as the string field balanceMicro, serializable with
 * kotlinx.serialization and not parsed as a number here.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

@Serializable
data class HarpBalance(
    val balanceMicro: String,
)
