package app.harp.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a conversation came from.
 */
@Serializable
public sealed interface ConversationOrigin {

    /** Conversation that was not imported. */
    @Serializable @SerialName("native") public data object Native : ConversationOrigin

    /** Imported from a share URL. */
    @Serializable @SerialName("sharedLink") public data class SharedLink(
        public val url: String,
    ) : ConversationOrigin

    /**
     * Imported from an archive file; [fileName] names that file.
     */
    @Serializable @SerialName("archive") public data class Archive(
        public val fileName: String,
    ) : ConversationOrigin
}
