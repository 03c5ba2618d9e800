/*
 * Reads image dimensions and decodes downsampled, EXIF-oriented attachment thumbnails, backed by
 * two process-wide LRU caches. pixelSize reads only the header and returns orientation-corrected
 * pixel dimensions. singleDisplaySizeDp turns such dimensions into a display size in dp. decode
 * samples the bitmap down to about twice maxPx per side, rotates or mirrors it as the EXIF tag
 * says, and caches it. Every cache key includes the file's last-modified time, so an edited file
 * misses the cache rather than hitting an old entry.
 */
package app.harp.chat.cells

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object MessageAttachmentThumbnail {
    /**
     * This cache counts entries, at most 256. The bitmap cache below is measured in KB through
     * sizeOf.
     */
    private val sizeCache = LruCache<String, Pair<Int, Int>>(256)
    private val bitmapCache = object : LruCache<String, Bitmap>(MAX_CACHE_KB) {
        // The result is floored at 1, so even a tiny bitmap uses budget. The total is capped at
        // MAX_CACHE_KB.
        override fun sizeOf(key: String, value: Bitmap): Int =
            max(1, value.allocationByteCount / 1024)
    }

    fun pixelSize(file: File): Pair<Int, Int>? {
        if (!file.isFile) return null
        val key = "${file.absolutePath}#${file.lastModified()}"
        sizeCache.get(key)?.let { return it }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        // BitmapFactory leaves the bounds at -1 when it cannot decode the file, so non-images
        // return null and are not cached.
        if (width <= 0 || height <= 0) return null
        val orientation = runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Orientations that swap the axes flip the reported size. For example, a 4000x3000 file
        // tagged ROTATE_90 reports 3000x4000.
        val displaySize = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_270,
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_TRANSVERSE -> height to width
            else -> width to height
        }
        sizeCache.put(key, displaySize)
        return displaySize
    }

    /**
     * Fits the image into a 220x260 dp box, keeps its aspect ratio, and floors the short side at
     * 72 dp. max(pixelHeight, 1) avoids dividing by zero. For example, 1000x500 gives ratio 2.0,
     * which is at least 0.846, so the result is 220x110. 300x3000 gives ratio 0.1, so the height
     * is 260 and the width of 26 rises to 72.
     */
    fun singleDisplaySizeDp(pixelWidth: Int, pixelHeight: Int): Pair<Float, Float> {
        val aspectRatio = pixelWidth.toFloat() / max(pixelHeight, 1)
        val maxWidth = 220f
        val maxHeight = 260f
        val widthDp: Float
        val heightDp: Float
        if (aspectRatio >= maxWidth / maxHeight) {
            widthDp = maxWidth
            heightDp = max(72f, (maxWidth / aspectRatio).roundToInt().toFloat())
        } else {
            heightDp = maxHeight
            widthDp = max(72f, (maxHeight * aspectRatio).roundToInt().toFloat())
        }
        return min(maxWidth, widthDp) to min(maxHeight, heightDp)
    }

    fun decode(file: File, maxPx: Int): Bitmap? {
        if (!file.isFile) return null
        val key = "${file.absolutePath}#${file.lastModified()}#$maxPx"
        bitmapCache.get(key)?.let { return it }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        // Doubling keeps the sample a power of two. For example, 4000x3000 with maxPx 500 has a
        // limit of 1000: the sample goes 1, 2, 4 and stops at 4, decoding about 1000x750.
        while (bounds.outWidth / sampleSize > maxPx * 2 || bounds.outHeight / sampleSize > maxPx * 2) {
            sampleSize = sampleSize shl 1
        }
        // This is a second, full decode. A failure here also returns null without caching.
        var bitmap = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: return null
        val orientation = runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        // Normal and unknown orientations match no branch, so the sampled bitmap is kept as it is.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix.postScale(-1f, 1f)
                bitmap = transformBitmap(bitmap, matrix)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
                bitmap = transformBitmap(bitmap, matrix)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.postScale(1f, -1f)
                bitmap = transformBitmap(bitmap, matrix)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f); matrix.postScale(-1f, 1f)
                bitmap = transformBitmap(bitmap, matrix)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
                bitmap = transformBitmap(bitmap, matrix)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f); matrix.postScale(-1f, 1f)
                bitmap = transformBitmap(bitmap, matrix)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
                bitmap = transformBitmap(bitmap, matrix)
            }
        }
        // A bitmap over 8 MB is still returned but not cached, so a single entry can't push most
        // others out of the 24 MB budget. Cached bitmaps are handed out as the same instance on
        // later hits.
        if (bitmap.allocationByteCount / 1024 <= MAX_SINGLE_ENTRY_KB) bitmapCache.put(key, bitmap)
        return bitmap
    }

    private fun transformBitmap(raw: Bitmap, matrix: Matrix): Bitmap {
        val transformed = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
        // createBitmap may return the source itself. The source is recycled only when a new bitmap
        // was made, so the returned bitmap is never the recycled one.
        if (transformed !== raw) raw.recycle()
        return transformed
    }

    /**
     * These limits are in KB, the same unit sizeOf reports.
     */
    private const val MAX_CACHE_KB = 24 * 1024
    private const val MAX_SINGLE_ENTRY_KB = 8 * 1024
}
