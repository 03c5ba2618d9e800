package app.harp.iwork

/** Единая точка выбора конвертера по расширению/содержимому. */
object IWorkConverter {
    /**
     * This limit counts UTF-8 bytes of the whole name, including ".txt".
     */
    private const val MAX_UPLOAD_NAME_BYTES = 512

    /** Поддерживаемые расширения. */
    fun supports(fileName: String): Boolean = extension(fileName) in setOf("pages", "key", "odt", "ods", "odp")

    /**
     * Its keys send a file to convertOdf, and its values are what the mimetype entry and the
     * manifest are compared against.
     */
    private val ODF_MIME = mapOf(
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
        "odp" to "application/vnd.oasis.opendocument.presentation",
    )

    /**
     * Преобразует документ в обычный текст (`text/plain`).
     */
    fun convert(fileName: String, bytes: ByteArray): ConvertedDocument {
        // Only the text after the last dot counts, so "a.tar.PAGES" gives "pages", and a name
        // without a dot gives "", which matches no supported kind.
        val ext = extension(fileName)
        if (ext in ODF_MIME) return convertOdf(fileName, ext, bytes)
        if (ext !in setOf("pages", "key")) {
            throw IWorkConversionException(IWorkConversionException.Reason.NOT_IWORK)
        }
        if (!SafeZip.isZip(bytes)) throw IWorkConversionException(IWorkConversionException.Reason.NOT_IWORK)

        val zip = SafeZip.read(bytes)
        val keynote = ext == "key"
        val base = baseName(fileName)
        // If Index/Document.iwa is present, the file is read as the newer object format; otherwise
        // the code falls back to the older XML index.
        return if (zip.entry("Index/Document.iwa") != null) {
            val objects = zip.entries.keys.filter { it.startsWith("Index/") && it.endsWith(".iwa") }
                .mapNotNull { path -> zip.entry(path)?.let { path to Iwa.parse(it) } }
                .toMap()
            val main = objects["Index/Document.iwa"].orEmpty()
            // The kind check only looks at payload types in Document.iwa. A .key file needs one of
            // types 1, 2, 4 or 5, and a .pages file needs type 10000.
            val hasText = main.any { obj -> obj.payloads.any { it.type == 10000 } }
            val canonicalApplicationKind = main.any { obj -> obj.payloads.any { it.type in setOf(1, 2, 4, 5) } }
            // If the other app's marker is present, the error is WRONG_KIND; otherwise it is
            // NOT_IWORK. For example, a .key file with only type 10000 gives WRONG_KIND.
            val text = if (keynote) {
                if (!canonicalApplicationKind)
                    throw IWorkConversionException(
                        if (hasText) IWorkConversionException.Reason.WRONG_KIND else IWorkConversionException.Reason.NOT_IWORK,
                    )
                IWorkText.keynote(objects)
            } else {
                if (!hasText)
                    throw IWorkConversionException(
                        if (canonicalApplicationKind) IWorkConversionException.Reason.WRONG_KIND else IWorkConversionException.Reason.NOT_IWORK,
                    )
                IWorkText.pages(objects)
            }
            text(text, base)
        } else {
            // Старый формат iWork хранит плоский XML или вложенный Index.zip.
            val oldIndex = oldIndex(zip)
                ?: throw IWorkConversionException(IWorkConversionException.Reason.NOT_IWORK)
            // The namespace probe stops arbitrary XML that happens to be named index.xml from
            // being parsed as a document.
            if (!looksLikeIWorkXml(oldIndex, keynote)) {
                throw IWorkConversionException(IWorkConversionException.Reason.NOT_IWORK)
            }
            text(IWorkText.xml(oldIndex, keynote), base)
        }
    }

