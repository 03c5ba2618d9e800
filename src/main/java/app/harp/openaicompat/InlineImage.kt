package app.harp.openaicompat

/** An inline image lifted from a `data:<mime>;base64,<body>` file id. */
internal data class InlineImage(val mimeType: String, val base64: String, val dataUrl: String) {
    companion object {
        /** Parse a provider file id into an inline image source, or null when it is not a base64 data URL. */
        fun parse(fileID: String): InlineImage? {
            if (!fileID.startsWith("data:")) return null
            // The first comma ends the header; everything after it is the payload.
            val comma = fileID.indexOf(',')
            if (comma < 0) return null
            val header = fileID.substring("data:".length, comma)
            if (!header.endsWith(";base64")) return null
            val mime = header.removeSuffix(";base64")
            // Example: "data:image/png;base64,xyz" gives mime image/png and body xyz;
            // "data:;base64,xyz" has no mime and is rejected.
            if (mime.isEmpty()) return null
            val body = fileID.substring(comma + 1)
            if (body.isEmpty()) return null
            return InlineImage(mimeType = mime, base64 = body, dataUrl = fileID)
        }
    }
}
