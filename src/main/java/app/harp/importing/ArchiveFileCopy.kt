package app.harp.importing

import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Copies a stream to [target] on IO, and if anything goes wrong — including cancellation — removes
 * the partially-written file before rethrowing. The [NonCancellable] on the cleanup lets the
 * `delete()` still run after the copy was interrupted by cancellation.
 */
internal suspend fun copyArchiveFile(target: File, io: CoroutineDispatcher, openSource: () -> InputStream): File {
    try {
        return withContext(io) {
            // Both streams are closed before leaving this block, even on failure, so the cleanup
            // below deletes a file that is no longer open.
            openSource().use { input -> target.outputStream().use { input.copyTo(it) } }
            target
        }
    } catch (failure: Exception) {
        withContext(NonCancellable + io) { target.delete() }
        // Rethrowing the same exception lets a CancellationException keep cancelling the caller.
        throw failure
    }
}
