package app.harp.settings

import android.net.Uri
import app.harp.android.R
import app.harp.engine.EngineResult
import java.io.File
import java.io.IOException

/**
 * Copies the content at [uri] into a new file in the cache directory. A stream that cannot be
 * opened, an I/O error or a denied permission comes back as [EngineResult.Failure].
 */
internal suspend fun SettingsFragment.copyArchive(uri: String): EngineResult<File> {
    val ctx = requireContext()
    // The millisecond timestamp gives each import its own cache file; two imports in the same
    // millisecond would share one name.
    val target = File(ctx.cacheDir, "settings_import_${System.currentTimeMillis()}.zip")
    return try {
        ctx.contentResolver.openInputStream(Uri.parse(uri))
            ?.use { input -> target.outputStream().use { out -> input.copyTo(out) } }
            ?: return EngineResult.Failure(ctx.getString(R.string.settings_import_file_read_error))
        EngineResult.Success(target)
    } catch (e: IOException) {
        // A missing exception message falls back to the exception's class name, so the failure
        // text is never null.
        EngineResult.Failure(e.message ?: e.javaClass.simpleName)
    } catch (e: SecurityException) {
        EngineResult.Failure(e.message ?: e.javaClass.simpleName)
    }
}
