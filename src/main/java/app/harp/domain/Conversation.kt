package app.harp.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/** A chat session. */
@Serializable
data class Conversation(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Instant.now(),
    @Serializable(with = InstantIso8601Serializer::class)
    val updatedAt: Instant = Instant.now(),
    val pinned: Boolean = false,
    val origin: ConversationOrigin = ConversationOrigin.Native,
    val currentLeafID: String? = null,
    /**
     * Generation settings stored with the conversation.
     * Data missing this field defaults to [ChatDefaults]; see [ChatDefaultsSerializer].
     */
    @Serializable(with = ChatDefaultsSerializer::class)
    val defaults: ChatDefaults = ChatDefaults(),
    val projectID: String? = null,
)
