/*
 * compress reads the URI three times: once for the bounds, once for a sampled decode, and once for
 * EXIF orientation. It then bakes in the rotation or flip, scales the long side down to at most
 * MAX_SIDE, and encodes JPEG at quality 80. An unreadable size or a failed decode gives null, as
 * do IOException and SecurityException. Each intermediate bitmap is recycled as soon as a
 * replacement exists, and the final one is recycled after encoding.
 */
package app.harp.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Picked-image normalization: decodes a URI, bakes in the EXIF orientation,
 * downscales and re-encodes as JPEG. */
internal object ChatListImages {
    /**
     * MAX_SIDE is the long-edge cap, used both to pick the decode sample and for the final exact
     * scale.
     */
    private const val MAX_SIDE = 2048
    private const val JPEG_QUALITY = 80

    fun compress(
        context: Context,
        uri: Uri,
    ): ByteArray? =
        try {
            compressDecoder(context, uri)
        } catch (_: IOException) {
            // Only these two exception types become null; any other exception propagates to the
            // caller.
            null
        } catch (_: SecurityException) {
            null
        }

    private fun compressDecoder(
        context: Context,
        uri: Uri,
    ): ByteArray? {
        val resolver = context.contentResolver

        // Bounds first, then decode at a scale that roughly fits the final side.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. If no size
        // was read, the check below returns null.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) return null

        val decodeOptions =
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize(width, height)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        val bitmap =
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
                ?: return null

        val orientation =
            resolver.openInputStream(uri)?.use { stream ->
                ExifInterface(stream)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        val oriented = applyOrientation(bitmap, orientation)
        // Recycles only when a new bitmap was made; the identity check keeps the bitmap still in
        // use alive.
        if (oriented !== bitmap) bitmap.recycle()
        val scaled = scaleDown(oriented)
        if (scaled !== oriented) oriented.recycle()
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        scaled.recycle()
        return out.toByteArray()
    }

    /** Largest power-of-two decode sample that keeps decoded side >= [MAX_SIDE]. */
    private fun sampleSize(
        width: Int,
        height: Int,
    ): Int {
        var sample = 1
        // For 6000x4000, 6000/2=3000 is at least 2048, so sample becomes 2. Then 6000/4=1500 is
        // below 2048, so the loop stops. The decode is about 3000x2000, and scaleDown then yields
        // 2048x1365.
        while (maxOf(width, height) / (sample * 2) >= MAX_SIDE) sample *= 2
        return sample
    }

    /** Exact final downscale to the 2048-pixel long-edge boundary. */
    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val longSide = maxOf(bitmap.width, bitmap.height)
        if (longSide <= MAX_SIDE) return bitmap
        val ratio = MAX_SIDE.toFloat() / longSide.toFloat()
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt().coerceAtLeast(1),
            (bitmap.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
    }

    /** Bakes the EXIF orientation into the pixels; unknown values leave the bitmap untouched. */
    private fun applyOrientation(
        bitmap: Bitmap,
        orientation: Int,
    ): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            // A rotation of -90 degrees is the same as 270.
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                // postScale applies the mirror after the rotation, which gives the transposed
                // layout.
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
