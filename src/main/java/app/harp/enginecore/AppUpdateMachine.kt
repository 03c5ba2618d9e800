/*
 * Models the app-update lifecycle as a pure transition function: check, offer, download, verify
 * and install, plus failure, postponing and skipping. Manifest fetches, downloads, hash checks,
 * installer launches, file deletion and persistence are requested as effects, and their outcomes
 * come back as events such as CheckSucceeded or DownloadFinished. Checking remembers the state it
 * interrupted in resumable. A failed check restores that state, and a successful one can carry an
 * already downloaded file forward. Events that do not fit the current state produce Invalid with
 * one shared reason, and during checks only manual triggers surface notices.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * App 更新领域状态机。
 *
 * manifest、APK 文件与安装器是 effect 的外部结果；本机只表达更新生命周期。
 * 持久数据（例如跳过版本或已提醒记录）通过 effect 写出，不属于瞬时状态。
 */
object AppUpdateMachine : StateMachine<AppUpdateMachine.State, AppUpdateMachine.Event, AppUpdateMachine.Effect> {
    /**
     * For checks, MANUAL produces Checking, UpToDate, Busy and failure notices, while AUTOMATIC
     * only moves state and fetches.
     */
    enum class Trigger { AUTOMATIC, MANUAL }
    enum class UpdateLanguage { ENGLISH, ZH_HANS }

    /**
     * versionCode and noticeRevision form the persisted prompt record; mandatory blocks cancelling
     * the download, postponing and skipping.
     */
    data class Release(
        val version: String,
        val versionCode: Long,
        val url: String,
        val fileName: String,
        val size: Long,
        val sha256: String,
        val releaseNotes: LocalizedText,
        val publishedAt: String,
        val title: LocalizedText? = null,
        val heroImage: String? = null,
        val noticeRevision: Long = 0L,
        val mandatory: Boolean = false,
    )

    /**
     * The stage decides what a Failed state allows next. DOWNLOAD and VERIFY let the download be
     * retried, INSTALL relaunches the installer when a file was kept, and CHECK allows neither.
     */
    enum class FailureStage { CHECK, DOWNLOAD, VERIFY, INSTALL }

    sealed interface Failure {
        data object Network : Failure
        data class Server(val status: Int) : Failure
        data object InvalidManifest : Failure
        data class Incompatible(val minSdk: Int) : Failure
        data object HashMismatch : Failure
        data object InstallerUnavailable : Failure
        data object InstallNotCompleted : Failure
        data object Disk : Failure
    }

    sealed interface Notice {
        data object Checking : Notice
        data object UpToDate : Notice
        data object Busy : Notice
        data class Failed(val failure: Failure) : Notice
    }

    sealed interface CheckResult {
        data class Available(val release: Release) : CheckResult
        data object UpToDate : CheckResult
        data class Incompatible(val minSdk: Int) : CheckResult
    }

    data class DownloadProgress(val transferred: Long, val total: Long) {
        /**
         * Zero when the total is unknown; otherwise truncated and clamped, e.g. 512 of 2048 gives
         * 25, and 3000 of 2048 gives 100.
         */
        val percent: Int get() = if (total <= 0L) 0 else ((transferred.toDouble() / total.toDouble()) * 100.0).toInt().coerceIn(0, 100)
    }

    sealed interface State {
        data object Idle : State
        /**
         * resumable is the state the check interrupted. A failed check returns to it, and it
         * decides whether a Checking notice is shown and whether a downloaded file survives.
         */
        data class Checking(val trigger: Trigger, val resumable: State) : State
        data object UpToDate : State
        data class Available(val release: Release) : State
        data class Downloading(val release: Release, val progress: DownloadProgress) : State
        data class Verifying(val release: Release, val filePath: String) : State
        data class ReadyToInstall(val release: Release, val filePath: String) : State
        data class Installing(val release: Release, val filePath: String) : State
        data class AwaitingInstallPermission(val release: Release, val filePath: String) : State
        /**
         * Here release is null just for the incompatible-manifest CHECK failure, and filePath is
         * set by INSTALL failures so the installer can be relaunched.
         */
        data class Failed(
            val stage: FailureStage,
            val failure: Failure,
            val release: Release?,
            val filePath: String? = null,
        ) : State
    }

