/*
 * Compares an expected SHA-256 with the computed one and stops the update when they differ.
 */
package app.harp.update

import app.harp.enginecore.AppUpdateMachine
import java.io.File

/** Checks a downloaded file's SHA-256 and deletes the file on mismatch. */
object AppUpdateVerification {
    @Throws(AppUpdateException::class)
    fun require(expectedSha256: String, actualSha256: String, file: File) {
        // The comparison is exact and case-sensitive, so an uppercase expected digest never
        // matches the lowercase hex that AppUpdateClient produces.
        if (expectedSha256 != actualSha256) {
            file.delete()
            throw AppUpdateException(AppUpdateMachine.Failure.HashMismatch)
        }
    }
}
