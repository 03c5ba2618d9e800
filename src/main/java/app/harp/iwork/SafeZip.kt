/*
 * Reads an in-memory ZIP archive into a map from normalized entry name to content, keeping only
 * names on a fixed list and skipping the others unread. read streams entries through
 * ZipInputStream, normalizes each name, rejects duplicates, and enforces caps on entry count,
 * per-entry size and total retained size. ZIP and I/O failures become an UNREADABLE
 * IWorkConversionException. nested runs read on a retained entry, so an inner archive gets the
 * same checks.
 */
package app.harp.iwork

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * A byte-safe, decompression-bounded view of an iWork package.
 *
 * Only a fixed set of iWork package parts is retained.
 */
internal class SafeZip private constructor(
    val entries: Map<String, ByteArray>,
) {
    /**
     * Keys are normalized names, so lookups use forward slashes and no leading "./".
     */
    fun entry(name: String): ByteArray? = entries[name]

    fun has(name: String): Boolean = entries.containsKey(name)

    /**
     * Returns null only when the entry is absent; a present but malformed inner archive throws.
     */
    fun nested(name: String): SafeZip? = entries[name]?.let { read(it) }

    companion object {
        private const val MAX_ENTRIES = 4_096
        private const val MAX_ENTRY_BYTES = 128 * 1024 * 1024
        private const val MAX_TOTAL_BYTES = 256 * 1024 * 1024

        fun read(bytes: ByteArray): SafeZip {
            try {
                val retained = mutableMapOf<String, ByteArray>()
                var entryCount = 0
                var totalBytes = 0L
                ZipInputStream(bytes.inputStream()).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        // Directories and skipped entries count too, so archives padded with
                        // unwanted entries are still capped.
                        if (++entryCount > MAX_ENTRIES) throw unreadable()
                        val name = normalize(entry.name)
                        if (!entry.isDirectory && name.wanted()) {
                            // Names that normalize alike, such as "Index/a.iwa" and
                            // "./Index/a.iwa", are rejected so that neither can shadow the other.
                            if (retained.containsKey(name)) throw unreadable()
                            val content = zip.readEntry()
                            // The totals use bytes actually read, not the sizes the archive
                            // declares.
                            totalBytes += content.size.toLong()
                            if (content.size > MAX_ENTRY_BYTES || totalBytes > MAX_TOTAL_BYTES) {
                                throw unreadable()
                            }
                            retained[name] = content
                        }
                        zip.closeEntry()
                    }
                }
                return SafeZip(retained)
            } catch (exception: IWorkConversionException) {
                throw exception
            } catch (exception: ZipException) {
                throw unreadable()
            } catch (exception: IOException) {
                throw unreadable()
            } catch (exception: IllegalArgumentException) {
                throw unreadable()
            }
        }

        fun isZip(bytes: ByteArray): Boolean =
            bytes.size >= 4 &&
                bytes[0] == 'P'.code.toByte() &&
                bytes[1] == 'K'.code.toByte() &&
                bytes[2] == 3.toByte() &&
                bytes[3] == 4.toByte()

        /**
         * The size check runs before each write, so the buffer never grows past the per-entry cap
         * even when the data expands heavily.
         */
        private fun ZipInputStream.readEntry(): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = read(buffer)
                if (read < 0) break
                if (output.size() + read > MAX_ENTRY_BYTES) throw unreadable()
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }

        /**
         * Exact, case-sensitive matches on normalized names; any name under "Index/" ending in
         * ".iwa" is kept, at any depth.
         */
        private fun String.wanted(): Boolean =
            this == "mimetype" ||
                this == "content.xml" ||
                this == "META-INF/manifest.xml" ||
                (
                    startsWith("Index/") && endsWith(".iwa")
                ) ||
                this == "Index.zip" ||
                this == "index.xml" ||
                this == "index.apxl" ||
                this == "Index/index.xml" ||
                this == "Index/index.apxl" ||
                this == "Metadata/DocumentIdentifier" ||
                this == "Metadata/Properties.plist" ||
                this == "Metadata/BuildVersionHistory.plist"

        /**
         * "./Index\\Document.iwa" becomes "Index/Document.iwa". "Index/../x", "a//b" and a leading
         * "/" all throw, because they produce a "..", or empty segment.
         */
        private fun normalize(name: String): String {
            // Directory entries end in '/', which would otherwise leave an empty last segment.
            val parts = name.replace('\\', '/').removePrefix("./").removeSuffix("/").split('/')
            if (parts.any { it.isEmpty() || it == "." || it == ".." }) throw unreadable()
            return parts.joinToString("/")
        }

        private fun unreadable(): IWorkConversionException =
            IWorkConversionException(IWorkConversionException.Reason.UNREADABLE)
    }
}