    sealed interface Event {
        data class CheckRequested(val trigger: Trigger) : Event
        data class CheckSucceeded(val result: CheckResult, val checkedAtMillis: Long) : Event
        data class CheckFailed(val failure: Failure, val checkedAtMillis: Long) : Event
        data object DownloadRequested : Event
        data class DownloadProgressed(val transferred: Long, val total: Long) : Event
        /**
         * actualSha256 comes from the downloader; this machine only forwards it in VerifyDownload
         * and waits for the verification result.
         */
        data class DownloadFinished(val filePath: String, val actualSha256: String) : Event
        data class DownloadFailed(val failure: Failure) : Event
        data object DownloadCancelled : Event
        data object VerificationSucceeded : Event
        data class VerificationFailed(val failure: Failure) : Event
        data object InstallRequested : Event
        data object InstallPermissionRequired : Event
        data class InstallPermissionResult(val granted: Boolean) : Event
        data object InstallPermissionSettingsRequested : Event
        data object InstallerReturned : Event
        data class InstallFailed(val failure: Failure) : Event
        data object PromptPresented : Event
        data object Postponed : Event
        data object VersionSkipped : Event
    }

    sealed interface Effect {
        data class FetchManifest(val trigger: Trigger) : Effect
        data class PersistFetchedAt(val epochMillis: Long) : Effect
        data class Notify(val notice: Notice) : Effect
        data class DownloadApk(val release: Release) : Effect
        data class CancelDownload(val release: Release) : Effect
        data class VerifyDownload(
            val filePath: String,
            val expectedSha256: String,
            val actualSha256: String,
        ) : Effect
        data class DeleteFile(val filePath: String) : Effect
        data class LaunchInstaller(val filePath: String) : Effect
        data object SwitchToInstallPermissionSettings : Effect
        data class PersistPromptRecord(val record: PromptRecord) : Effect
        data class PersistSkippedVersionCode(val versionCode: Long) : Effect
    }

    const val INVALID_REASON: String = "AppUpdate: unexpected event"

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> = when (event) {
        is Event.CheckRequested -> checkRequested(state, event.trigger)
        is Event.CheckSucceeded -> checkSucceeded(state, event)
        is Event.CheckFailed -> checkFailed(state, event)
        Event.DownloadRequested -> downloadRequested(state)
        is Event.DownloadProgressed -> downloadProgressed(state, event)
        is Event.DownloadFinished -> downloadFinished(state, event)
        is Event.DownloadFailed -> downloadFailed(state, event)
        Event.DownloadCancelled -> downloadCancelled(state)
        Event.VerificationSucceeded -> verificationSucceeded(state)
        is Event.VerificationFailed -> verificationFailed(state, event)
        Event.InstallRequested -> installRequested(state)
        Event.InstallPermissionRequired -> installPermissionRequired(state)
        is Event.InstallPermissionResult -> installPermissionResult(state, event.granted)
        Event.InstallPermissionSettingsRequested -> installPermissionSettingsRequested(state)
        Event.InstallerReturned -> installerReturned(state)
        is Event.InstallFailed -> installFailed(state, event)
        Event.PromptPresented -> promptPresented(state)
        Event.Postponed -> postponed(state)
        Event.VersionSkipped -> versionSkipped(state)
    }

