/*
 * Converts iWork IWA object archives, iWork XML and OpenDocument XML into plain text. The IWA
 * paths, pages and keynote, both get text from storages, which reads storage-typed payloads and
 * passes their text through clean. keynote also follows reference fields from a document archive
 * through a show graph and slide nodes to fix the slide order. The XML paths share parseXml, which
 * turns any parse failure into an UNREADABLE conversion exception, and paragraphsIn with textOf,
 * which collect cleaned paragraph text. Each public entry point returns its result through limit,
 * which throws once the UTF-8 size exceeds MAX_TEXT_BYTES.
 */
package app.harp.iwork

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

internal object IWorkText {
    private const val TEXT_NS = "urn:oasis:names:tc:opendocument:xmlns:text:1.0"
    private const val TABLE_NS = "urn:oasis:names:tc:opendocument:xmlns:table:1.0"
    private const val DRAW_NS = "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0"
    private const val SF_NS = "http://developer.apple.com/namespaces/sf"
    /**
     * Only payloads of these two types are read as text storages by storages; payloads of any
     * other type are skipped.
     */
    private const val STORAGE_TYPE = 2001
    private const val STORAGE_TYPE_ALT = 2005
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes. limit counts UTF-8 bytes, not characters, so text made of
     * 3-byte characters reaches the cap at about 2.8 million characters.
     */
    private const val MAX_TEXT_BYTES = 8 * 1024 * 1024

    // ---- iWork (Pages / Numbers / Keynote) ------------------------------

    /**
     * Pages / Numbers: extract and order the visible text storages from the document IWA files.
     * Falls back to the other non-auxiliary IWA files when the main document has no body text.
     */
    fun pages(files: Map<String, List<Iwa.Object>>): String {
        val document = storages(files["Index/Document.iwa"] ?: emptyList())
        val all = if (document.any { it.kind == 0 && it.text.isNotBlank() }) {
            document
        } else {
            files.entries
                .filter { (name, _) -> name.startsWith("Index/") && name.endsWith(".iwa") && !auxiliary(name) }
                .flatMap { storages(it.value) }
        }
        // If any non-blank kind-0 storage exists, only those are kept. Otherwise every non-blank
        // storage is kept except kinds 1 and 2.
        val body = if (all.any { it.kind == 0 && it.text.isNotBlank() }) {
            all.filter { it.kind == 0 && it.text.isNotBlank() }
        } else {
            all.filter { it.text.isNotBlank() && it.kind != 1 && it.kind != 2 }
        }
        // Order numbers restart for each file, and sortedBy is stable, so storages interleave by
        // position within their files. For example, [A0, B1] from one file and [C0] from the next
        // give A, C, B. distinct keeps the first copy of repeated text.
        return limit(body.sortedBy { it.order }.map { it.text }.distinct().joinToString("\n\n"))
    }

