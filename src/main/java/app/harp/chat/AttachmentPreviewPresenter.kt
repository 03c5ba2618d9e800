/*
 * Opens attachment previews by sending events to a Store driven by AttachmentPreviewMachine and
 * carrying out each effect the machine returns. Open and close only send events, and the runner
 * hands every effect to run, which loads, cancels, dismisses, reports an error or presents.
 * Loading copies the needed files into a fresh cache folder on the engine's io dispatcher inside
 * the host view's lifecycle scope, then sends Loaded or Failed back. Images are shown in a
 * lightbox dialog whose selection and close return as events. Other files open in an external
 * viewer through a FileProvider URI.
 */
package app.harp.chat

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.harp.engine.ChatEngine
import app.harp.enginecore.AttachmentPreviewMachine
import app.harp.statekit.Store
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AttachmentPreviewPresenter(
    private val host: Fragment,
    private val engine: ChatEngine,
    private val onError: (AttachmentPreviewMachine.Failure) -> Unit,
) {
    /**
     * In-flight loads keyed by file id; every finishing path removes its entry, so CancelLoad only
     * reaches a load that is still running.
     */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * The single dialog being shown; Dismiss and a new lightbox both dismiss it before it is
     * replaced.
     */
    private var activeDialog: Dialog? = null
    /**
     * The runner ignores its second argument, so every side effect of the machine goes through
     * run.
     */
    private val machine = Store(
        initial = AttachmentPreviewMachine.State.Idle,
        machine = AttachmentPreviewMachine,
        runner = { effect, _ -> run(effect) },
    )

    fun open(
        file: AttachmentPreviewMachine.File,
        gallery: List<AttachmentPreviewMachine.File> = emptyList(),
    ) = machine.send(AttachmentPreviewMachine.Event.Open(file = file, gallery = gallery))

    fun close() = machine.send(AttachmentPreviewMachine.Event.Close)

    private fun run(effect: AttachmentPreviewMachine.Effect) {
        when (effect) {
            is AttachmentPreviewMachine.Effect.Load -> load(effect.request)
            is AttachmentPreviewMachine.Effect.CancelLoad -> jobs.remove(effect.id)?.cancel()
            is AttachmentPreviewMachine.Effect.Dismiss -> {
                activeDialog?.dismiss()
                activeDialog = null
            }
            is AttachmentPreviewMachine.Effect.ShowError -> onError(effect.failure)
            is AttachmentPreviewMachine.Effect.Present -> present(effect.presentation)
        }
    }

    private fun load(request: AttachmentPreviewMachine.Request) {
        // The application context is captured on the calling thread so the background copy holds
        // no reference to the fragment's own context.
        val context = host.requireContext().applicationContext
        // Needs the fragment's view to exist; the load is cancelled together with that view's
        // lifecycle.
        jobs[request.file.id] = host.viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Copying happens off the main thread, and the Loaded or Failed event is sent
                // after returning to the scope's dispatcher.
                val presentation = withContext(engine.env.io) {
                    preparePresentation(context, request)
                }
                jobs.remove(request.file.id)
                machine.send(AttachmentPreviewMachine.Event.Loaded(presentation))
            } catch (error: CancellationException) {
                jobs.remove(request.file.id)
            } catch (error: IOException) {
                jobs.remove(request.file.id)
                machine.send(AttachmentPreviewMachine.Event.Failed(
                    request.file.id,
                    AttachmentPreviewMachine.Failure.UNAVAILABLE,
                ))
            } catch (error: SecurityException) {
                jobs.remove(request.file.id)
                machine.send(AttachmentPreviewMachine.Event.Failed(
                    request.file.id,
                    AttachmentPreviewMachine.Failure.UNREADABLE,
                ))
            }
        }
    }

    private fun present(presentation: AttachmentPreviewMachine.Presentation) {
        val context = host.requireContext()
        when (presentation) {
            is AttachmentPreviewMachine.Presentation.Lightbox -> {
                // The previous dialog is dismissed so that activeDialog only tracks the new
                // lightbox.
                activeDialog?.dismiss()
                ImageLightboxDialog(
                    context = context,
                    items = presentation.items,
                    initialIndex = presentation.index,
                    onSelect = {
                        machine.send(AttachmentPreviewMachine.Event.Select(it))
                    },
                    onClose = {
                        machine.send(AttachmentPreviewMachine.Event.Close)
                    },
                ).also { activeDialog = it }.show()
            }
            is AttachmentPreviewMachine.Presentation.Document -> {
                val item = presentation.item
                try {
                    // Close is sent only after the viewer has started; if no app handles the type,
                    // NO_HANDLER is reported instead.
                    host.startActivity(documentIntent(context, item))
                    machine.send(AttachmentPreviewMachine.Event.Close)
                } catch (error: ActivityNotFoundException) {
                    machine.send(AttachmentPreviewMachine.Event.Failed(
                        item.file.id,
                        AttachmentPreviewMachine.Failure.NO_HANDLER,
                    ))
                } catch (error: SecurityException) {
                    machine.send(AttachmentPreviewMachine.Event.Failed(
                        item.file.id,
                        AttachmentPreviewMachine.Failure.UNREADABLE,
                    ))
                }
            }
        }
    }

    private fun preparePresentation(
        context: Context,
        request: AttachmentPreviewMachine.Request,
    ): AttachmentPreviewMachine.Presentation {
        val first = request.file
        // A first file that is not an image opens alone as a document, and the gallery is ignored.
        if (!first.isImage) {
            return AttachmentPreviewMachine.Presentation.Document(prepare(context, first))
        }

        // The gallery's images are used only if they include the tapped file. For example, tapping
        // b in [a.png, c.pdf, b.png] gives [a.png, b.png], and tapping b in [a.png] gives [b].
        val images = request.gallery
            .filter { it.isImage }
            .takeIf { files -> files.any { it.id == first.id } }
            ?: listOf(first)
        // A failure on the tapped file propagates and fails the whole load, while other images
        // that fail are silently dropped.
        val items = images.mapNotNull { file ->
            if (file.id == first.id) prepare(context, file)
            else runCatching { prepare(context, file) }.getOrNull()
        }
        // The index is found after any drops, so if a fails, [a, b] becomes [b] with index 0;
        // coerceAtLeast turns a not-found -1 into 0.
        return AttachmentPreviewMachine.Presentation.Lightbox(
            items = items,
            index = items.indexOfFirst { it.file.id == first.id }.coerceAtLeast(0),
        )
    }

    private fun prepare(context: Context, file: AttachmentPreviewMachine.File): AttachmentPreviewMachine.Item {
        // A missing record is turned into an IOException so that load reports it as UNAVAILABLE.
        val record = engine.env.repository.attachment(file.id)
            ?: throw IOException("Missing attachment record")
        val original = engine.env.attachments.originalUrl(file.id)
        val exists = Files.exists(original)
        // Without the original, the uploaded copy is previewed instead.
        val source = if (exists) original else engine.env.attachments.url(file.id)
        // In the fallback case, the MIME type is taken from the uploaded copy so the viewer
        // receives the type of the bytes actually copied.
        val runtime = AttachmentPreviewMachine.File(
            id = record.id,
            name = record.name,
            mime = if (exists) record.mime else record.actualUploadMime,
        )
        // The on-disk name follows whichever source was chosen, while runtime keeps the record's
        // name for display.
        val safeName = AttachmentPreviewMachine.File(
            id = record.id,
            name = if (exists) record.name else record.actualUploadName,
            mime = runtime.mime,
        ).safeName
        // A random folder per preview keeps files with the same name from overwriting each other.
        val directory = File(context.cacheDir, "AttachmentPreviews/${UUID.randomUUID()}").apply {
            Files.createDirectories(toPath())
        }
        val preview = File(directory, safeName)
        Files.copy(source, preview.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return AttachmentPreviewMachine.Item(runtime, preview.absolutePath)
    }

    companion object {
        /**
         * The URI comes from the provider at packageName.fileprovider, and the receiving app gets
         * read access to it only through the grant flag.
         */
        fun documentIntent(context: Context, item: AttachmentPreviewMachine.Item): Intent {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                File(item.path),
            )
            return Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, item.file.mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
