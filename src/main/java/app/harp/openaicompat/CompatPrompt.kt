/*
 * Turns a chat request into the pieces of prompt text a compatible provider receives beyond the
 * raw turns: the trimmed system prompt, a date-and-language line built from the user context, and
 * grounding text prepended to user turns. The turn pass calls render once for the request's
 * current groundings and once more for each user turn that carries its own snapshot. The object
 * holds only constant limits and lookup tables, so calls share no mutable state and may come in
 * any order.
 */
package app.harp.openaicompat

import app.harp.domain.trimSwift
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextTurn
import app.harp.providerkit.Grounding
import app.harp.providerkit.GroundingSnapshot
import app.harp.providerkit.UserContext
import java.time.LocalDate
import java.util.Locale

/**
 * Converts the chat request (turns, grounding, user context) into prompt text: grounding renders
 * into `<search_results>`/`<webpage>` blocks, user context into a system block, and the system
 * prompt into the `instructions` string.
 */
internal object CompatPrompt {

    /**
     * These three limits cap the prompt size: page content and search snippets are cut by
     * characters, and each search block keeps only its first results.
     */
    private const val MAX_PAGE_CHARS = 8_000
    private const val MAX_SUMMARY_CHARS = 1_500
    private const val MAX_SEARCH_RESULTS = 8
    private val CHINESE_WEEKDAYS = arrayOf("", "", "", "", "", "", "")
    private val ENGLISH_WEEKDAYS = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

    /** The trimmed system prompt, or null when absent or empty. */
    fun instructions(request: ChatRequest): String? =
        request.systemPrompt?.trimSwift()?.takeIf { it.isNotEmpty() }

    /** User-context system block (date and answer language), or null when absent. */
    fun system(context: UserContext?): String? {
        if (context == null) return null
        // The date is taken in the user's own time zone, so near midnight the weekday and date
        // follow the user's clock.
        val localDate = context.date.atZone(context.timeZone).toLocalDate()
        // DayOfWeek.value % 7 maps Sunday to 0, matching the weekday tables.
        val weekday = localDate.dayOfWeek.value % 7
        val date = localDate.isoYmd()
        // The branch follows prefersChinese, and each branch ends with an explicit request to
        // answer in that language.
        return if (context.prefersChinese) {
            "$date ${CHINESE_WEEKDAYS[weekday]}。\n请使用中文回答。"
        } else {
            "Current date: $date, ${ENGLISH_WEEKDAYS[weekday]}.\nPlease answer in English."
        }
    }

    /** Formats the date's year, month and day. */
    private fun LocalDate.isoYmd(): String =
        "".format(Locale.ROOT, year, monthValue, dayOfMonth)

    /**
     * Conversation turns with grounding prepended to user turns: a turn's own snapshot when it
     * carries one, otherwise the current grounding for the latest user turn only.
     */
    fun turns(request: ChatRequest): List<ContextTurn> {
        // With no user turn the index is -1, and the turns come back unchanged without rendering
        // any grounding.
        val lastUserIndex = request.turns.indexOfLast { it is ContextTurn.User }
        if (lastUserIndex < 0) return request.turns
        // Rendered once up front because only the latest user turn can use it; null when there are
        // no groundings or every block is skipped.
        val currentGrounding = render(request.groundings, request.userContext?.prefersChinese == true)
        return request.turns.mapIndexed { index, turn ->
            if (turn !is ContextTurn.User) return@mapIndexed turn
            // A decoded snapshot takes priority, so an earlier turn keeps the sources it was first
            // answered with. For turns [User A with snapshot, Assistant, User B], A gets its
            // snapshot text and B gets the current grounding.
            val snapshot = GroundingSnapshot.decode(turn.artifacts)
            val grounding = if (snapshot != null) {
                render(snapshot.groundings, request.userContext?.prefersChinese == true)
            } else {
                currentGrounding.takeIf { index == lastUserIndex }
            }
            grounding?.let {
                // The grounding goes before the user's words, separated by a blank line; an empty
                // user text becomes the grounding alone.
                val text = if (turn.text.isEmpty()) it else "$it\n\n${turn.text}"
                turn.copy(text = text)
            } ?: turn
        }
    }

    fun render(groundings: List<Grounding>, prefersChinese: Boolean): String? {
        if (groundings.isEmpty()) return null
        val blocks = mutableListOf<String>()
        var hasSearch = false
        for (grounding in groundings) {
            when (grounding) {
                is Grounding.SearchResults -> {
                    val results = grounding.results.take(MAX_SEARCH_RESULTS)
                    // A results list that is empty after the cap adds no block and does not count
                    // as search, so it cannot trigger the citation line.
                    if (results.isEmpty()) continue
                    hasSearch = true
                    val body = buildString {
                        appendLine("<search_results>")
                        // Numbering starts at 1 so that each block label matches the [n] form
                        // asked for in the citation line.
                        results.forEachIndexed { index, result ->
                            append("[webpage ${index + 1} begin]").appendLine()
                            appendLine("title: ${result.title}")
                            appendLine("url: ${result.url}")
                            result.siteName?.takeIf(String::isNotBlank)?.let { appendLine("site: $it") }
                            result.snippet?.takeIf(String::isNotBlank)?.let { appendLine("summary: ${it.take(MAX_SUMMARY_CHARS)}") }
                            append("[webpage ${index + 1} end]").appendLine()
                        }
                        append("</search_results>")
                    }
                    blocks.add(body)
                }
                is Grounding.Page -> {
                    // Blank content drops the whole page block, even when a title is present.
                    if (grounding.content.isBlank()) continue
                    val body = buildString {
                        appendLine("<webpage>")
                        appendLine("url: ${grounding.url}")
                        grounding.title?.takeIf(String::isNotBlank)?.let { appendLine("title: $it") }
                        append("content: ${grounding.content.take(MAX_PAGE_CHARS)}")
                        appendLine()
                        append("</webpage>")
                    }
                    blocks.add(body)
                }
            }
        }
        if (blocks.isEmpty()) return null
        // The citation instruction is added once, at the end, and only after at least one
        // non-empty search block.
        if (hasSearch) {
            blocks.add(if (prefersChinese) "请使用 [n] 标注引用来源。" else "Cite sources as [n].")
        }
        // One search block plus one page gives three parts: search, page, then the citation line,
        // joined by blank lines.
        return blocks.joinToString("\n\n")
    }
}
