package app.harp.enginecore

import app.harp.enginecore.AppUpdateMachine.Event
import app.harp.enginecore.AppUpdateMachine.FailureStage
import app.harp.enginecore.AppUpdateMachine.State
import app.harp.enginecore.AppUpdateMachine.Trigger

/**
 * Pure mapping from UI- and OS-observed conditions to the [AppUpdateMachine]'s
 * events: the launch check, the card's re-entry CTA, installer auto-continue,
 * and the permission-return classifier.
 */
object AppUpdateRouting {
    /** Launch policy: background checks are scheduled, never unconditional. */
    fun launchCheck(nowMillis: Long, lastFetchedAtMillis: Long?, intervalMillis: Long): Event? =
        if (AppUpdateSchedule.shouldCheck(nowMillis, lastFetchedAtMillis, intervalMillis)) {
            // Automatic, so the skip and prompt filters in AppUpdatePolicy apply.
            Event.CheckRequested(Trigger.AUTOMATIC)
        } else {
            // Null means no check is due yet.
            null
        }

    /**
     * The card's re-entry CTA: re-run whatever failed, or continue the state
     * that was in progress.
     */
    fun retry(state: State): Event? = when (state) {
        is State.Failed -> when (state.stage) {
            // Retried as MANUAL so that a skip or ONCE record cannot hide the result the user
            // asked for.
            FailureStage.CHECK -> Event.CheckRequested(Trigger.MANUAL)
            // A failed verification downloads the file again instead of re-checking the same file.
            FailureStage.DOWNLOAD, FailureStage.VERIFY -> Event.DownloadRequested
            FailureStage.INSTALL -> Event.InstallRequested
        }
        is State.Available -> Event.DownloadRequested
        is State.ReadyToInstall -> Event.InstallRequested
        else -> null
    }

    /** A file that is ready to install is installed without a second tap. */
    fun autoInstall(state: State): Event? = if (state is State.ReadyToInstall) Event.InstallRequested else null

    /**
     * On-resume classifier: re-check an in-flight permission request or an
     * install the system still owns; anything else is left alone.
     */
    fun resume(state: State, canInstallPackages: Boolean): Event? = when (state) {
        is State.AwaitingInstallPermission -> Event.InstallPermissionResult(canInstallPackages)
        is State.Installing -> Event.InstallerReturned
        else -> null
    }
}
