/*
 * Stores attachment bytes as files in one directory, created on construction: the id names the
 * main copy, and the id plus .original names a second copy.
 */
package app.harp.persistence

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** File storage for attachment binaries, keyed by attachment id. */
class AttachmentStore(private val directory: Path) {
    init {
        Files.createDirectories(directory)
    }

    fun url(id: String): Path = directory.resolve(id)
    fun originalUrl(id: String): Path = directory.resolve("$id.original")
    fun writeOriginal(data: ByteArray, id: String) = write(data, "$id.original")

    fun write(data: ByteArray, id: String) {
        // Writing to a temp file beside the target and then moving it over means readers see
        // either the old file or the whole new one; finally deletes the temp file if the move
        // failed.
        val temp = Files.createTempFile(directory, "attachment-", ".tmp")
        try {
            Files.write(temp, data)
            Files.move(temp, url(id), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    fun read(id: String): ByteArray? = url(id).takeIf(Files::exists)?.let(Files::readAllBytes)
}
