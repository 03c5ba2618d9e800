package app.harp.providerkit

/** A reference to a previously uploaded provider file. */
data class ProviderFileRef(val fileID: String, val isImage: Boolean)
