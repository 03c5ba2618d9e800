package app.harp.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Delivery state of a message; stored by its serial name ("streaming", ...). */
@Serializable
enum class MessageStatus {
    @SerialName("streaming") STREAMING,
    @SerialName("finished") FINISHED,
    @SerialName("stopped") STOPPED,
    @SerialName("failed") FAILED,
    @SerialName("refused") REFUSED,
}

/** The provider whose delivery artifacts a message node carries. */
typealias DeliveryProvider = ProviderID
