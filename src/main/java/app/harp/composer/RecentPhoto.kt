package app.harp.composer

import android.net.Uri

/** A recent photo offered for attaching, identified by id and content URI. */
data class RecentPhoto(val id: String, val uri: Uri)
