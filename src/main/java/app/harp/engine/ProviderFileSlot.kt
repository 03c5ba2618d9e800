package app.harp.engine

import app.harp.domain.ProviderID
import app.harp.domain.trimSwift
import java.security.MessageDigest

/**
 * The provider-file cache slot for a request.
 *
 * For DeepSeek with a non-empty key the slot is the provider id plus the first
 * 16 hex chars of SHA-256 of the trimmed key ("<providerId>:<fp16>"). Every
 * other provider, and DeepSeek without a key, slots by provider id alone.
 */
object ProviderFileSlot {
    fun key(providerId: ProviderID, apiKey: String): String {
        // Both the empty check and the hash use the trimmed key, so a key that trims to empty
        // slots by provider id alone.
        val trimmed = apiKey.trimSwift()
        return if (providerId == ProviderID.deepseek) {
            if (trimmed.isEmpty()) providerId.rawValue
            else "${providerId.rawValue}:${sha256Prefix16(trimmed)}"
        } else {
            providerId.rawValue
        }
    }

    /** First 16 hex chars of SHA-256 — a local, irreversible scope fingerprint. */
    private fun sha256Prefix16(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(16)
        for (i in 0 until 8) { // 8 bytes -> 16 hex chars
            // Bytes are signed, so the mask maps them to 0..255. For example, -1 becomes 255,
            // which is written as "ff".
            val b = bytes[i].toInt() and 0xFF
            sb.append(HEX[b ushr 4]).append(HEX[b and 0xF])
        }
        return sb.toString()
    }

    private const val HEX = "0123456789abcdef"
}
