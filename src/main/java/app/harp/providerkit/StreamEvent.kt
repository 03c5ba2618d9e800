package app.harp.providerkit

import app.harp.domain.Citation

/**
 * Events a provider streams to the UI — rich and independent of transport/provider.
 * Server-side tool activity surfaces to the UI via [Tool].
 */
sealed interface StreamEvent {
    /** Turn metadata, fired once before blocks begin. */
    data class Started(val messageID: String, val model: String) : StreamEvent

    /**
     * Thinking and text blocks each open with a Started event and close with an Ended event, with
     * deltas in between.
     */
    data object ThinkingStarted : StreamEvent
    data class ThinkingDelta(val text: String) : StreamEvent
    data object ThinkingEnded : StreamEvent
    data object TextStarted : StreamEvent
    data class TextDelta(val text: String) : StreamEvent
    data object TextEnded : StreamEvent

    /** A citation landed on the most recent text block. */
    data class CitationEvent(val citation: Citation) : StreamEvent

    /** The turn finished streaming. */
    data class Stopped(val reason: StopReason) : StreamEvent

    /** Activity from a provider's server-side tools. */
    data class Tool(val activity: ServerToolActivity) : StreamEvent

    /** A conversation title arrived from the provider. */
    data class Title(val text: String) : StreamEvent

    /**
     * Tool artifacts produced during the turn, as raw bytes. Equality compares the
     * array contents.
     */
    data class Artifacts(val bytes: ByteArray) : StreamEvent {
        /**
         * Data-class equality on a ByteArray compares identity, so two events with equal bytes
         * would otherwise differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return other is Artifacts && bytes.contentEquals(other.bytes)
        }

        /**
         * Kept consistent with equals: equal contents yield equal hashes.
         */
        override fun hashCode(): Int = bytes.contentHashCode()
    }
}