    /**
     * A new check starts from Idle, UpToDate, Available or Failed, which becomes its resumable
     * state. A second request while checking can only upgrade an automatic check to a manual one.
     * While downloading, verifying or awaiting permission, a manual request gets a Busy notice.
     */
    private fun checkRequested(state: State, trigger: Trigger): Transition<State, Effect> = when (state) {
        State.Idle,
        State.UpToDate,
        -> startCheck(state, trigger)

        is State.Available,
        is State.Failed,
        -> startCheck(state, trigger)

        is State.Checking -> {
            // A repeated trigger, or an automatic request during a manual check, keeps the check
            // unchanged and emits nothing.
            if (state.trigger == trigger) {
                Transition.Move(state)
            } else if (state.trigger == Trigger.AUTOMATIC) {
                // The automatic check becomes manual and emits the Checking notice it skipped at
                // start, unless a prompt is already visible; no second FetchManifest is issued.
                Transition.Move(state.copy(trigger = Trigger.MANUAL), checkEffects(state.resumable))
            } else {
                Transition.Move(state)
            }
        }

        is State.Downloading,
        is State.Verifying,
        is State.AwaitingInstallPermission,
        -> busyOrIgnore(state, trigger)

        is State.ReadyToInstall -> {
            // Automatic checks leave a verified download alone, but a manual one rechecks, and
            // checkSucceeded keeps the file if the same package comes back.
            if (trigger == Trigger.MANUAL) startCheck(state, trigger) else Transition.Move(state)
        }
        is State.Installing -> Transition.Move(state)
    }

    /**
     * The fetch effect always comes first; the Checking notice follows only for manual checks.
     */
    private fun startCheck(resumable: State, trigger: Trigger): Transition<State, Effect> {
        val effects = buildList<Effect> {
            add(Effect.FetchManifest(trigger))
            if (trigger == Trigger.MANUAL) {
                addAll(checkEffects(resumable))
            }
        }
        return Transition.Move(State.Checking(trigger = trigger, resumable = resumable), effects)
    }

    private fun checkEffects(resumable: State): List<Effect> {
        // No Checking notice while a prompt is on screen, e.g. when rechecking from Available;
        // rechecking from Idle or UpToDate does notify.
        if (resumable.showsUpdatePrompt()) {
            return emptyList()
        }
        return listOf(Effect.Notify(Notice.Checking))
    }

    private fun busyOrIgnore(state: State, trigger: Trigger): Transition<State, Effect> =
        if (trigger == Trigger.MANUAL) {
            // Manual requests learn that an update is already in progress; automatic ones are
            // absorbed silently.
            Transition.Move(state, listOf(Effect.Notify(Notice.Busy)))
        } else {
            Transition.Move(state)
        }

    /**
     * The fetch time is always persisted first, and manual checks then add an UpToDate or
     * incompatibility notice. An available release gets no notice and is surfaced through the next
     * state.
     */
    private fun checkSucceeded(state: State, event: Event.CheckSucceeded): Transition<State, Effect> {
        if (state !is State.Checking) return invalid()
        val effects = mutableListOf<Effect>(Effect.PersistFetchedAt(event.checkedAtMillis))
        // Any file downloaded before the check is found through these two states, so it can be
        // reused or deleted below.
        val previousReady = state.resumable as? State.ReadyToInstall
        val previousFailure = state.resumable as? State.Failed
        val checkNotice = when (event.result) {
            CheckResult.UpToDate -> Notice.UpToDate
            is CheckResult.Incompatible -> Notice.Failed(Failure.Incompatible(event.result.minSdk))
            is CheckResult.Available -> null
        }
        if (state.trigger == Trigger.MANUAL && checkNotice != null) effects.add(Effect.Notify(checkNotice))
        val next = when (val result = event.result) {
            CheckResult.UpToDate -> State.UpToDate
            is CheckResult.Available -> when {
                // With no verified download, a DOWNLOAD, VERIFY or matching INSTALL failure is
                // kept with the new release; otherwise the update is offered afresh as Available.
                previousReady == null -> previousFailure.refreshedFailure(result.release)
                    ?: State.Available(result.release)
                // The same version, version code and hash keep the verified file. For example, 1.2
                // republished with a new hash falls to Available, and the old file is deleted
                // below.
                previousReady.release.isSamePackageAs(result.release) ->
                    State.ReadyToInstall(result.release, previousReady.filePath)
                else -> State.Available(result.release)
            }
            is CheckResult.Incompatible -> State.Failed(
                stage = FailureStage.CHECK,
                failure = Failure.Incompatible(result.minSdk),
                release = null,
            )
        }
        // Any earlier file that the next state does not reference is deleted; for example,
        // ReadyToInstall followed by UpToDate deletes the APK.
        previousReady?.filePath
            ?.takeUnless { next.keepsFile(it) }
            ?.let { effects.add(Effect.DeleteFile(it)) }
        previousFailure?.filePath
            ?.takeUnless { next.keepsFile(it) }
            ?.let { effects.add(Effect.DeleteFile(it)) }
        return Transition.Move(next, effects)
    }

