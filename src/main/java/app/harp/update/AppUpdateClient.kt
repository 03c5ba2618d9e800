/*
 * Fetches the update manifest and release files with OkHttp and turns every failure into an
 * AppUpdateException whose Failure separates network, server, disk and manifest problems.
 * fetchManifest returns a parsed UpdateManifest. download streams a release into a file while
 * hashing it with SHA-256 and reporting progress, then returns the file, its hex digest and its
 * byte count. Both build a no-cache GET through requireUrl, and download deletes the destination
 * on every failure path.
 */
package app.harp.update

import app.harp.enginecore.AppUpdateMachine
import app.harp.enginecore.AppUpdateManifestParser
import app.harp.enginecore.ManifestParseResult
import app.harp.enginecore.UpdateManifest
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The client can be injected, which replaces the default timeouts from defaultClient.
 */
class AppUpdateClient(private val http: OkHttpClient = defaultClient()) {
    @Throws(AppUpdateException::class)
    fun fetchManifest(url: String): UpdateManifest {
        val request = Request.Builder()
            .url(requireUrl(url))
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        try {
            // use closes the response on every path. AppUpdateException extends Exception rather
            // than IOException, so the throws inside pass through the catch below unchanged.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw AppUpdateException(AppUpdateMachine.Failure.Server(response.code))
                }
                // A body that fails parsing becomes InvalidManifest, and a non-2xx status becomes
                // Server with its code, for example Server(404).
                return when (val parsed = AppUpdateManifestParser.parse(response.body.string())) {
                    is ManifestParseResult.Valid -> parsed.manifest
                    is ManifestParseResult.Invalid -> throw AppUpdateException(AppUpdateMachine.Failure.InvalidManifest)
                }
            }
        } catch (cause: IOException) {
            throw AppUpdateException(AppUpdateMachine.Failure.Network, cause)
        }
    }

    @Throws(AppUpdateException::class)
    fun download(
        release: AppUpdateMachine.Release,
        destination: File,
        onCall: (Call) -> Unit,
        onProgress: (downloaded: Long, total: Long) -> Unit
    ): DownloadedFile {
        val request = Request.Builder()
            .url(requireUrl(release.url))
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        val call = http.newCall(request)
        // The Call goes to the caller before execute blocks, so it can be cancelled from
        // elsewhere. OkHttp reports a cancelled call as an IOException, which the code maps to
        // Network.
        onCall(call)
        val response = try {
            call.execute()
        } catch (cause: IOException) {
            // The destination is deleted here and on each later failure, so no partial file from
            // this attempt stays behind.
            destination.delete()
            throw AppUpdateException(AppUpdateMachine.Failure.Network, cause)
        }
        try {
            response.use { successful ->
                if (!successful.isSuccessful) {
                    destination.delete()
                    throw AppUpdateException(AppUpdateMachine.Failure.Server(successful.code))
                }
                var downloaded = 0L
                // Fall back to the size announced by the release when the server sends no length.
                val contentLength = successful.body.contentLength().takeIf { it > 0 } ?: release.size
                // The result of mkdirs is ignored. If the directory cannot be made, opening the
                // stream fails and is reported as Disk.
                destination.parentFile?.mkdirs()
                val digest = MessageDigest.getInstance("SHA-256")
                try {
                    val output = try {
                        FileOutputStream(destination)
                    } catch (cause: IOException) {
                        throw AppUpdateException(AppUpdateMachine.Failure.Disk, cause)
                    }
                    successful.body.byteStream().use { input ->
                        output.use { file ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            // Starting at -1 makes the first chunk always report. After that,
                            // onProgress fires only when the percent from DownloadProgress
                            // changes, not once per 64 KiB read.
                            var reportedPercent = -1
                            while (true) {
                                val read = try {
                                    input.read(buffer)
                                } catch (cause: IOException) {
                                    throw AppUpdateException(AppUpdateMachine.Failure.Network, cause)
                                }
                                if (read < 0) break
                                // The digest is fed the same bytes that are written, so the hash
                                // matches the file on disk whenever the loop finishes.
                                digest.update(buffer, 0, read)
                                try {
                                    file.write(buffer, 0, read)
                                } catch (cause: IOException) {
                                    throw AppUpdateException(AppUpdateMachine.Failure.Disk, cause)
                                }
                                downloaded += read
                                val percent = AppUpdateMachine.DownloadProgress(downloaded, contentLength).percent
                                if (percent != reportedPercent) {
                                    reportedPercent = percent
                                    onProgress(downloaded, contentLength)
                                }
                            }
                        }
                    }
                } catch (cause: AppUpdateException) {
                    destination.delete()
                    throw cause
                }
                // downloaded counts the bytes actually received, which can differ from
                // contentLength when the server sent no length and release.size was used instead.
                return DownloadedFile(destination, digest.digest().toHex(), downloaded)
            }
        } catch (cause: IOException) {
            // This catches IOExceptions that escape the inner handlers, such as one thrown while
            // opening or closing the body stream.
            destination.delete()
            throw AppUpdateException(AppUpdateMachine.Failure.Network, cause)
        }
    }

    @Throws(AppUpdateException::class)
    private fun requireUrl(raw: String): HttpUrl =
        raw.toHttpUrlOrNull() ?: throw AppUpdateException(AppUpdateMachine.Failure.InvalidManifest)

    private companion object {
        const val BUFFER_SIZE = 65536

        // The 60-second read timeout limits each stall. The 10-minute call timeout limits the
        // whole request, including the body download.
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.MINUTES)
                .build()

        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned (-1
        // becomes "ff"), so a 32-byte digest yields 64 characters.
        fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}
