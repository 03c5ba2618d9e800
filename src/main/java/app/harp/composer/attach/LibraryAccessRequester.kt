/*
 * Asks for the photo library permissions from RecentPhotos and reports access as a single Boolean,
 * answering at once when access is already held.
 */
package app.harp.composer.attach

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Requests the photo library permissions listed by [RecentPhotos] and reports whether access
 * is granted through [onResult].
 */
class LibraryAccessRequester(
    caller: ActivityResultCaller,
    private val context: Context,
    private val onResult: (Boolean) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())

    /**
     * The per-permission result map is ignored, and access is rechecked with
     * RecentPhotos.isGranted.
     */
    private val launcher =
        caller.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { _ ->
            onResult(RecentPhotos.isGranted(context))
        }

    fun request() {
        if (RecentPhotos.isGranted(context)) {
            // The call is posted rather than made directly, so onResult runs after request
            // returns, just as it does after the permission dialog.
            main.post { onResult(true) }
            return
        }
        val perms = RecentPhotos.permissions()
        launcher.launch(perms.toTypedArray())
    }
}