    /**
     * Returns the failure to keep in place of Available, or null when the update should be offered
     * afresh; a null receiver gives null.
     */
    private fun State.Failed?.refreshedFailure(release: Release): State? {
        if (this == null) return null
        return when (stage) {
            // A CHECK failure carries nothing worth keeping, so a successful recheck replaces it.
            FailureStage.CHECK -> null
            FailureStage.DOWNLOAD,
            FailureStage.VERIFY,
            -> copy(release = release)
            // 已下载的 APK 只有在版本与哈希都一致时才沿用到新的 release。
            FailureStage.INSTALL -> if (filePath == null || this.release == null || !this.release.isSamePackageAs(release)) {
                null
            } else {
                copy(release = release)
            }
        }
    }

    /**
     * True only when the next state still points at the same path, which guards the deletions in
     * checkSucceeded.
     */
    private fun State.keepsFile(filePath: String): Boolean = when (this) {
        is State.ReadyToInstall -> this.filePath == filePath
        is State.Failed -> this.filePath == filePath
        else -> false
    }

    /**
     * The identity of a downloaded package; url, size, notes and flags may change without
     * discarding a verified file.
     */
    private fun Release.isSamePackageAs(other: Release): Boolean =
        version == other.version && versionCode == other.versionCode && sha256 == other.sha256

    /**
     * A failed check restores the interrupted state unchanged, so an offered update or verified
     * file survives a network error; only manual checks notify.
     */
    private fun checkFailed(state: State, event: Event.CheckFailed): Transition<State, Effect> {
        if (state !is State.Checking) return invalid()
        val effects = buildList {
            if (state.trigger == Trigger.MANUAL) add(Effect.Notify(Notice.Failed(event.failure)))
        }
        return Transition.Move(state.resumable, effects)
    }

    /**
     * Starts or retries a download from Available or from a DOWNLOAD or VERIFY failure that has a
     * release. Requests while already downloading or verifying are absorbed, and anything else is
     * invalid.
     */
    private fun downloadRequested(state: State): Transition<State, Effect> {
        val release = when (state) {
            is State.Available -> state.release
            is State.Failed -> when (state.stage) {
                FailureStage.CHECK,
                FailureStage.INSTALL,
                -> null
                FailureStage.DOWNLOAD,
                FailureStage.VERIFY,
                -> state.release
            }
            is State.Downloading,
            is State.Verifying,
            -> return Transition.Move(state)
            else -> null
        } ?: return invalid()
        // Progress starts at zero, with the manifest size as the expected total.
        return Transition.Move(
            State.Downloading(release, DownloadProgress(transferred = 0L, total = release.size)),
            listOf(Effect.DownloadApk(release)),
        )
    }

    /**
     * The total prefers the event's value, then the earlier total, then zero; e.g. event (5000, 0)
     * with an earlier total of 4096 gives 4096 of 4096.
     */
    private fun downloadProgressed(state: State, event: Event.DownloadProgressed): Transition<State, Effect> {
        if (state !is State.Downloading) return invalid()
        val total = when {
            event.total > 0L -> event.total
            state.progress.total > 0L -> state.progress.total
            else -> 0L
        }
        // With no known total, transferred is held at zero so percent stays 0; otherwise negatives
        // clamp to 0 and overshoot clamps to the total.
        val transferred = if (total > 0L) event.transferred.coerceIn(0L, total) else 0L
        return Transition.Move(state.copy(progress = DownloadProgress(transferred = transferred, total = total)))
    }

