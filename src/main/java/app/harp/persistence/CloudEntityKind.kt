/*
 * Names the three synced entity kinds and their stored kind strings.
 */
package app.harp.persistence

enum class CloudEntityKind(val wireName: String) {
    PROJECT("project"),
    CONVERSATION("conversation"),
    MESSAGE("message")
}
