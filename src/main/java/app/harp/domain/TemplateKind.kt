/*
 * Serializable template category, encoded as lowercase error, refusal or notice.
 */
package app.harp.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TemplateKind {
    @SerialName("error") ERROR,
    @SerialName("refusal") REFUSAL,
    @SerialName("notice") NOTICE,
}
