/*
 * Maps each update Failure to a localized message from app resources, filling in the HTTP status
 * or minimum SDK where the message needs one.
 */
package app.harp.update

import android.content.Context
import app.harp.android.R
import app.harp.enginecore.AppUpdateMachine

/**
 * The when has no else, so a newly added Failure kind fails compilation until it gets a message
 * here.
 */
fun updateFailureText(context: Context, failure: AppUpdateMachine.Failure): String = when (failure) {
    AppUpdateMachine.Failure.Network -> context.getString(R.string.update_error_network)
    AppUpdateMachine.Failure.InvalidManifest -> context.getString(R.string.update_error_invalid_manifest)
    is AppUpdateMachine.Failure.Server -> context.getString(R.string.update_error_server, failure.status)
    AppUpdateMachine.Failure.HashMismatch -> context.getString(R.string.update_error_hash)
    AppUpdateMachine.Failure.Disk -> context.getString(R.string.update_error_disk)
    AppUpdateMachine.Failure.InstallerUnavailable -> context.getString(R.string.update_error_install)
    AppUpdateMachine.Failure.InstallNotCompleted -> context.getString(R.string.update_error_not_installed)
    is AppUpdateMachine.Failure.Incompatible -> context.getString(R.string.update_error_incompatible, failure.minSdk)
}
