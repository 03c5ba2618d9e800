/*
 * Pairs a downloaded file with its SHA-256 text and byte size.
 */
package app.harp.update

import java.io.File

public data class DownloadedFile(val file: File, val sha256: String, val size: Long)
