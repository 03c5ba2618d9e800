package app.harp.enginecore

/**
 * One release's updater fields before they're bound to a check response
 * revision. [toRelease] moves the fields, injects [noticeRevision] and the
 * mandatory bit and returns an [AppUpdateMachine.Release].
 */
public data class ReleaseSpec(
    val version: SemanticVersion,
    val versionCode: Long,
    val minSdk: Int,
    val url: String,
    val fileName: String,
    val size: Long,
    val sha256: String,
    val releaseNotes: LocalizedText,
    val publishedAt: String,
    val title: LocalizedText?,
    val heroImage: String?,
    val minSupportedVersionCode: Long?,
    val prompt: PromptPolicy,
) {
    /** Bind under the response's noticeRevision and the given [mandatory] flag. */
    public fun toRelease(noticeRevision: Long, mandatory: Boolean): AppUpdateMachine.Release =
        AppUpdateMachine.Release(
            version = version.toString(),
            versionCode = versionCode,
            url = url,
            fileName = fileName,
            size = size,
            sha256 = sha256,
            releaseNotes = releaseNotes,
            publishedAt = publishedAt,
            title = title,
            heroImage = heroImage,
            noticeRevision = noticeRevision,
            mandatory = mandatory,
        )
}
