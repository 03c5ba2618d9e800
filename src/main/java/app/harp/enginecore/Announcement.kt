/*
 * Holds one announcement: its id, localized title and body, and the prompt policy.
 */
package app.harp.enginecore

data class Announcement(
    val id: String,
    val title: LocalizedText,
    val body: LocalizedText,
    val prompt: PromptPolicy,
)
