/*
 * Works out which media-read permissions apply to the running Android version, reports whether any
 * of them is held, and queries MediaStore for the newest images as RecentPhoto entries. Each entry
 * carries its row id as text plus a content URI. isGranted is built on permissions(), so version
 * rules change in one place.
 */
package app.harp.chat

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import app.harp.composer.RecentPhoto

object ChatListMedia {
    fun permissions(): List<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.READ_MEDIA_IMAGES)
        else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Any rather than all: on Android 14 and later, a user who allowed only selected photos still
     * passes.
     */
    fun isGranted(context: Context): Boolean = permissions().any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun recentPhotos(context: Context, limit: Int = 30): List<RecentPhoto> {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID)
        // When two images share a DATE_ADDED value, the higher _ID comes first, so the order stays
        // stable.
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC"
        // A null cursor skips this block and returns an empty list.
        context.contentResolver.query(collection, projection, null, null, sortOrder)?.use { cursor ->
            val id = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val out = ArrayList<RecentPhoto>(limit)
            // Stops after limit rows without reading further, so a limit of 0 gives an empty list.
            while (out.size < limit && cursor.moveToNext()) {
                val photoId = cursor.getLong(id)
                out.add(RecentPhoto(photoId.toString(), ContentUris.withAppendedId(collection, photoId)))
            }
            return out
        }
        return emptyList()
    }
}
