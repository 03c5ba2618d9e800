package app.harp.composer.attach

import app.harp.chat.ChatListImages
import app.harp.chat.ChatListMedia

/** The media-read permissions and the recent photos: chat's [ChatListMedia] does this job. */
typealias RecentPhotos = ChatListMedia

/** Picked-image normalization: chat's [ChatListImages] does this job. */
internal typealias AttachmentImages = ChatListImages