    /**
     * Keynote: emit slides in presentation order, taken from the show graph referenced by the
     * DocumentArchive. Speaker notes stay with their slide and are listed after its body text.
     */
    fun keynote(files: Map<String, List<Iwa.Object>>): String {
        // An identifier that appears in more than one file maps to the object and file name that
        // come last in the map's iteration.
        val byId = mutableMapOf<Long, Iwa.Object>()
        val filesById = mutableMapOf<Long, String>()
        files.forEach { (name, objects) ->
            objects.forEach { object_ ->
                byId[object_.identifier] = object_
                filesById[object_.identifier] = name
            }
        }
        val document = files["Index/Document.iwa"] ?: emptyList()
        // The archive is the first Document.iwa object that carries a type-1 payload.
        // documentArchiveShow reads its field 2 reference to get the show id.
        val show = document.firstOrNull { object_ -> object_.payloads.any { it.type == 1 } }
        val showId = show?.let(::documentArchiveShow)
        // If there is no show id, or no object has that id, the first Document.iwa object with a
        // type-2 payload is used as the graph.
        val graph = showId?.let { byId[it] }
            ?: document.firstOrNull { object_ -> object_.payloads.any { it.type == 2 } }
        val order = mutableListOf<Long>()
        val seen = mutableSetOf<Long>()
        val roots = graph
            ?.let(::slideRefs)
            .orEmpty()
        // Each root is walked depth-first. seen is shared across roots, so a node reached from two
        // roots is visited only once.
        roots.forEach { visitSlideRef(it, byId, order, seen) }
        if (order.isEmpty()) {
            // When the show graph yields no slides, fall back to direct slide nodes in archive order.
            files.forEach { (name, objects) ->
                if (name.startsWith("Index/TemplateSlide")) return@forEach
                objects.forEach { object_ ->
                    if (object_.payloads.any { it.type == 4 }) {
                        val slide = slideNodeSlide(object_)
                        // A slide is added only when its target object carries a type-5 or type-6
                        // payload. seen.add runs last, so an id is marked only when the other
                        // checks pass.
                        if (slide != null && byId[slide]?.payloads?.any { it.type == 5 || it.type == 6 } == true && seen.add(slide)) {
                            order += slide
                        }
                    }
                }
            }
        }
        val slides = mutableListOf<String>()
        // visitSlideRef appends slide ids without checking for repeats, so two nodes that point at
        // the same slide would list it twice; distinct keeps the first.
        order.distinct().forEach { slideId ->
            val name = filesById[slideId] ?: return@forEach
            if (name.startsWith("Index/TemplateSlide")) return@forEach
            // Text comes from the whole IWA file that holds the slide object, not from that object
            // alone.
            val storages = storages(files[name] ?: emptyList()).filter { it.text.isNotBlank() }
            if (storages.isEmpty()) return@forEach
            // Storages of kind 4 are listed as notes; every other kind is body text. Each group is
            // ordered by position in the file.
            val body = storages.filter { it.kind != 4 }.sortedBy { it.order }.map { it.text }.distinct()
            val notes = storages.filter { it.kind == 4 }.sortedBy { it.order }.map { it.text }.distinct()
            if (body.isNotEmpty() || notes.isNotEmpty()) {
                slides += buildString {
                    append("Slide ")
                    // Numbering uses slides.size + 1, so slides with no text leave no gaps. If the
                    // third slide in order is empty, the fourth is labelled "Slide 3".
                    append(slides.size + 1)
                    if (body.isNotEmpty()) append('\n').append(body.joinToString("\n"))
                    if (notes.isNotEmpty()) append("\nNotes:\n").append(notes.joinToString("\n"))
                }
            }
        }
        return limit(slides.joinToString("\n\n"))
    }

    /**
     * iWork XML: slide paragraphs for presentations, otherwise the paragraphs of the body text
     * storages, or of the whole document when no body storage is present.
     */
    fun xml(bytes: ByteArray, presentation: Boolean): String {
        val document = parseXml(bytes)
        val output = mutableListOf<String>()
        if (presentation) {
            // The "*" wildcard matches slide elements in any namespace, returned in document
            // order.
            val slides = document.getElementsByTagNameNS("*", "slide")
            for (index in 0 until slides.length) {
                val slide = slides.item(index) as? Element ?: continue
                val paragraphs = paragraphsIn(slide, setOf("p"))
                if (paragraphs.isNotEmpty()) output += "Slide ${output.size + 1}\n" + paragraphs.joinToString("\n")
            }
        } else {
            val storages = document.getElementsByTagNameNS("*", "text-storage")
            val bodies = mutableListOf<Element>()
            for (index in 0 until storages.length) {
                val storage = storages.item(index) as? Element ?: continue
                // If the namespaced lookup returns empty, the attribute is looked up by its
                // literal qualified name sf:kind.
                val kind = storage.getAttributeNS(SF_NS, "kind").ifEmpty { storage.getAttribute("sf:kind") }
                if (kind == "body") bodies += storage
            }
            if (bodies.isNotEmpty()) {
                output += bodies.flatMap { paragraphsIn(it, setOf("p")) }
            } else {
                // A document with no root element gives an empty string.
                val root = document.documentElement ?: return limit("")
                output += paragraphsIn(root, setOf("p"))
            }
        }
        return limit(output.joinToString("\n\n"))
    }

