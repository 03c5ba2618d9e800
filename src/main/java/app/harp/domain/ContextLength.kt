package app.harp.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ContextLength(val tokens: Int) {
    @SerialName("compact") COMPACT(256_000),
    @SerialName("standard") STANDARD(512_000),
    /**
     * Int.MAX_VALUE works as no limit, so FULL ranks above any real token count.
     */
    @SerialName("full") FULL(Int.MAX_VALUE);

    companion object {
        private const val EXTENDED_TOKENS = 1_000_000

        /**
         * Highest tier supported by a model with the given context window, with COMPACT as the floor.
         * Returns FULL when the model window is at least EXTENDED_TOKENS or when the window is unknown.
         */
        fun highestSupported(maxContextTokens: Int?): ContextLength {
            if (maxContextTokens == null || maxContextTokens >= EXTENDED_TOKENS) return FULL
            return when {
                // For example, 600_000 gives STANDARD, 300_000 gives COMPACT, and 999_999 still
                // stops at STANDARD.
                maxContextTokens >= STANDARD.tokens -> STANDARD
                else -> COMPACT
            }
        }
    }
}
