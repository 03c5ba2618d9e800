package app.harp.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/** A Harp project. */
@Serializable
data class Project(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val instructions: String = "",
    @Serializable(with = InstantIso8601Serializer::class) val createdAt: Instant = Instant.now(),
    @Serializable(with = InstantIso8601Serializer::class) val updatedAt: Instant = Instant.now(),
)
