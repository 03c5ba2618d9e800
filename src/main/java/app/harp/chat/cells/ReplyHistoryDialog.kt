package app.harp.chat.cells

internal fun plainExcerptFromMarkdown(markdown: String, limit: Int = 240): String {
    // The capacity is only a hint. The result can exceed limit because a whole line is appended
    // before the check.
    val output = StringBuilder(minOf(markdown.length, limit))

    for (original in markdown.lineSequence()) {
        // skip blank lines and code fence markers
        val line = original.trim()
        if (line.isEmpty() || line.startsWith("```")) continue

        // remove common line markers without attempting to be a full parser
        var text = line
        // This strips any mix of leading # and > markers, such as "## > text".
        while (text.startsWith("#") || text.startsWith(">")) {
            text = text.drop(1).trim()
        }
        if (text.startsWith("- ") || text.startsWith("* ")) {
            text = text.drop(2).trim()
        }

        // strip inline emphasis and code delimiters
        text = text.replace("**", "")
            .replace("__", "")
            .replace("`", "")
        if (text.isEmpty()) continue

        if (output.isNotEmpty()) output.append(' ')
        output.append(text)

        // Example: limit 240, with 230 characters so far and a 50-character line, returns 281
        // characters.
        if (output.length >= limit) break
    }

    return output.toString()
}
