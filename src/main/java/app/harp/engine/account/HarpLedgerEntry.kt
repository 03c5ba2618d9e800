package app.harp.engine.account

import kotlinx.serialization.Serializable

// One row of the HARP ledger. Amounts are micro-unit values kept as strings.
@Serializable
data class HarpLedgerEntry(
    val id: String,
    val kind: String,
    val refId: String,
    val deltaMicro: String,
    val balanceAfterMicro: String,
    val createdAt: String,
    val model: String?,
    val inputTokens: Long?,
    val outputTokens: Long?,
)
