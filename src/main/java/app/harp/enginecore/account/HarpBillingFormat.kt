package app.harp.enginecore.account

import java.math.BigInteger

object HarpBillingFormat {
    // Input is in micro-units (1,000,000 per yuan); trailing zeros of the fraction are dropped, keeping at least two digits.
    fun formatMicroCny(microString: String): String {
        // Non-numeric or empty input throws NumberFormatException.
        val micro = BigInteger(microString)
        val negative = micro.signum() < 0
        // Splitting the absolute value keeps the sign out of the remainder, so -2345600 gives
        // "-¥2.3456" and 1500000 gives "¥1.50".
        val value = micro.abs().divideAndRemainder(BigInteger.valueOf(1_000_000L))
        val whole = value[0].toString()
        val fraction = value[1].toString().padStart(6, '0').trimEnd('0').padEnd(2, '0')
        return "${if (negative) "-" else ""}¥$whole.$fraction"
    }
}