    /**
     * The file goes to verification with the expected and actual hashes, and the state waits in
     * Verifying for the result event.
     */
    private fun downloadFinished(state: State, event: Event.DownloadFinished): Transition<State, Effect> {
        if (state !is State.Downloading) return invalid()
        return Transition.Move(
            State.Verifying(state.release, event.filePath),
            listOf(
                Effect.VerifyDownload(
                    filePath = event.filePath,
                    expectedSha256 = state.release.sha256,
                    actualSha256 = event.actualSha256,
                ),
            ),
        )
    }

    /**
     * Download failures notify whatever the trigger, and the Failed state keeps the release so
     * DownloadRequested can retry.
     */
    private fun downloadFailed(state: State, event: Event.DownloadFailed): Transition<State, Effect> {
        if (state !is State.Downloading) return invalid()
        return Transition.Move(
            State.Failed(FailureStage.DOWNLOAD, event.failure, state.release),
            listOf(Effect.Notify(Notice.Failed(event.failure))),
        )
    }

    private fun downloadCancelled(state: State): Transition<State, Effect> {
        if (state !is State.Downloading) return invalid()
        // A mandatory download cannot be cancelled; otherwise the machine returns to Idle and asks
        // the downloader to stop.
        if (state.release.mandatory) return invalid()
        return Transition.Move(State.Idle, listOf(Effect.CancelDownload(state.release)))
    }

    private fun verificationSucceeded(state: State): Transition<State, Effect> {
        if (state !is State.Verifying) return invalid()
        return Transition.Move(State.ReadyToInstall(state.release, state.filePath))
    }

    /**
     * The unverified file is deleted and no path is kept, so this VERIFY failure can only lead to
     * a new download.
     */
    private fun verificationFailed(state: State, event: Event.VerificationFailed): Transition<State, Effect> {
        if (state !is State.Verifying) return invalid()
        return Transition.Move(
            State.Failed(FailureStage.VERIFY, event.failure, state.release),
            listOf(
                Effect.DeleteFile(state.filePath),
                Effect.Notify(Notice.Failed(event.failure)),
            ),
        )
    }

    /**
     * Launches the installer from a verified file, or relaunches it from an INSTALL failure that
     * kept both file and release. Repeated requests while installing or awaiting permission are
     * absorbed.
     */
    private fun installRequested(state: State): Transition<State, Effect> = when (state) {
        is State.ReadyToInstall -> Transition.Move(
            State.Installing(state.release, state.filePath),
            listOf(Effect.LaunchInstaller(state.filePath)),
        )
        is State.Failed -> {
            val filePath = state.filePath
            if (state.stage != FailureStage.INSTALL || filePath == null) return invalid()
            val release = state.release ?: return invalid()
            Transition.Move(
                State.Installing(release, filePath),
                listOf(Effect.LaunchInstaller(filePath)),
            )
        }
        is State.Installing,
        is State.AwaitingInstallPermission,
        -> Transition.Move(state)
        else -> invalid()
    }

    /**
     * The switch to settings is requested at once, and the state keeps the file so the installer
     * can be relaunched once permission is granted.
     */
    private fun installPermissionRequired(state: State): Transition<State, Effect> {
        if (state !is State.Installing) return invalid()
        return Transition.Move(
            State.AwaitingInstallPermission(state.release, state.filePath),
            listOf(Effect.SwitchToInstallPermissionSettings),
        )
    }

    private fun installPermissionResult(state: State, granted: Boolean): Transition<State, Effect> {
        if (state !is State.AwaitingInstallPermission) return invalid()
        // A grant relaunches the installer; a denial keeps waiting, leaving settings, postpone or
        // skip as the ways out.
        return if (granted) {
            Transition.Move(
                State.Installing(state.release, state.filePath),
                listOf(Effect.LaunchInstaller(state.filePath)),
            )
        } else {
            Transition.Move(state)
        }
    }

    private fun installPermissionSettingsRequested(state: State): Transition<State, Effect> {
        if (state !is State.AwaitingInstallPermission) return invalid()
        return Transition.Move(state, listOf(Effect.SwitchToInstallPermissionSettings))
    }

