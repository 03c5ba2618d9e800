/*
 * Launches camera capture, the multi-photo picker and the document picker, and turns their results
 * into in-memory attachments for onPicked. Each launcher callback routes into processImages or
 * processDocuments, which compress or read on Dispatchers.IO and then deliver on the main thread
 * through a scope that close() cancels. Camera capture may first request permission, and
 * captureFile holds the pending cache file until the camera result arrives. All launchers are
 * registered in the constructor, so an instance must be created while the caller still accepts
 * registrations.
 */
package app.harp.composer.attach

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the photo library, camera, and filesystem file picker for attaching images or documents.
 * Images are compressed and documents read off the main thread, then delivered through [onPicked].
 */
class AttachmentPicker(caller: ActivityResultCaller, context: Context) {

    /** Set to receive picked attachments; called on the main thread. */
    var onPicked: ((List<PickedAttachment>) -> Unit)? = null

    private val appContext = context.applicationContext
    /**
     * Main.immediate keeps onPicked on the main thread, and SupervisorJob stops one failed job
     * from cancelling the scope for later picks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The pending camera output file: set by launchCamera and cleared when the camera result
     * arrives.
     */
    private var captureFile: File? = null

    private val cameraLauncher =
        caller.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val file = captureFile
            // It is cleared first so a later result cannot reuse this file, and a result with no
            // pending file is ignored.
            captureFile = null
            if (file == null) return@registerForActivityResult
            // On success the capture file is passed as cleanup, so it is deleted after
            // compression. On cancel or failure it is deleted right away.
            if (success) processImages(listOf(Uri.fromFile(file)), camera = true, cleanup = file)
            else file.delete()
        }

    /**
     * If the user denies permission, the camera flow ends without any notice.
     */
    private val cameraPermissionLauncher =
        caller.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCamera()
        }

    private val photoLauncher =
        caller.registerForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(maxItems = PHOTO_LIMIT),
        ) { uris -> processImages(uris, camera = false, cleanup = null) }

    private val documentLauncher =
        caller.registerForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments(),
        ) { uris -> processDocuments(uris) }

    fun openCamera() {
        val pm = appContext.packageManager
        // On devices with no camera at all, this does nothing.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCamera() {
        val dir = File(appContext.cacheDir, CAMERA_DIRECTORY).apply { mkdirs() }
        val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
        captureFile = file
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file)
        cameraLauncher.launch(uri)
    }

    fun openPhotos() {
        photoLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }

    fun openFiles() {
        documentLauncher.launch(FILE_MIME_TYPES)
    }

    fun close() {
        // Cancelling drops work in flight, so onPicked is not called for picks still being
        // processed.
        scope.cancel()
    }

    private fun processImages(uris: List<Uri>, camera: Boolean, cleanup: File?) {
        // Input is capped at PHOTO_LIMIT: six URIs keep only the first four.
        val chosen = uris.take(PHOTO_LIMIT)
        if (chosen.isEmpty()) {
            // The camera file is removed even when there is nothing to process.
            cleanup?.delete()
            return
        }
        scope.launch {
            val results = withContext(Dispatchers.IO) {
                // Images for which compress returns null are skipped, so results can be shorter
                // than chosen.
                chosen.mapNotNull { uri ->
                    val data = AttachmentImages.compress(appContext, uri) ?: return@mapNotNull null
                    // This is seconds since the epoch, used to build the generated name.
                    val now = System.currentTimeMillis() / 1000
                    PickedAttachment(data, if (camera) AttachmentNames.camera(now) else AttachmentNames.photo(now), IMAGE_JPEG)
                }
            }
            cleanup?.delete()
            // onPicked is skipped when every image failed.
            if (results.isNotEmpty()) onPicked?.invoke(results)
        }
    }

    private fun processDocuments(uris: List<Uri>) {
        if (uris.isEmpty()) return
        scope.launch {
            val results = withContext(Dispatchers.IO) {
                // Documents with no display name, or that cannot be opened or read, are dropped.
                // Each file is read whole into memory.
                uris.mapNotNull { uri ->
                    val name = displayName(uri) ?: return@mapNotNull null
                    val data = try {
                        appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    } catch (_: IOException) {
                        null
                    } catch (_: SecurityException) {
                        null
                    }
                    // The MIME type comes from the file name, not from the content resolver.
                    data?.let { PickedAttachment(it, name, AttachmentNames.mime(name)) }
                }
            }
            if (results.isNotEmpty()) onPicked?.invoke(results)
        }
    }

    /** Resolves a user-facing file name from a document URI. */
    internal fun displayName(uri: Uri): String? = try {
        // Reads column 0 of the first row. An empty cursor, a null cursor or a SecurityException
        // gives null.
        appContext.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    } catch (_: SecurityException) {
        null
    }

    private companion object {
        const val PHOTO_LIMIT = 4
        const val IMAGE_JPEG = "image/jpeg"
        const val CAMERA_DIRECTORY = "camera"
        /**
         * This is the type filter passed to the document picker: text-like, image, PDF and office
         * formats.
         */
        val FILE_MIME_TYPES = arrayOf(
            "application/pdf",
            "text/*",
            "application/json",
            "application/javascript",
            "text/javascript",
            "application/xml",
            "text/xml",
            "application/x-sh",
            "application/x-csh",
            "application/x-ruby",
            "application/x-httpd-php",
            "application/x-perl",
            "application/sql",
            "application/x-yaml",
            "application/x-python-code",
            "image/*",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        )
    }
}
