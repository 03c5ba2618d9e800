/*
 * Carries update-check data; release, announcement and check interval may be absent.
 */
package app.harp.enginecore

data class UpdateManifest(
    val schemaVersion: Int,
    val release: ReleaseSpec?,
    val announcement: Announcement?,
    val noticeRevision: Long,
    val checkIntervalMinutes: Long? = null
)
