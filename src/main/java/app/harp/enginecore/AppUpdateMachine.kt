package app.harp.enginecore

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

    // Idle and UpToDate never show the prompt; Checking follows the state it resumes.
    AppUpdateMachine.State.Idle,
    AppUpdateMachine.State.UpToDate,
    -> false
}