    /**
     * Проверка mimetype и манифеста не даёт ошибочному расширению молча принять другой ODF-тип.
     */
    private fun convertOdf(fileName: String, ext: String, bytes: ByteArray): ConvertedDocument {
        if (!SafeZip.isZip(bytes)) throw IWorkConversionException(IWorkConversionException.Reason.NOT_IWORK)
        val zip = SafeZip.read(bytes)
        // getValue cannot fail here, because convert only calls this method for keys of ODF_MIME.
        val expected = ODF_MIME.getValue(ext)
        val declared = zip.entry("mimetype")?.toString(Charsets.UTF_8)?.trim()
        // When the declared mimetype does not match, another known ODF type named in the mimetype
        // or the manifest gives WRONG_KIND. A missing mimetype is still accepted if the manifest
        // lists the expected type.
        if (declared != expected) {
            val manifest = zip.entry("META-INF/manifest.xml")?.toString(Charsets.UTF_8).orEmpty()
            val otherKnownOdf = ODF_MIME.values.any { it != expected && (declared == it || manifest.contains(it)) }
            if (otherKnownOdf) throw IWorkConversionException(IWorkConversionException.Reason.WRONG_KIND)
            if (!manifest.contains(expected)) {
                throw IWorkConversionException(IWorkConversionException.Reason.NOT_IWORK)
            }
        }
        val content = zip.entry("content.xml")
            ?: throw IWorkConversionException(IWorkConversionException.Reason.NOT_IWORK)
        return text(IWorkText.odf(content, ext), baseName(fileName))
    }

    /**
     * Whitespace-only output counts as no text.
     */
    private fun text(text: String, base: String): ConvertedDocument {
        if (text.isBlank()) throw IWorkConversionException(IWorkConversionException.Reason.NO_READABLE_TEXT)
        return ConvertedDocument(
            text.toByteArray(Charsets.UTF_8),
            uploadName(base, "txt"),
            "text/plain",
        )
    }

    /**
     * The first entry found wins: the root index is tried first, then Index/, then the same names
     * inside a nested Index.zip.
     */
    private fun oldIndex(zip: SafeZip): ByteArray? =
        zip.entry("index.xml") ?: zip.entry("index.apxl") ?: zip.entry("Index/index.xml")
            ?: zip.entry("Index/index.apxl")
            ?: zip.nested("Index.zip")?.let { nested ->
                nested.entry("index.xml") ?: nested.entry("index.apxl")
                    ?: nested.entry("Index/index.xml") ?: nested.entry("Index/index.apxl")
            }

    private fun looksLikeIWorkXml(bytes: ByteArray, keynote: Boolean): Boolean {
        // Only the first 4096 bytes are decoded. That is enough for the ASCII namespace checks,
        // even if a multi-byte character is cut at the boundary.
        val probe = String(bytes, 0, minOf(bytes.size, 4096), Charsets.UTF_8)
        // Пространство имён iWork отличает настоящий документ от произвольного XML.
        if ("developer.apple.com/namespaces/" !in probe) return false
        return if (keynote) "developer.apple.com/namespaces/key" in probe
        else "developer.apple.com/namespaces/sf" in probe
    }

    private fun extension(fileName: String) =
        fileName.substringAfterLast('.', "").lowercase()

    /**
     * "report.pages" gives "report", and ".pages" gives "", which becomes "document".
     */
    private fun baseName(fileName: String) =
        fileName.substringBeforeLast('.', fileName).ifBlank { "document" }

    /**
     * Укорачивает базовое имя, пока имя с расширением в UTF-8 длиннее MAX_UPLOAD_NAME_BYTES байт.
     */
    private fun uploadName(base: String, suffix: String): String {
        var core = base
        // Characters are dropped one at a time from the end. The loop always ends, because an
        // empty core still leaves the 4-byte ".txt".
        while ((core + ".$suffix").toByteArray(Charsets.UTF_8).size > MAX_UPLOAD_NAME_BYTES) {
            core = core.dropLast(1)
        }
        return core.ifBlank { "document" } + ".$suffix"
    }
}
