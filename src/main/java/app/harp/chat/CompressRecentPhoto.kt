/*
 * Compresses a recent photo from its uri; the result may be null.
 */
package app.harp.chat

import android.content.Context

import app.harp.composer.RecentPhoto

internal fun compressRecentPhoto(context: Context, photo: RecentPhoto): ByteArray? =
    ChatListImages.compress(context, photo.uri)
