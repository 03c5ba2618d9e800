package app.harp.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.harp.composer.attach.AttachmentNames
import app.harp.domain.FileKinds
import app.harp.enginecore.CameraCaptureMachine
import app.harp.iwork.IWorkConversionException
import app.harp.iwork.IWorkConverter
import app.harp.statekit.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Platform attachment sources (camera, photos, files) for the chat compose field.
 *
 * Delivers picked files through [onPicked] and skipped items through [onPickedProblem].
 */
internal class ChatListPicker(
    caller: ActivityResultCaller,
    context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Delivery is skipped when this is null, and results are not kept for later.
     */
    var onPicked: ((List<ChatListPicked>) -> Unit)? = null

    /** Called when a picked item had to be skipped, with the reason. */
    var onPickedProblem: ((ChatListPickProblem) -> Unit)? = null

    companion object {
        private const val CAMERA_DIRECTORY = "camera"
        /**
         * This is passed to the system picker as its maximum selection count.
         */
        private const val PHOTO_LIMIT = 4

        // MIME types offered by the document picker.
        private val DOCUMENT_TYPES = arrayOf(
            "application/pdf",
            "text/*", "text/plain", "text/csv", "text/tab-separated-values",
            "text/markdown", "text/html", "application/json", "application/javascript",
            "application/xml", "text/xml", "application/x-yaml", "application/rtf",
            "image/jpeg", "image/png", "image/gif", "image/webp",
            "image/bmp", "image/tiff",
            // Office (DOCX/XLSX/PPTX/DOC, ODT/ODS/ODP), e-books and Apple iWork
            // (Pages/Keynote); iWork files are converted by IWorkConverter.
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/epub+zip", "application/x-mobipocket-ebook",
            "application/vnd.amazon.ebook",
            "application/x-iwork-pages-sffpages", "application/vnd.apple.pages",
            "application/x-iwork-keynote-sffkeynote", "application/vnd.apple.keynote",
            "application/vnd.oasis.opendocument.text",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.presentation",
            "application/zip",
        )

        /**
         * Second resolution means several photos from one pick get the same file name.
         */
        fun epochSeconds(): Long = System.currentTimeMillis() / 1000L
    }

    private val appContext = context.applicationContext

    // -- Camera capture --------------------------------------------------------------------------
    // The capture lifecycle is driven by `CameraCaptureMachine` through a dedicated Store, so the
    // permission request, the capture intent and the result delivery run in order; its effects are
    // carried out by [runCamera]. The photo is compressed through the same
    // `ChatListImages.compress` used by Photos.
    private val cameraStore = Store(CameraCaptureMachine.State.Idle, CameraCaptureMachine) { effect, send ->
        runCamera(effect, send)
    }

    /**
     * registerForActivityResult must be called before the caller reaches STARTED, so this class
     * has to be constructed during the caller's setup.
     */
    private val cameraLauncher = caller.registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success -> cameraStore.send(CameraCaptureMachine.Event.CaptureResult(success)) }

    private val cameraPermissionLauncher = caller.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> cameraStore.send(CameraCaptureMachine.Event.PermissionResult(granted)) }

    // Picked photos are compressed off the main thread; those that could be read are staged.
    private val photoLauncher = caller.registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = PHOTO_LIMIT),
    ) { uris ->
        scope.launch {
            val staged = withContext(Dispatchers.IO) {
                uris.mapNotNull { uri ->
                    ChatListImages.compress(appContext, uri)?.let { bytes ->
                        ChatListPicked(bytes, AttachmentNames.photo(epochSeconds()), "image/jpeg")
                    }
                }
            }
            // onPicked is not called when no photo could be read.
            if (staged.isNotEmpty()) onPicked?.invoke(staged)
            // Some photos could not be read; report it instead of dropping them silently.
            if (staged.size < uris.size) {
                // One problem with an empty name is reported however many photos failed. For
                // example, 4 picked and 3 staged gives a single READ_FAILED.
                onPickedProblem?.invoke(ChatListPickProblem("", ChatListPickProblem.Reason.READ_FAILED))
            }
        }
    }

    // Read off the main thread so a large batch does not stall the UI.
    private val documentLauncher = caller.registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        scope.launch {
            val reads = withContext(Dispatchers.IO) { uris.map { readDocument(it) } }
            // Readable documents go out first as one batch, in pick order; each skipped one is
            // then reported separately.
            reads.filterIsInstance<DocumentRead.Picked>().map { it.value }
                .takeIf { it.isNotEmpty() }?.let { onPicked?.invoke(it) }
            for (read in reads) {
                if (read is DocumentRead.Problem) onPickedProblem?.invoke(read.value)
            }
        }
    }

    fun openPhotos() {
        photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    fun openFiles() {
        documentLauncher.launch(DOCUMENT_TYPES)
    }

    fun openCamera() {
        val access = when {
            // The hardware check comes first, so a device without a camera is never asked for the
            // permission.
            !appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ->
                CameraCaptureMachine.Access.UNAVAILABLE
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED -> CameraCaptureMachine.Access.GRANTED
            else -> CameraCaptureMachine.Access.DENIED
        }
        // Whether to request the permission, capture, or report is decided by
        // CameraCaptureMachine, not here.
        cameraStore.send(CameraCaptureMachine.Event.Open(access))
    }

    /** Runs one camera effect, feeding its completion back into the store as an `Event`. */
    private fun runCamera(effect: CameraCaptureMachine.Effect, send: (CameraCaptureMachine.Event) -> Unit) {
        when (effect) {
            CameraCaptureMachine.Effect.RequestPermission ->
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            CameraCaptureMachine.Effect.PrepareCapture -> {
                val dir = File(appContext.cacheDir, CAMERA_DIRECTORY).apply { mkdirs() }
                // Millisecond timestamps keep successive capture files from overwriting each other
                // in the cache directory.
                send(CameraCaptureMachine.Event.CapturePrepared(File(dir, "capture_${System.currentTimeMillis()}.jpg").absolutePath))
            }
            is CameraCaptureMachine.Effect.LaunchCapture -> {
                // The authority must match a FileProvider declared for this package whose paths
                // include the camera cache directory; otherwise getUriForFile throws
                // IllegalArgumentException.
                val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", File(effect.filePath))
                cameraLauncher.launch(uri)
            }
            is CameraCaptureMachine.Effect.ReadCapture -> {
                scope.launch {
                    // The capture is in this app's own cache, so it is read through a file URI
                    // rather than the provider URI.
                    val bytes = withContext(Dispatchers.IO) { ChatListImages.compress(appContext, Uri.fromFile(File(effect.filePath))) }
                    send(CameraCaptureMachine.Event.ImageRead(bytes))
                }
            }
            is CameraCaptureMachine.Effect.DeleteCapture -> File(effect.filePath).delete()
            is CameraCaptureMachine.Effect.DeliverImage -> onPicked?.invoke(listOf(ChatListPicked(effect.data, AttachmentNames.camera(epochSeconds()), "image/jpeg")))
            // Capture failures carry an empty name, like failed photo reads.
            CameraCaptureMachine.Effect.ReportReadFailure -> onPickedProblem?.invoke(ChatListPickProblem("", ChatListPickProblem.Reason.READ_FAILED))
        }
    }

    /**
     * Reads one picked document. A file that cannot be read, or exceeds its size cap, is
     * reported with its reason instead of being silently dropped, so the owner can warn the user.
     * Supported iWork files are converted; other documents are staged as their raw bytes.
     */
    fun readDocument(uri: Uri): DocumentRead {
        return try {
            val resolver = appContext.contentResolver
            var name = uri.lastPathSegment ?: "file"
            val size = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // DISPLAY_NAME replaces the URI's last path segment only when the provider
                    // returns a non-null value.
                    cursor.getString(0)?.let { name = it }
                    if (!cursor.isNull(1)) cursor.getLong(1) else null
                } else null
            }

            // Unknown extensions end as "application/octet-stream", which still passes through
            // with the 32 MiB cap.
            val mime = resolver.getType(uri) ?: AttachmentNames.mime(name)
            val cap = maxBytes(name, mime)
            // This early check avoids reading a file whose reported size is already over the cap.
            // A null size (no cursor, no row, or a null SIZE column) skips it and relies on the
            // check after reading.
            if (size != null && size > cap) {
                return DocumentRead.Problem(ChatListPickProblem(name, ChatListPickProblem.Reason.TOO_LARGE))
            }
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return DocumentRead.Problem(ChatListPickProblem(name, ChatListPickProblem.Reason.READ_FAILED))
            // The provider's SIZE can be missing or wrong, so the cap is checked again on the
            // bytes actually read.
            if (bytes.size > cap) {
                return DocumentRead.Problem(ChatListPickProblem(name, ChatListPickProblem.Reason.TOO_LARGE))
            }

            // Whether a file goes to the iWork converter depends on its name only, not on its MIME
            // type.
            if (IWorkConverter.supports(name)) {
                try {
                    val converted = IWorkConverter.convert(name, bytes)
                    // The converted payload is staged together with the original bytes, the picked
                    // name and the MIME type.
                    DocumentRead.Picked(ChatListPicked(
                        converted.data,
                        name,
                        mime,
                        converted.uploadName,
                        converted.uploadMime,
                        bytes,
                    ))
                } catch (e: IWorkConversionException) {
                    // Only TEXT_TOO_LARGE becomes IWORK_TOO_LARGE; every other conversion failure
                    // is reported as unreadable.
                    val reason = if (e.reason == IWorkConversionException.Reason.TEXT_TOO_LARGE) {
                        ChatListPickProblem.Reason.IWORK_TOO_LARGE
                    } else {
                        ChatListPickProblem.Reason.IWORK_UNREADABLE
                    }
                    DocumentRead.Problem(ChatListPickProblem(name, reason))
                }
            } else {
                DocumentRead.Picked(ChatListPicked(bytes, name, mime))
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the launching coroutine is not reported to the user as a
            // read failure.
            throw e
        } catch (e: IOException) {
            // The name is declared inside the try and is out of scope here, so I/O failures are
            // reported without one.
            DocumentRead.Problem(ChatListPickProblem("", ChatListPickProblem.Reason.READ_FAILED))
        } catch (e: SecurityException) {
            // Revoked or missing URI grants throw SecurityException; they are reported the same
            // way as I/O failures.
            DocumentRead.Problem(ChatListPickProblem("", ChatListPickProblem.Reason.READ_FAILED))
        }
    }

    /**
     * Per-kind size cap for one attachment: 64 MiB for vision images, 100 MiB for OCR images and
     * PDF/Word/PowerPoint/Pages/Keynote documents, 32 MiB for everything else.
     */
    private fun maxBytes(name: String, mime: String): Int {
        // Order matters: the vision check runs before the OCR check, and both run before the
        // extension list. For example, "Report.PDF" gives ext "pdf" and a cap of 104,857,600
        // bytes.
        if (FileKinds.isVisionImage(mime, name)) return 64 * 1024 * 1024
        if (FileKinds.isOcrImage(mime, name)) return 100 * 1024 * 1024
        // A name with no dot gives an empty extension, which falls through to the 32 MiB cap.
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext in setOf("pdf", "doc", "docx", "ppt", "pptx", "pages", "key")) return 100 * 1024 * 1024
        return 32 * 1024 * 1024
    }

    /**
     * readDocument returns exactly one of these for each URI, so one bad file does not stop the
     * rest of a batch.
     */
    sealed interface DocumentRead {
        data class Picked(val value: ChatListPicked) : DocumentRead
        data class Problem(val value: ChatListPickProblem) : DocumentRead
    }
}