    /**
     * kind comes from field 1, or is 3 when field 1 is absent. order is the storage payload's
     * position within the list passed to storages.
     */
    private data class Storage(val kind: Int, val text: String, val order: Int)

    /**
     * Extracts only storage-typed text records. Field 1 is the storage kind and field 3 the
     * visible-character run; it may arrive as several length-delimited fragments. Unknown metadata
     * strings are not inspected.
     */
    private fun storages(objects: List<Iwa.Object>): List<Storage> {
        val result = mutableListOf<Storage>()
        var order = 0
        objects.forEach { object_ ->
            object_.payloads.forEach { payload ->
                if (payload.type == STORAGE_TYPE || payload.type == STORAGE_TYPE_ALT) {
                    // Kind 3 stays when field 1 is missing or carries no varint.
                    var kind = 3
                    val fragments = mutableListOf<String>()
                    Iwa.fields(payload.bytes).forEach { field ->
                        when (field.number) {
                            // If field 1 repeats, the last value wins.
                            1 -> kind = field.varint?.toInt() ?: kind
                            // Each field-3 fragment is decoded as UTF-8 on its own, and the
                            // fragments are joined in field order.
                            3 -> field.bytes?.let { fragments += String(it, StandardCharsets.UTF_8) }
                        }
                    }
                    val cleaned = clean(fragments.joinToString(""))
                    if (cleaned.isNotEmpty()) result += Storage(kind, cleaned, order)
                    // order advances even when the cleaned text is empty, so positions still count
                    // every storage payload.
                    order += 1
                }
            }
        }
        return result
    }

    private fun documentArchiveShow(archive: Iwa.Object): Long? {
        val payload = archive.payloads.firstOrNull { it.type == 1 } ?: return null
        // Field 2 must be length-delimited. It holds a reference message whose id referenceId
        // reads.
        val showRef = Iwa.fields(payload.bytes).firstOrNull { it.number == 2 && it.wireType == 2 }?.bytes
        return showRef?.let(::referenceId)
    }

    private fun slideRefs(show: Iwa.Object): List<Long> {
        val payload = show.payloads.firstOrNull { it.type == 2 } ?: return emptyList()
        // Every length-delimited field of the nested field-3 message is treated as a slide
        // reference. Entries without a field-1 varint are dropped by referenceId.
        val graph = Iwa.fields(payload.bytes).firstOrNull { it.number == 3 && it.wireType == 2 }?.bytes ?: return emptyList()
        return Iwa.fields(graph).mapNotNull { field ->
            if (field.wireType == 2) field.bytes?.let(::referenceId) else null
        }
    }

    private fun visitSlideRef(
        ref: Long,
        byId: Map<Long, Iwa.Object>,
        output: MutableList<Long>,
        visited: MutableSet<Long>,
    ) {
        // Marking the id before anything else stops cycles and repeat visits, including for nodes
        // that later turn out to be hidden.
        if (!visited.add(ref)) return
        val object_ = byId[ref] ?: return
        if (object_.payloads.any { it.type == 4 }) {
            // A node is hidden when field 4 of its type-4 payload is a non-zero varint. A hidden
            // node skips both its own slide and all of its child references.
            val hidden = object_.payloads.first { it.type == 4 }.bytes.let { data ->
                Iwa.fields(data).any { it.number == 4 && (it.varint ?: 0L) != 0L }
            }
            if (hidden) return
            slideNodeSlide(object_)?.let { slide ->
                if (byId[slide] != null) output += slide
            }
            val payload = object_.payloads.first { it.type == 4 }
            // Children in field 1 are visited after the node's own slide is appended, which gives
            // pre-order output.
            Iwa.fields(payload.bytes)
                .filter { it.number == 1 && it.wireType == 2 }
                .mapNotNull { it.bytes?.let(::referenceId) }
                .forEach { visitSlideRef(it, byId, output, visited) }
        } else if (object_.payloads.any { it.type == 5 || it.type == 6 }) {
            output += ref
        }
    }

