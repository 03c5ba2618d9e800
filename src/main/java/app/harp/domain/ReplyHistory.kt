package app.harp.domain

import kotlinx.serialization.Serializable

/** 一条回复的全部重做版本，以及选中版本的 id。 */
@Serializable
data class ReplyHistory(
    val versions: List<ReplyRevision>,
    val selectedID: String,
)
