/*
 * Holds one purchase record as eight strings that kotlinx.serialization can encode and decode.
 */
package app.harp.engine.account

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any of the eight keys is missing.
 */
@Serializable
data class HarpPurchase(
    val status: String,
    val store: String,
    val transactionId: String,
    val productId: String,
    val creditMicro: String,
    val balanceMicro: String,
    val environment: String,
    val consumption: String,
)