    private fun slideNodeSlide(node: Iwa.Object): Long? {
        val payload = node.payloads.firstOrNull { it.type == 4 } ?: return null
        val slide = Iwa.fields(payload.bytes).firstOrNull { it.number == 2 && it.wireType == 2 }?.bytes
        return slide?.let(::referenceId)
    }

    /**
     * The id is the varint in field 1, read as wire type 0. The result is null when that field is
     * absent.
     */
    private fun referenceId(bytes: ByteArray): Long? =
        Iwa.fields(bytes).firstOrNull { it.number == 1 && it.wireType == 0 }?.varint

    private fun auxiliary(name: String): Boolean = name.startsWith("Index/DocumentStylesheet") ||
        name.startsWith("Index/DocumentMetadata") || name.startsWith("Index/Metadata") ||
        name.startsWith("Index/ViewState") || name.startsWith("Index/CalculationEngine") ||
        name.startsWith("Index/AnnotationAuthorStorage")

    private fun clean(raw: String): String {
        // CRLF is replaced first so it becomes a single newline; lone CR characters are replaced
        // afterward.
        val normalized = raw.replace("\r\n", "\n").replace('\r', '\n')
        val filtered = buildString(normalized.length) {
            normalized.forEach { character ->
                when {
                    // U+FFFC, the object replacement character, is dropped. Other control
                    // characters and DEL are also dropped, except newline and tab.
                    character == '\uFFFC' -> Unit
                    character == '\n' || character == '\t' -> append(character)
                    character.code < 0x20 || character.code == 0x7F -> Unit
                    else -> append(character)
                }
            }
        }
        // Trailing whitespace is trimmed from each line, and runs of three or more newlines shrink
        // to one blank line. For example, "a  \n\n\n\nb" becomes "a\n\nb".
        return filtered.lineSequence().joinToString("\n") { it.trimEnd() }
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    // ---- OpenDocument (ODF) text ----------------------------------------

    /**
     * Render an OpenDocument XML member to text: numbered slides for odp, tab-separated rows per
     * table for ods, and paragraphs and headings otherwise. Malformed XML is reported as unreadable.
     */
    fun odf(bytes: ByteArray, extension: String): String {
        val document = parseXml(bytes)
        val root = document.documentElement ?: return limit("")
        val output = mutableListOf<String>()

        // The extension is compared exactly, so it must be lower case to match odp or ods.
        if (extension == "odp") {
            // Each `draw:page` is one slide, numbered in document order.
            val pages = document.getElementsByTagNameNS(DRAW_NS, "page")
            for (index in 0 until pages.length) {
                val page = pages.item(index) as? Element ?: continue
                val slide = paragraphsIn(page, setOf("p", "h"))
                if (slide.isNotEmpty()) output += "Slide ${output.size + 1}\n" + slide.joinToString("\n")
            }
        } else if (extension == "ods") {
            val tables = document.getElementsByTagNameNS(TABLE_NS, "table")
            for (tableIndex in 0 until tables.length) {
                val table = tables.item(tableIndex) as? Element ?: continue
                val rowsOut = mutableListOf<String>()
                val rows = table.getElementsByTagNameNS(TABLE_NS, "table-row")
                for (rowIndex in 0 until rows.length) {
                    val row = rows.item(rowIndex) as? Element ?: continue
                    val cells = row.getElementsByTagNameNS(TABLE_NS, "table-cell")
                    val cellOut = mutableListOf<String>()
                    for (cellIndex in 0 until cells.length) {
                        val cell = cells.item(cellIndex) as? Element ?: continue
                        // An empty cell still adds an empty entry, which keeps the column
                        // positions. A cell with several paragraphs joins them with newlines.
                        cellOut += paragraphsIn(cell, setOf("p", "h")).joinToString("\n")
                    }
                    // trimEnd removes the tabs left by empty trailing cells, so cells "a", "", ""
                    // become "a". A row of only empty cells is dropped.
                    val line = cellOut.joinToString("\t").trimEnd()
                    if (line.isNotEmpty()) rowsOut += line
                }
                if (rowsOut.isNotEmpty()) output += rowsOut.joinToString("\n")
            }
        } else {
            // Any other extension is rendered as the paragraphs and headings under the root.
            output += paragraphsIn(root, setOf("p", "h"))
        }
        return limit(output.joinToString("\n\n"))
    }

    private fun parseXml(bytes: ByteArray): Document {
        val factory = DocumentBuilderFactory.newInstance()
        // Namespace awareness is needed for getElementsByTagNameNS and for localName to be filled
        // in.
        factory.isNamespaceAware = true
        factory.isExpandEntityReferences = false
        // With DOCTYPE disallowed, a document that declares one fails to parse and is reported as
        // UNREADABLE.
        setFeatureIfSupported(factory, "http://apache.org/xml/features/disallow-doctype-decl", true)
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false)
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false)
        return try {
            factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
        } catch (error: Exception) {
            // Every exception, including I/O errors, becomes UNREADABLE, and the original cause is
            // not attached.
            throw unreadable()
        }
    }

    private fun setFeatureIfSupported(factory: DocumentBuilderFactory, name: String, value: Boolean) {
        try {
            // Unsupported features throw ParserConfigurationException. That exception is ignored
            // so parsing still goes ahead with the settings that did apply.
            factory.setFeature(name, value)
        } catch (ignored: ParserConfigurationException) {
            // Features this parser does not support are skipped.
        }
    }

    /**
     * A matching element contributes its full text through textOf and is not searched further. A
     * nested paragraph is therefore included only in its outer paragraph's text.
     */
    private fun paragraphsIn(parent: Element, names: Set<String>): List<String> {
        val output = mutableListOf<String>()
        fun visit(element: Element) {
            val children = element.childNodes
            for (index in 0 until children.length) {
                val child = children.item(index)
                if (child is Element) {
                    // localName is null for nodes built without namespace support, so the part
                    // after the colon is used instead.
                    val local = child.localName ?: child.nodeName.substringAfter(':')
                    if (local in names) {
                        clean(textOf(child)).takeIf(String::isNotEmpty)?.let(output::add)
                    } else {
                        visit(child)
                    }
                }
            }
        }
        visit(parent)
        return output
    }

    private fun textOf(element: Element): String {
        val output = StringBuilder()
        fun visit(node: Node) {
            // Text and CDATA content are appended. Comments, processing instructions and other
            // node types add nothing.
            if (node.nodeType == Node.TEXT_NODE || node.nodeType == Node.CDATA_SECTION_NODE) {
                output.append(node.nodeValue ?: "")
                return
            }
            if (node.nodeType != Node.ELEMENT_NODE) return
            val child = node as Element
            val local = child.localName ?: child.nodeName.substringAfter(':')
            // tab and line breaks become control characters, s becomes runs of spaces, and
            // ghost-text is skipped together with its children. Any other element is read
            // recursively.
            when (local) {
                "tab" -> output.append('\t')
                "line-break", "br" -> output.append('\n')
                "s" -> {
                    // The count comes from the c attribute, clamped to between 1 and 64. A missing
                    // or non-numeric value gives 1, and c="200" gives 64 spaces.
                    val count = child.getAttributeNS(TEXT_NS, "c").ifEmpty { child.getAttribute("text:c") }
                        .toIntOrNull()?.coerceIn(1, 64) ?: 1
                    output.append(" ".repeat(count))
                }
                "ghost-text" -> Unit
                else -> {
                    val children = child.childNodes
                    for (index in 0 until children.length) visit(children.item(index))
                }
            }
        }
        visit(element)
        return output.toString()
    }

    private fun limit(text: String): String {
        // The check measures UTF-8 bytes, so it throws TEXT_TOO_LARGE from each public entry point
        // rather than truncating the text.
        if (text.toByteArray(StandardCharsets.UTF_8).size > MAX_TEXT_BYTES) {
            throw IWorkConversionException(IWorkConversionException.Reason.TEXT_TOO_LARGE)
        }
        return text
    }

    private fun unreadable() = IWorkConversionException(IWorkConversionException.Reason.UNREADABLE)
}
