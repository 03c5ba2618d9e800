/*
 * Lists recent photos by delegating to ChatListMedia with the given context.
 */
package app.harp.chat

import android.content.Context

import app.harp.composer.RecentPhoto

internal fun loadRecentPhotos(context: Context): List<RecentPhoto> = ChatListMedia.recentPhotos(context)