    /**
     * Returning from the installer while still Installing counts as not completed and keeps the
     * file for another attempt, without the notice installFailed emits.
     */
    private fun installerReturned(state: State): Transition<State, Effect> {
        if (state !is State.Installing) return invalid()
        return Transition.Move(
            State.Failed(FailureStage.INSTALL, Failure.InstallNotCompleted, state.release, state.filePath),
        )
    }

    private fun installFailed(state: State, event: Event.InstallFailed): Transition<State, Effect> {
        if (state !is State.Installing) return invalid()
        return Transition.Move(
            State.Failed(FailureStage.INSTALL, event.failure, state.release, state.filePath),
            listOf(Effect.Notify(Notice.Failed(event.failure))),
        )
    }

    /**
     * Records that this version and notice revision were shown, without changing state; valid only
     * while Available.
     */
    private fun promptPresented(state: State): Transition<State, Effect> {
        if (state !is State.Available) return invalid()
        return Transition.Move(
            state,
            listOf(
                Effect.PersistPromptRecord(
                    PromptRecord(state.release.versionCode, state.release.noticeRevision),
                ),
            ),
        )
    }

    /**
     * Postponing returns to Idle and deletes any kept APK. Mandatory releases cannot be postponed,
     * and states such as Checking, Downloading or Installing reject it.
     */
    private fun postponed(state: State): Transition<State, Effect> = when (state) {
        is State.Available -> {
            if (state.release.mandatory) return invalid()
            Transition.Move(State.Idle)
        }
        is State.ReadyToInstall -> {
            if (state.release.mandatory) return invalid()
            Transition.Move(State.Idle, listOf(Effect.DeleteFile(state.filePath)))
        }
        is State.AwaitingInstallPermission -> {
            if (state.release.mandatory) return invalid()
            Transition.Move(State.Idle, listOf(Effect.DeleteFile(state.filePath)))
        }
        is State.Failed -> {
            // A Failed without a release, i.e. the incompatible CHECK failure, can be postponed.
            if (state.release?.mandatory == true) return invalid()
            Transition.Move(State.Idle, listOfNotNull(state.filePath?.let { Effect.DeleteFile(it) }))
        }
        else -> invalid()
    }

    /**
     * Works like postponing but also persists the version code to skip. Unlike postponed, a Failed
     * without a release is invalid here.
     */
    private fun versionSkipped(state: State): Transition<State, Effect> {
        val release = when (state) {
            is State.Available -> state.release
            is State.ReadyToInstall -> state.release
            is State.AwaitingInstallPermission -> state.release
            is State.Failed -> state.release
            else -> null
        } ?: return invalid()
        if (release.mandatory) return invalid()
        // The skip record is listed before any file deletion among the effects.
        val effects = buildList {
            add(Effect.PersistSkippedVersionCode(release.versionCode))
            when (state) {
                is State.ReadyToInstall -> add(Effect.DeleteFile(state.filePath))
                is State.AwaitingInstallPermission -> add(Effect.DeleteFile(state.filePath))
                is State.Failed -> state.filePath?.let { add(Effect.DeleteFile(it)) }
                else -> Unit
            }
        }
        return Transition.Move(State.Idle, effects)
    }

    private fun invalid(): Transition<State, Effect> = Transition.Invalid(INVALID_REASON)
}

/**
 * Whether the update prompt is shown. A failure during the check does not show it; later failures do.
 */
fun AppUpdateMachine.State.showsUpdatePrompt(): Boolean = when (this) {
    is AppUpdateMachine.State.Available,
    is AppUpdateMachine.State.Downloading,
    is AppUpdateMachine.State.Verifying,
    is AppUpdateMachine.State.ReadyToInstall,
    is AppUpdateMachine.State.AwaitingInstallPermission,
    is AppUpdateMachine.State.Installing,
    -> true

    is AppUpdateMachine.State.Failed -> stage != AppUpdateMachine.FailureStage.CHECK
    is AppUpdateMachine.State.Checking -> resumable.showsUpdatePrompt()

    // No prompt shows in these states, so checks started from them emit the Checking notice when
    // manual.
    AppUpdateMachine.State.Idle,
    AppUpdateMachine.State.UpToDate,
    -> false
}
