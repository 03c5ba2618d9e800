package app.harp.composer.attach

/**
 * File names given to picked images, and the MIME type guessed from a file name's extension when
 * the provider reports none. ChatListPicker names its picks the same way.
 */
object AttachmentNames {
    fun camera(epochSeconds: Long): String = "Camera_$epochSeconds.jpg"

    fun photo(epochSeconds: Long): String = "IMG_$epochSeconds.jpg"

    fun mime(name: String): String =
        when (name.substringAfterLast('.', "").lowercase()) {
            "pdf" -> "application/pdf"
            "txt", "text", "log" -> "text/plain"
            "csv" -> "text/csv"
            "tsv" -> "text/tab-separated-values"
            "md", "markdown" -> "text/markdown"
            "htm", "html" -> "text/html"
            "json" -> "application/json"
            "xml" -> "application/xml"
            "rtf" -> "application/rtf"
            "yaml", "yml" -> "application/x-yaml"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "epub" -> "application/epub+zip"
            "mobi" -> "application/x-mobipocket-ebook"
            "azw", "azw3" -> "application/vnd.amazon.ebook"
            "pages" -> "application/x-iwork-pages-sffpages"
            "key" -> "application/x-iwork-keynote-sffkeynote"
            "odt" -> "application/vnd.oasis.opendocument.text"
            "ods" -> "application/vnd.oasis.opendocument.spreadsheet"
            "odp" -> "application/vnd.oasis.opendocument.presentation"
            "bmp" -> "image/bmp"
            "tif", "tiff" -> "image/tiff"
            "webp" -> "image/webp"
            else -> "application/octet-stream"
        }
}
