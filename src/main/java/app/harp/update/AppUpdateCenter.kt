/*
 * Declares what the update screen works against: the current update and announcement states,
 * observer registration that returns an ObservationToken, and one command for each user or
 * lifecycle action.
 */
package app.harp.update

import app.harp.enginecore.AnnouncementMachine
import app.harp.enginecore.AppUpdateMachine
import app.harp.statekit.ObservationToken

/**
 * Only the contract is shown here, so how each command moves the two states and when observers
 * fire is up to the implementation.
 */
interface AppUpdateCenter {
    val state: AppUpdateMachine.State
    val announcement: AnnouncementMachine.State
    fun observe(observer: (AppUpdateMachine.State) -> Unit): ObservationToken
    fun observeAnnouncement(observer: (AnnouncementMachine.State) -> Unit): ObservationToken
    fun onResume()
    fun checkAutomatically()
    fun checkManually()
    fun presentAnnouncement()
    fun download()
    fun cancelDownload()
    fun install()
    fun postpone()
    fun skipVersion()
    fun retry()
    fun requestInstallPermissionSettings()
    fun promptPresented()
    fun dismissAnnouncement()
    fun checkIntervalMillis(): Long
}
