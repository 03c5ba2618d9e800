/*
 * Holds an uploaded file's id, name and integer size as one value.
 */
package app.harp.providerkit

data class UploadedFile(val id: String, val name: String, val size: Int)
