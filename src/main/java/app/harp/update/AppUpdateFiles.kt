/*
 * Keeps downloads as one file per release fileName inside an "updates" folder of the cache
 * directory, which clear removes in one call.
 */
package app.harp.update

import app.harp.enginecore.AppUpdateMachine
import java.io.File

/** Per-release files under the cache directory. */
object AppUpdateFiles {
    fun directory(cacheDir: File): File = File(cacheDir, "updates")

    fun destination(cacheDir: File, release: AppUpdateMachine.Release): File =
        File(directory(cacheDir), release.fileName)

    fun clear(cacheDir: File) {
        directory(cacheDir).deleteRecursively()
    }
}
