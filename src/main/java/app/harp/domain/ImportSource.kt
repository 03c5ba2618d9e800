/*
 * Names two import sources, serialised as "sharedLink" and "archive".
 */
package app.harp.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ImportSource {
    @SerialName("sharedLink")
    SHARED_LINK,

    @SerialName("archive")
    ARCHIVE,
}
