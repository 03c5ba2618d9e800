/*
 * Tests IWorkConverter.convert, which turns Pages, Keynote and OpenDocument archives into plain
 * text, using archives built in memory. The builders nest: field and ref write protobuf wire
 * bytes, storage and obj wrap them into archived objects, snappy and iwa pack objects into framed
 * .iwa data, and zip puts the entries into a container. Every test goes through text or convert.
 * The reason helper turns an expected IWorkConversionException into its Reason, so refusals
 * compare with assertEquals.
 */
package app.harp.iwork

import app.harp.iwork.IWorkConversionException.Reason
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class IWorkConverterTest {
    // ---- builders: zip, protobuf, snappy-framed .iwa -------------------------------------------

    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, data) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(data)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * Protobuf base-128 varint for non-negative values: seven bits per byte, lowest first, with
     * the high bit set on every byte but the last, so 300 becomes 0xAC 0x02.
     */
    private fun varint(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var v = value
        while (v >= 0x80) {
            out.write(((v and 0x7f) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
        return out.toByteArray()
    }

    /**
     * Varint field: the tag is the field number shifted left three with wire type 0, followed by
     * the value.
     */
    private fun field(number: Int, value: Long) = varint((number shl 3).toLong()) + varint(value)
    /**
     * Length-delimited field, wire type 2: tag, byte count, then the bytes, so field 2 gets tag
     * 0x12.
     */
    private fun field(number: Int, bytes: ByteArray) = varint((number shl 3 or 2).toLong()) + varint(bytes.size.toLong()) + bytes
    private fun field(number: Int, text: String) = field(number, text.toByteArray())
    /**
     * A reference message holding only the target object id in field 1.
     */
    private fun ref(id: Long) = field(1, id)
    /**
     * A payload of type 2001 whose message holds the kind in field 1 and one field 3 per text
     * fragment.
     */
    private fun storage(kind: Int, vararg fragments: String) =
        2001 to fragments.fold(field(1, kind.toLong())) { acc, f -> acc + field(3, f) }

    /** One archived object: header length, header (id and one entry per payload), then the payloads. */
    private fun obj(id: Long, vararg payloads: Pair<Int, ByteArray>): ByteArray {
        // Each payload adds a field 2 entry recording its type and byte length, which lets the
        // concatenated payloads after the header be split without delimiters.
        val info = payloads.fold(field(1, id)) { acc, (type, bytes) ->
            acc + field(2, field(1, type.toLong()) + field(3, bytes.size.toLong()))
        }
        return payloads.fold(varint(info.size.toLong()) + info) { acc, (_, bytes) -> acc + bytes }
    }

    /** Greedy Snappy block: literals, plus 1-byte-offset copies wherever four or more bytes repeat. */
    private fun snappy(data: ByteArray): ByteArray {
        // The block starts with the uncompressed length. For "la la la la la la" (17 bytes) the
        // output is 17, then a literal "la ", then an 11-byte copy at offset 3 (tag 0x1D, then 3),
        // then a literal " la", because fewer than four bytes remain for another match.
        val out = ByteArrayOutputStream().apply { write(varint(data.size.toLong())) }
        val literal = ByteArrayOutputStream()
        fun flush() {
            // Literal runs go out in chunks of at most 60 bytes, each tagged with its length minus
            // one in the upper six bits and 00 in the low two.
            literal.toByteArray().toList().chunked(60).forEach { out.write((it.size - 1) shl 2); out.write(it.toByteArray()) }
            literal.reset()
        }
        var i = 0
        while (i < data.size) {
            // Finds the smallest backward offset, up to 2047, at which the next four bytes match.
            // Overlapping matches count, so text repeating with period three is found at offset 3.
            val offset = (1..minOf(i, 2047)).firstOrNull { o -> (0 until 4).all { k -> i + k < data.size && data[i + k] == data[i + k - o] } }
            if (offset == null) {
                literal.write(data[i++].toInt())
                continue
            }
            var length = 4
            // Extends the match to at most 11 bytes, the longest a one-byte-offset copy can
            // encode.
            while (length < 11 && i + length < data.size && data[i + length] == data[i + length - offset]) length++
            flush()
            // Copy tag: low bits 01, length minus 4 in bits 2 to 4 and the top three offset bits
            // in bits 5 to 7, followed by the low offset byte.
            out.write(1 or ((length - 4) shl 2) or ((offset shr 8) shl 5))
            out.write(offset and 0xff)
            i += length
        }
        flush()
        return out.toByteArray()
    }

    /** A frame: type (0 Snappy, 1 stored) and a three-byte little-endian length. */
    private fun iwa(vararg objects: ByteArray, compressed: Boolean = true): ByteArray {
        val data = objects.fold(ByteArray(0)) { acc, o -> acc + o }
        val chunk = if (compressed) snappy(data) else data
        val n = chunk.size
        // A 300-byte chunk gets the type byte followed by 0x2C, 0x01, 0x00.
        return byteArrayOf(if (compressed) 0 else 1, n.toByte(), (n shr 8).toByte(), (n shr 16).toByte()) + chunk
    }

    /**
     * Returns the Reason of the expected exception, and fail reports a block that completed
     * normally. The throw after fail only gives the function an end of type Nothing.
     */
    private fun reason(block: () -> Unit): Reason {
        try {
            block()
        } catch (e: IWorkConversionException) {
            return e.reason
        }
        fail("no IWorkConversionException")
        throw AssertionError()
    }

    private fun text(name: String, bytes: ByteArray) = IWorkConverter.convert(name, bytes).data.decodeToString()

    /**
     * Object 1's kind-3 storage and the stylesheet entry do not appear in the expected text, which
     * comes only from object 2's kind-0 storages.
     */
    private val pagesDocument = zip(
        "Index/Document.iwa" to iwa(
            obj(1, 10000 to ByteArray(0), storage(3, "running header")),
            obj(2, storage(0, "Hello\r\n", "world\u0001 ☃  "), storage(0, "la la la la la la")),
        ),
        "Index/DocumentStylesheet.iwa" to iwa(obj(9, storage(0, "style"))),
    )

    /** Show 10 lists nodes 20 (slide 30, child node 23 -> slide 31), 21 (hidden, slide 32) and 22 (slide 30 again). */
    private val keynoteDocument = zip(
        "Index/Document.iwa" to iwa(
            obj(1, 1 to field(2, ref(10))),
            obj(10, 2 to field(3, field(1, ref(20)) + field(1, ref(21)) + field(1, ref(22)))),
            obj(20, 4 to field(2, ref(30)) + field(1, ref(23))),
            obj(21, 4 to field(2, ref(32)) + field(4, 1)),
            obj(22, 4 to field(2, ref(30))),
            obj(23, 4 to field(2, ref(31))),
        ),
        "Index/Slide-30.iwa" to iwa(obj(30, 5 to ByteArray(0), storage(4, "Speaker note"), storage(3, "Title one")), compressed = false),
        "Index/Slide-31.iwa" to iwa(obj(31, 5 to ByteArray(0), storage(3, "Second"))),
        "Index/Slide-32.iwa" to iwa(obj(32, 5 to ByteArray(0), storage(3, "Hidden"))),
    )

    // ---- iWork ---------------------------------------------------------------------------------

    @Test
    fun pagesBodyStoragesBecomePlainText() {
        val converted = IWorkConverter.convert("notes.pages", pagesDocument)
        // Expected trace: CRLF becomes a newline, the control character is dropped, trailing
        // spaces go, and fragments of one storage join directly. The two storages are separated by
        // a blank line, and the repeated la text is decoded from Snappy copies.
        assertEquals("Hello\nworld ☃\n\nla la la la la la", converted.data.decodeToString())
        // The upload takes the base name with .txt and the text/plain type.
        assertEquals("notes.txt" to "text/plain", converted.uploadName to converted.uploadMime)
    }

    @Test
    fun keynoteSlidesFollowTheShowOrderWithNotesAndSkipHiddenOnes() {
        // Node 21 is hidden and skipped, child node 23 follows its parent as Slide 2, and node 22
        // does not repeat slide 30. Slide 30, stored uncompressed, shows its kind-4 fragment under
        // Notes: after its title.
        assertEquals("Slide 1\nTitle one\nNotes:\nSpeaker note\n\nSlide 2\nSecond", text("talk.key", keynoteDocument))
    }

    @Test
    fun iWorkFilesOfTheWrongAppOrUnknownShapeAreRefused() {
        // Content decides the app: a Pages archive under .key, or the reverse, is WRONG_KIND. A
        // non-zip, a zip without Index/Document.iwa and an unsupported extension are each
        // NOT_IWORK.
        assertEquals(Reason.WRONG_KIND, reason { text("notes.key", pagesDocument) })
        assertEquals(Reason.WRONG_KIND, reason { text("talk.pages", keynoteDocument) })
        assertEquals(Reason.NOT_IWORK, reason { text("plain.pages", "not a zip".toByteArray()) })
        assertEquals(Reason.NOT_IWORK, reason { text("empty.pages", zip("Index/Other.iwa" to iwa(obj(1, storage(0, "x"))))) })
        assertEquals(Reason.NOT_IWORK, reason { text("notes.doc", pagesDocument) })
        // Spaces, CRLF and U+FFFC alone count as no readable text.
        val blank = zip("Index/Document.iwa" to iwa(obj(1, 10000 to ByteArray(0), storage(0, " \r\n\uFFFC"))))
        assertEquals(Reason.NO_READABLE_TEXT, reason { text("blank.pages", blank) })
    }

    @Test
    fun damagedOrEscapingArchivesAreUnreadable() {
        val document = iwa(obj(1, 10000 to ByteArray(0), storage(0, "text")))
        // Cutting the last two bytes leaves a frame shorter than its declared length.
        assertEquals(Reason.UNREADABLE, reason { text("cut.pages", zip("Index/Document.iwa" to document.copyOf(document.size - 2))) })
        val badCopy = byteArrayOf(0, 3, 0, 0, 4, 0x05, 0x09)
        // A short hand-built Snappy frame is rejected rather than decoded.
        assertEquals(Reason.UNREADABLE, reason { text("copy.pages", zip("Index/Document.iwa" to badCopy)) })
        // An entry name with a .. segment is refused as unreadable even though it resolves to the
        // expected path.
        assertEquals(Reason.UNREADABLE, reason { text("slip.pages", zip("Index/../Index/Document.iwa" to document)) })
    }

    // ---- OpenDocument --------------------------------------------------------------------------

    private fun odf(mime: String?, body: String, vararg extra: Pair<String, ByteArray>): ByteArray {
        // Wraps the body in content.xml with the text, table and drawing namespaces. A null mime
        // leaves out the mimetype entry, and any extra entries are appended.
        val content = """<?xml version="1.0" encoding="UTF-8"?>
            <office:document-content xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
              xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0"
              xmlns:table="urn:oasis:names:tc:opendocument:xmlns:table:1.0"
              xmlns:draw="urn:oasis:names:tc:opendocument:xmlns:drawing:1.0"><office:body>$body</office:body></office:document-content>"""
        return zip(*(listOfNotNull(mime?.let { "mimetype" to it.toByteArray() }, "content.xml" to content.toByteArray()) + extra).toTypedArray())
    }

    private val textMime = "application/vnd.oasis.opendocument.text"

    @Test
    fun odfTextSheetsAndSlidesBecomePlainText() {
        val odt = odf(textMime, """<office:text><text:h>Title</text:h>
            <text:p>a<text:s text:c="3"/>b<text:tab/>c<text:line-break/>d</text:p><text:p/></office:text>""")
        // text:s with c=3 gives three spaces, and tab and line-break give their characters. The
        // heading and paragraph are separated by a blank line, and the empty paragraph adds
        // nothing.
        assertEquals("Title\n\na   b\tc\nd", text("report.odt", odt))
        val ods = odf("application/vnd.oasis.opendocument.spreadsheet", """<office:spreadsheet><table:table>
            <table:table-row><table:table-cell><text:p>A</text:p></table:table-cell><table:table-cell><text:p>B</text:p></table:table-cell></table:table-row>
            <table:table-row><table:table-cell/><table:table-cell><text:p>C</text:p></table:table-cell></table:table-row>
            <table:table-row><table:table-cell/><table:table-cell/></table:table-row></table:table></office:spreadsheet>""")
        // Cells in a row are joined by tabs and rows by newlines. An empty leading cell still
        // leaves its tab, and a row of only empty cells is dropped.
        assertEquals("A\tB\n\tC", text("sheet.ods", ods))
        val odp = odf("application/vnd.oasis.opendocument.presentation", """<office:presentation>
            <draw:page><draw:frame><text:p>One</text:p></draw:frame></draw:page><draw:page/>
            <draw:page><text:h>Two</text:h><text:p>more</text:p></draw:page></office:presentation>""")
        // The empty middle page gets no number, so the third page becomes Slide 2. Lines within a
        // page are separated by single newlines.
        assertEquals("Slide 1\nOne\n\nSlide 2\nTwo\nmore", text("deck.odp", odp))
    }

    @Test
    fun odfTypeComesFromMimetypeOrManifest() {
        val body = "<office:text><text:p>x</text:p></office:text>"
        // The mimetype entry outranks the .ods extension.
        assertEquals(Reason.WRONG_KIND, reason { text("sheet.ods", odf(textMime, body)) })
        val manifest = "META-INF/manifest.xml" to """<manifest media-type="$textMime"/>""".toByteArray()
        // Without a mimetype entry, the manifest's media-type is used.
        assertEquals("x", text("nomime.odt", odf(null, body, manifest)))
        // With neither entry, or with no content.xml, the archive is not recognized.
        assertEquals(Reason.NOT_IWORK, reason { text("nomime.odt", odf(null, body)) })
        assertEquals(Reason.NOT_IWORK, reason { text("empty.odt", zip("mimetype" to textMime.toByteArray())) })
        // Malformed XML and a DOCTYPE declaring an external entity both end as UNREADABLE rather
        // than yielding text.
        assertEquals(Reason.UNREADABLE, reason { text("broken.odt", zip("mimetype" to textMime.toByteArray(), "content.xml" to "<a><b></a>".toByteArray())) })
        val entity = """<?xml version="1.0"?><!DOCTYPE a [<!ENTITY e SYSTEM "file:///etc/hostname">]><a>&e;</a>"""
        assertEquals(Reason.UNREADABLE, reason { text("entity.odt", zip("mimetype" to textMime.toByteArray(), "content.xml" to entity.toByteArray())) })
    }
}
