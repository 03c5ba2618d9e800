package app.harp.engine.account

import kotlinx.serialization.Serializable

/** One page of the balance ledger. */
@Serializable
public data class HarpLedger(
    val balanceMicro: String,
    val entries: List<HarpLedgerEntry>,
    /** Cursor for the next page, or null if there is none. */
    val nextCursor: String?,
)
