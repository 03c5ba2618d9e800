package app.harp.enginecore

import app.harp.enginecore.AppUpdateMachine.CheckResult

/**
 * Decides what a check reports to the user, given the installed build and a parsed manifest.
 */
object AppUpdatePolicy {
    fun evaluate(
        currentVersion: String,
        currentVersionCode: Long,
        skippedVersionCode: Long?,
        promptRecord: PromptRecord?,
        manual: Boolean,
        promptVisible: Boolean,
        manifest: UpdateManifest,
        deviceSdk: Int,
    ): CheckResult {
        // Without a release there is nothing to offer.
        val release = manifest.release ?: return CheckResult.UpToDate

        // Null when the installed label is not a readable semantic version.
        val current = SemanticVersion.parse(currentVersion)
        // A newer build whose minSupportedVersionCode is above the installed
        // build is a forced update: version labels, skips and the prompt
        // policy do not apply.
        if (release.versionCode > currentVersionCode) {
            val minSupported = release.minSupportedVersionCode
            // A forced update bypasses the label comparison, the skipped build and the prompt
            // policy below.
            if (minSupported != null && currentVersionCode < minSupported) {
                // The device cannot take the forced update; report it instead
                // of hiding it.
                if (release.minSdk > deviceSdk) return CheckResult.Incompatible(release.minSdk)
                return CheckResult.Available(release.toRelease(manifest.noticeRevision, mandatory = true))
            }
        }

        if (current == null) {
            // An unreadable installed version falls back on the build number.
            if (release.versionCode <= currentVersionCode) return CheckResult.UpToDate
        } else {
            // A lower release label counts as up to date even when its build number is higher,
            // unless the forced path above applied.
            if (release.version < current) return CheckResult.UpToDate
            // On an equal label, only a newer build number counts as an update.
            if (release.version == current && release.versionCode <= currentVersionCode) return CheckResult.UpToDate
        }

        if (!manual) {
            // Skip and prompt rules only filter automatic checks. A manual check always shows a
            // newer release.
            if (skippedVersionCode == release.versionCode) return CheckResult.UpToDate
            when (release.prompt) {
                PromptPolicy.NONE -> return CheckResult.UpToDate
                PromptPolicy.ONCE ->
                    if (!promptVisible && promptRecord == PromptRecord(release.versionCode, manifest.noticeRevision)) {
                        return CheckResult.UpToDate
                    }
                PromptPolicy.ALWAYS -> Unit
            }
        }

        // Checked after the filters, so a release that is skipped or suppressed is never reported
        // as incompatible.
        if (release.minSdk > deviceSdk) return CheckResult.Incompatible(release.minSdk)
        return CheckResult.Available(release.toRelease(manifest.noticeRevision, mandatory = false))
    }
}
