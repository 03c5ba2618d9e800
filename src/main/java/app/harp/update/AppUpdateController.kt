/*
 * Builds the feed URL for an update channel and picks the update language from the device locale;
 * AppUpdateController runs the update and announcement machines against the feed.
 */
package app.harp.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.provider.Settings
import androidx.core.content.FileProvider
import app.harp.android.R
import app.harp.engine.AppEnvironment
import app.harp.enginecore.AnnouncementMachine
import app.harp.enginecore.AnnouncementPolicy
import app.harp.enginecore.AppUpdateMachine
import app.harp.enginecore.AppUpdatePolicy
import app.harp.enginecore.AppUpdateRouting
import app.harp.enginecore.AppUpdateSchedule
import app.harp.enginecore.showsUpdatePrompt
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import app.harp.toast.ToastPresenter
import app.harp.toast.ToastStyle
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call

/** The channel is the path segment of the feed URL. */
fun updateFeedUrl(hostname: String, channel: String): String {
    return "https://$hostname/feeds/$channel/android/arm64/latest-android.json"
}

/** Simplified Chinese for zh-Hans or zh-CN locales, English otherwise. */
fun updateLanguage(locale: Locale): AppUpdateMachine.UpdateLanguage =
    if (locale.language == "zh" && (locale.script == "Hans" || locale.country == "CN")) {
        AppUpdateMachine.UpdateLanguage.ZH_HANS
    } else {
        AppUpdateMachine.UpdateLanguage.ENGLISH
    }

fun updateLanguage(context: Context): AppUpdateMachine.UpdateLanguage {
    val locales: LocaleList = context.resources.configuration.locales
    // Only the first locale in the user's list counts; a zh-Hans entry further down is ignored.
    return updateLanguage(locales[0])
}

/**
 * Impure shell around AppUpdateMachine.
 *
 * It wires the update and announcement stores, keeps Android and IO effects out
 * of the update domain, and translates every external fact into a typed machine
 * event.
 */
class AppUpdateController(
    private val context: Context,
    private val environment: AppEnvironment,
    private val preferences: AppUpdatePreferences = AppUpdatePreferences(context),
    private val client: AppUpdateClient = AppUpdateClient(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val currentVersion: String = "1.0.19",
    private val currentVersionCode: Long = 10019L,
    private val deviceSdk: Int = Build.VERSION.SDK_INT,
    // The system property harp.update.host points the feed at another host (a run's stand-in).
    private val feedUrl: String = updateFeedUrl(
        System.getProperty("harp.update.host", "updates.example"),
        "stable"
    )
) : AppUpdateCenter {
    private val store = Store<AppUpdateMachine.State, AppUpdateMachine.Event, AppUpdateMachine.Effect>(
        initial = AppUpdateMachine.State.Idle,
        machine = AppUpdateMachine,
        runner = ::runEffect
    )
    private val announcementStore = Store<
        AnnouncementMachine.State,
        AnnouncementMachine.Event,
        AnnouncementMachine.Effect>(
        initial = AnnouncementMachine.State.Idle,
        machine = AnnouncementMachine,
        runner = ::runAnnouncementEffect
    )
    private val downloadJob = AtomicReference<Job?>(null)
    // Filled by the client once the HTTP call exists, so cancelDownload can abort the transfer
    // while it is in flight.
    internal val downloadCall = AtomicReference<Call?>(null)

    init {
        // Removes update files left in the cache directory.
        environment.scope.launch(environment.io) {
            // Runs once per controller on the IO dispatcher without waiting, so stale APKs from
            // earlier sessions do not build up in the cache.
            AppUpdateFiles.clear(context.cacheDir)
        }
    }

    override val state: AppUpdateMachine.State
        get() = store.state

    override val announcement: AnnouncementMachine.State
        get() = announcementStore.state

    override fun observe(observer: (AppUpdateMachine.State) -> Unit): ObservationToken =
        store.observe(observer)

    override fun observeAnnouncement(
        observer: (AnnouncementMachine.State) -> Unit
    ): ObservationToken = announcementStore.observe(observer)

    override fun checkAutomatically() {
        // Returns null when the interval since the last fetch has not passed, and then nothing is
        // sent.
        val event = AppUpdateRouting.launchCheck(
            nowMillis = clock(),
            lastFetchedAtMillis = preferences.lastFetchedAtMillis(),
            intervalMillis = checkIntervalMillis()
        ) ?: return
        store.send(event)
    }

    override fun checkIntervalMillis(): Long =
        AppUpdateSchedule.intervalMillis(preferences.checkIntervalMinutes())

    override fun checkManually() {
        store.send(
            AppUpdateMachine.Event.CheckRequested(AppUpdateMachine.Trigger.MANUAL)
        )
    }

    override fun download() {
        store.send(AppUpdateMachine.Event.DownloadRequested)
    }

    override fun cancelDownload() {
        store.send(AppUpdateMachine.Event.DownloadCancelled)
    }

    override fun install() {
        store.send(AppUpdateMachine.Event.InstallRequested)
    }

    override fun postpone() {
        store.send(AppUpdateMachine.Event.Postponed)
    }

    override fun skipVersion() {
        store.send(AppUpdateMachine.Event.VersionSkipped)
    }

    override fun requestInstallPermissionSettings() {
        store.send(AppUpdateMachine.Event.InstallPermissionSettingsRequested)
    }

    override fun retry() {
        // Null when the current state has nothing to retry. The call is then a no-op.
        AppUpdateRouting.retry(store.state)?.let(store::send)
    }

    override fun promptPresented() {
        store.send(AppUpdateMachine.Event.PromptPresented)
    }

    override fun presentAnnouncement() {
        announcementStore.send(AnnouncementMachine.Event.Presented)
    }

    override fun dismissAnnouncement() {
        announcementStore.send(AnnouncementMachine.Event.Dismissed)
    }

    override fun onResume() {
        // The user may come back from the unknown-sources settings with the permission granted, so
        // the current permission is passed in.
        AppUpdateRouting.resume(store.state, canInstallPackages())
            ?.let(store::send)
        // A resume gives the periodic check policy a chance to run.
        checkAutomatically()
    }

    private fun runEffect(
        effect: AppUpdateMachine.Effect,
        send: (AppUpdateMachine.Event) -> Unit
    ) {
        when (effect) {
            is AppUpdateMachine.Effect.FetchManifest -> fetchManifest(send)
            is AppUpdateMachine.Effect.DownloadApk -> downloadApk(effect.release, send)
            is AppUpdateMachine.Effect.CancelDownload -> {
                cancelDownload(effect.release)
            }
            is AppUpdateMachine.Effect.VerifyDownload -> verifyDownload(effect, send)
            is AppUpdateMachine.Effect.DeleteFile -> File(effect.filePath).delete()
            is AppUpdateMachine.Effect.LaunchInstaller -> {
                launchInstaller(effect.filePath, send)
            }
            AppUpdateMachine.Effect.SwitchToInstallPermissionSettings -> {
                openInstallPermissionSettings()
            }
            is AppUpdateMachine.Effect.PersistFetchedAt -> {
                preferences.setLastFetchedAtMillis(effect.epochMillis)
            }
            is AppUpdateMachine.Effect.PersistSkippedVersionCode -> {
                preferences.setSkippedVersionCode(effect.versionCode)
            }
            is AppUpdateMachine.Effect.PersistPromptRecord -> {
                preferences.setPromptRecord(effect.record)
            }
            is AppUpdateMachine.Effect.Notify -> showNotice(effect.notice)
        }
    }

    private fun runAnnouncementEffect(
        effect: AnnouncementMachine.Effect,
        send: (AnnouncementMachine.Event) -> Unit
    ) {
        when (effect) {
            is AnnouncementMachine.Effect.PersistShownAnnouncement -> {
                // The stored id is what shouldPresent later checks, so the same announcement is
                // not shown again.
                preferences.addShownAnnouncementId(effect.id)
            }
        }
    }

    private fun fetchManifest(send: (AppUpdateMachine.Event) -> Unit) {
        environment.scope.launch {
            val manifest = try {
                withContext(environment.io) {
                    client.fetchManifest(feedUrl)
                }
            } catch (exception: AppUpdateException) {
                // The failure time is taken when the error arrives, not when the check started.
                send(
                    AppUpdateMachine.Event.CheckFailed(
                        exception.failure,
                        clock()
                    )
                )
                return@launch
            }

            // The feed's interval is saved before evaluation, so the next automatic check already
            // uses it.
            preferences.setCheckIntervalMinutes(manifest.checkIntervalMinutes)
            // This cast assumes the store is still in Checking when the fetch returns. The check's
            // trigger decides whether a manual check may prompt again for an already prompted
            // version, and its presentation flag decides whether a prompt may be shown.
            val checking = store.state as AppUpdateMachine.State.Checking
            val result = AppUpdatePolicy.evaluate(
                currentVersion = currentVersion,
                currentVersionCode = currentVersionCode,
                skippedVersionCode = preferences.skippedVersionCode(),
                promptRecord = preferences.promptRecord(),
                manual = checking.trigger == AppUpdateMachine.Trigger.MANUAL,
                promptVisible = checking.showsUpdatePrompt(),
                manifest = manifest,
                deviceSdk = deviceSdk
            )
            send(AppUpdateMachine.Event.CheckSucceeded(result, clock()))

            val announcement = manifest.announcement
            // An announcement is offered only after a successful fetch and only if its id is not
            // among those already shown.
            if (
                announcement != null &&
                AnnouncementPolicy.shouldPresent(
                    announcement,
                    preferences.shownAnnouncementIds()
                )
            ) {
                announcementStore.send(
                    AnnouncementMachine.Event.Received(announcement)
                )
            }
        }
    }

    private fun downloadApk(
        release: AppUpdateMachine.Release,
        send: (AppUpdateMachine.Event) -> Unit
    ) {
        val destination = AppUpdateFiles.destination(context.cacheDir, release)
        // Seeded with 0 of the release's declared size, so samples taken before the first callback
        // report zero of the expected total.
        val lastProgress = AtomicReference(0L to release.size)
        val job = environment.scope.launch {
            destination.parentFile?.mkdirs()
            val operation = async(environment.io) {
                runCatching {
                    client.download(
                        release = release,
                        destination = destination,
                        onCall = { downloadCall.set(it) },
                        onProgress = { completed, total -> lastProgress.set(completed to total) }
                    )
                }
            }
            // Progress is reported at a fixed cadence while the download runs.
            while (!operation.isCompleted) {
                val progress = lastProgress.get()
                send(
                    AppUpdateMachine.Event.DownloadProgressed(
                        transferred = progress.first,
                        total = progress.second
                    )
                )
                delay(PROGRESS_THROTTLE_MILLIS)
            }

            val downloaded = try {
                operation.await().getOrThrow()
            } catch (exception: AppUpdateException) {
                // Only AppUpdateException becomes a DownloadFailed event. Other exceptions end the
                // job, and the completion handler deletes the file.
                send(AppUpdateMachine.Event.DownloadFailed(exception.failure))
                return@launch
            }
            // One last sample after completion, so the final byte count is sent even if the
            // download ended between two throttled ticks.
            val progress = lastProgress.get()
            send(
                AppUpdateMachine.Event.DownloadProgressed(
                    transferred = progress.first,
                    total = progress.second
                )
            )
            send(
                AppUpdateMachine.Event.DownloadFinished(
                    filePath = downloaded.file.absolutePath,
                    actualSha256 = downloaded.sha256
                )
            )
        }
        downloadJob.set(job)
        // compareAndSet clears the slot only if it still holds this job, so a newer download
        // started meanwhile keeps its reference. A non-null failure includes cancellation, so
        // partial files are removed.
        job.invokeOnCompletion { failure ->
            downloadJob.compareAndSet(job, null)
            if (failure != null) destination.delete()
        }
    }

    private fun cancelDownload(release: AppUpdateMachine.Release) {
        // Both handles are taken with getAndSet(null), so a second cancel finds nothing and never
        // cancels a newer download's call or job.
        val job = downloadJob.getAndSet(null)
        val call = downloadCall.getAndSet(null)
        // Cancel the transport and the job before touching the file; the file
        // is deleted again once the job has completed.
        call?.cancel()
        job?.cancel()
        val destination = AppUpdateFiles.destination(context.cacheDir, release)
        destination.delete()
        // If the job has already completed, the handler runs at once. Otherwise it deletes
        // whatever the job wrote after the first delete.
        job?.invokeOnCompletion { destination.delete() }
    }

    private fun verifyDownload(
        effect: AppUpdateMachine.Effect.VerifyDownload,
        send: (AppUpdateMachine.Event) -> Unit
    ) {
        environment.scope.launch {
            try {
                withContext(environment.io) {
                    AppUpdateVerification.require(
                        expectedSha256 = effect.expectedSha256,
                        actualSha256 = effect.actualSha256,
                        file = File(effect.filePath)
                    )
                }
                send(AppUpdateMachine.Event.VerificationSucceeded)
            } catch (exception: AppUpdateException) {
                send(AppUpdateMachine.Event.VerificationFailed(exception.failure))
            }
        }
    }

    private fun launchInstaller(
        filePath: String,
        send: (AppUpdateMachine.Event) -> Unit
    ) {
        // Without the unknown-sources grant, the machine is told to ask for it instead of opening
        // the installer.
        if (!canInstallPackages()) {
            send(AppUpdateMachine.Event.InstallPermissionRequired)
            return
        }

        // This authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            File(filePath)
        )
        // The system package installer is opened through ACTION_VIEW with a
        // read grant on the FileProvider URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            send(
                AppUpdateMachine.Event.InstallFailed(
                    AppUpdateMachine.Failure.InstallerUnavailable
                )
            )
        }
    }

    private fun openInstallPermissionSettings() {
        // The package: URI opens the unknown-sources toggle for this app only.
        val packageUri = Uri.parse("package:${context.packageName}")
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun canInstallPackages(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    private fun showNotice(notice: AppUpdateMachine.Notice) {
        when (notice) {
            AppUpdateMachine.Notice.Checking -> ToastPresenter.show({
                it.getString(R.string.update_checking)
            })
            AppUpdateMachine.Notice.UpToDate -> ToastPresenter.show({
                it.getString(R.string.update_up_to_date)
            })
            AppUpdateMachine.Notice.Busy -> ToastPresenter.show({
                it.getString(R.string.update_busy)
            })
            is AppUpdateMachine.Notice.Failed -> {
                ToastPresenter.show({
                    updateFailureText(it, notice.failure)
                }, ToastStyle.ATTENTION)
            }
        }
    }

    private companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        /**
         * At 150 ms, about six to seven progress events are sent per second, whatever the callback
         * rate.
         */
        const val PROGRESS_THROTTLE_MILLIS = 150L
    }
}
