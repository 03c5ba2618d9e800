/*
 * Turns a conversation path into the list of turns sent to a provider, keeping the total size
 * within a budget and building requests that summarize older history. usableRounds pairs each user
 * node with a usable assistant reply, and activeHistoryRounds skips rounds already covered by a
 * summary, then drops the oldest rounds until the rest fit. assemble converts those rounds into
 * ContextTurns and may fold imported rounds into a transcript on the next user turn; it then
 * prepends any summary and an omission note to the first turn. plan decides whether existing
 * summaries are enough or a compaction is needed, and nextSummaryBatch and summaryRequest build
 * the summarization prompt. All sizes use weightedLength, and escape keeps embedded text from
 * closing the wrapper tags.
 */
package app.harp.contextkit

import app.harp.domain.ContextLength
import app.harp.domain.ContextSummary
import app.harp.domain.ProviderID
import app.harp.domain.isSwiftBlank
import app.harp.providerkit.ContextCapabilities
import app.harp.providerkit.ContextTurn
import app.harp.providerkit.ProviderFileRef

/**
 * Sizes in this class are weighted character units rather than tokens; charsPerToken and
 * TRIGGER_RATIO turn a token limit into that unit.
 */
class ContextAssembler(
    val provider: ProviderID,
    val capabilities: ContextCapabilities,
    val charsPerToken: Double = 2.0,
    val maxContextTokens: Int = capabilities.maxContextTokens,
) {
    /**
     * Imported assistant turns are replayed as real turns only when the provider accepts assistant
     * messages that carry no reasoning; otherwise they are folded into user text.
     */
    fun defaultStrategy(): ImportStrategy = if (capabilities.acceptsAssistantWithoutReasoning) {
        ImportStrategy.NATIVE_REPLAY
    } else {
        ImportStrategy.FOLD_INTO_USER
    }

    /**
     * Cost of one round is the weighted length of its user text plus its assistant text.
     */
    private fun size(r: Round): Long =
        (Companion.weightedLength(r.user.contextText) + Companion.weightedLength(r.assistant.contextText))
    /**
     * Returns whatever artifact the node holds for this assembler's provider; the result may be
     * null.
     */
    fun artifactsOf(node: app.harp.domain.MessageNode): ByteArray? = node.artifact(provider)

    fun assemble(
        history: List<app.harp.domain.MessageNode>,
        question: ContextTurn,
        strategy: ImportStrategy? = null,
        fileRefs: (app.harp.domain.MessageNode) -> List<ProviderFileRef> = { emptyList() },
        length: ContextLength = ContextLength.FULL,
        summary: ContextSummary? = null,
        systemPrompt: String? = null,
    ): AssembledContext {
        val strategy = strategy ?: defaultStrategy()
        var summaryBlock = ""
        // An Assistant question contributes no text to the budget, because only a User question's
        // text is measured.
        val (rounds, dropped) = activeHistoryRounds(
            history = history,
            questionText = (question as? ContextTurn.User)?.text.orEmpty(),
            length = length,
            summary = summary,
            systemPrompt = systemPrompt,
        )
        val turns = mutableListOf<ContextTurn>()
        // Imported rounds waiting to be folded into the next user turn as a transcript.
        val pending = mutableListOf<Round>()
        // Rounds are visited oldest first, so any folded transcript lists imported rounds in their
        // original order.
        for (r in rounds) {
            val imported = r.assistant.isImported || r.user.isImported
            if (imported && strategy == ImportStrategy.FOLD_INTO_USER) {
                pending += r
                continue
            }
            // A native round flushes any folded imported rounds ahead of its own user text, so the
            // transcript stays just before the point where it occurred.
            val uText = flushTranscript(pending, r.user.contextText)
            turns += ContextTurn.User(uText, fileRefs(r.user), artifactsOf(r.user))
            turns += ContextTurn.Assistant(r.assistant.contextText, artifactsOf(r.assistant))
        }
        // Folded rounds still pending after the loop attach to the question; for an Assistant
        // question they become a separate user turn with an empty body.
        when (question) {
            is ContextTurn.User -> {
                val qText = flushTranscript(pending, question.text)
                turns += ContextTurn.User(qText, question.fileIDs, question.artifacts)
            }
            is ContextTurn.Assistant -> {
                if (pending.isNotEmpty()) turns += ContextTurn.User(flushTranscript(pending, ""), emptyList())
                turns += question
            }
        }
        // Only turns[0] is checked: if it is an Assistant turn, the note and summary are not
        // added.
        val firstUser = turns.firstOrNull()
        if ((dropped > 0 || summary != null) && firstUser is ContextTurn.User) {
            var note = ""
            if (dropped > 0) {
                note = "（较早的 $dropped 轮对话因超出上下文长度已省略 / $dropped earlier rounds omitted）\n\n"
            }
            if (summary != null) {
                summaryBlock =
                    "<conversation_summary note=\"以下是本对话较早部分的摘要 / Summary of the earlier part of this conversation\">\n" +
                        Companion.escape(summary.text) + "\n</conversation_summary>\n\n"
            }
            // The summary block comes first, then the omission note, then the original text; with
            // dropped = 3 the note reports three omitted rounds.
            turns[0] = firstUser.copy(text = summaryBlock + note + firstUser.text)
        }
        return AssembledContext(turns, strategy, dropped)
    }

    /**
     * Clears pending as a side effect, so each imported round is emitted only once; with no
     * pending rounds the user text is returned unchanged.
     */
    private fun flushTranscript(pending: MutableList<Round>, userText: String): String {
        if (pending.isEmpty()) return userText
        val lines = pending.joinToString("\n") { r ->
            "<turn role=\"user\">${Companion.escape(r.user.contextText)}</turn>\n" +
                "<turn role=\"assistant\">${Companion.escape(r.assistant.contextText)}</turn>"
        }
        pending.clear()
        return "<imported_conversation source=\"chat.deepseek.com\" note=\"以下为用户导入的历史对话，仅供参考 / The following is an imported conversation history for reference\">\n" +
            lines + "\n</imported_conversation>\n\n" + userText
    }

    data class ActiveHistory(val rounds: List<Round>, val dropped: Int)

    fun activeHistoryRounds(
        history: List<app.harp.domain.MessageNode>,
        questionText: String,
        length: ContextLength = ContextLength.FULL,
        summary: ContextSummary? = null,
        systemPrompt: String? = null,
    ): ActiveHistory {
        val all = Companion.usableRounds(history)
        /**
         * Rounds before the one whose user id matches summary.boundaryID are represented by the
         * summary; if no round matches, start is all.size and every round is skipped.
         */
        val start = if (summary != null) all.indexOfFirst { it.user.id == summary.boundaryID }.takeIf { it >= 0 } ?: all.size else 0
        val active = all.drop(start).toMutableList()
        val budget = budgetChars(length)
        /**
         * Question, system prompt and summary always go out, so their cost is fixed and is never
         * reduced by dropping rounds.
         */
        val fixed = Companion.weightedLength(questionText) +
            (systemPrompt?.let { Companion.weightedLength(it) } ?: 0L) +
            (summary?.text?.let { Companion.weightedLength(it) } ?: 0L)
        var total = active.sumOf { size(it) } + fixed
        var dropped = 0
        // Drop the oldest rounds until everything fits the budget.
        while (total > budget && active.isNotEmpty()) {
            total -= size(active.removeAt(0))
            dropped++
        }
        return ActiveHistory(rounds = active, dropped = dropped)
    }

    fun budgetChars(length: ContextLength): Long {
        // Example: 100000 requested tokens with maxContextTokens 64000 and charsPerToken 2.0 gives
        // 64000 × 2.0 × 0.8 = 102400 units.
        val effective = minOf(length.tokens, maxContextTokens)
        return (effective * charsPerToken * TRIGGER_RATIO).toLong()
    }

    data class Round(val user: app.harp.domain.MessageNode, val assistant: app.harp.domain.MessageNode)

    fun plan(
        history: List<app.harp.domain.MessageNode>,
        questionID: String,
        questionText: String,
        length: ContextLength,
        summaries: Map<String, ContextSummary>,
        systemPrompt: String? = null,
    ): ContextPlan {
        val active = Companion.usableRounds(history)
        val budget = budgetChars(length)
        val question = Companion.weightedLength(questionText)
        val systemCost = question + (systemPrompt?.let { Companion.weightedLength(it) } ?: 0L)
        /**
         * If the whole history fits with no summary, no compaction is needed.
         */
        if (active.sumOf { size(it) } + systemCost <= budget) return ContextPlan.Ready(null)
        val head = summaries[questionID]
        /**
         * A summary keyed by the question's id stands for all earlier history, so only its cost
         * and the system cost are checked.
         */
        if (head != null && Companion.weightedLength(head.text) + systemCost <= budget) return ContextPlan.Ready(head)
        /**
         * Finds the newest round whose user id has a stored summary; that summary covers the
         * rounds before it, and the tail starts at that round.
         */
        val anchor = active.indices.lastOrNull { summaries[active[it].user.id] != null }
        var base: ContextSummary? = null
        var tail = active
        if (anchor != null) {
            base = summaries.getValue(active[anchor].user.id)
            tail = active.drop(anchor)
        }
        val tailCost = tail.sumOf { size(it) }
        if (base != null && Companion.weightedLength(base.text) + tailCost + systemCost <= budget) {
            return ContextPlan.Ready(base)
        }
        // Keep the newest rounds that fit in the keep budget; everything before them gets summarized.
        val keepBudget = (budget * KEEP_RATIO).toLong() - systemCost
        var kept = 0L
        var keepFrom = tail.size
        /**
         * Walks back from the newest round and stops at the first round that does not fit, so the
         * kept rounds are always contiguous. Example: keepBudget 300 with sizes [500, 200, 150]
         * keeps only the last round, so keepFrom is 2.
         */
        for (j in tail.indices.reversed()) {
            val s = size(tail[j])
            if (kept + s <= keepBudget) {
                kept += s
                keepFrom = j
            } else {
                break
            }
        }
        /**
         * keepFrom is 0 only when the whole tail fits the keep budget, which leaves nothing to
         * summarize.
         */
        if (keepFrom == 0) return ContextPlan.Ready(base)
        return ContextPlan.Compact(
            base,
            tail.take(keepFrom),
            if (keepFrom == tail.size) questionID else tail[keepFrom].user.id,
        )
    }

    /**
     * Takes consecutive rounds from fromIndex while the previous summary plus the batch fit the
     * full-length budget. Example: avail 1000, base 200 and sizes [300, 400, 200] give totals 500,
     * then 900, then 1100, so two rounds are taken.
     */
    fun nextSummaryBatch(previous: ContextSummary?, rounds: List<Round>, fromIndex: Int = 0): List<Round> {
        if (fromIndex >= rounds.size) return emptyList()
        val avail = budgetChars(ContextLength.FULL)
        val baseCost = previous?.text?.let { Companion.weightedLength(it) } ?: 0L
        var running = baseCost
        var j = fromIndex
        while (j < rounds.size) {
            val s = size(rounds[j])
            // The first round is always taken, even if it alone exceeds the budget.
            if (j == fromIndex) {
                running += s
                j++
                continue
            }
            if (running + s <= avail) {
                running += s
                j++
            } else {
                break
            }
        }
        return rounds.subList(fromIndex, j)
    }

    fun summaryRequest(previous: ContextSummary?, rounds: List<Round>): ContextTurn.User {
        val avail = budgetChars(ContextLength.FULL)
        val baseCost = previous?.text?.let { Companion.weightedLength(it) } ?: 0L
        // Clipping happens only for a one-round batch, which is the case nextSummaryBatch forces
        // through when the first round alone is too large.
        val body = if (rounds.size == 1 && size(rounds[0]) + baseCost > avail) {
            // A single oversized round: split the remaining budget between user and assistant text.
            val roundBudget = maxOf(0L, avail - baseCost)
            val fullUser = rounds[0].user.contextText
            val fullAssistant = rounds[0].assistant.contextText
            val fullUserCost = Companion.weightedLength(fullUser)
            val fullAssistantCost = Companion.weightedLength(fullAssistant)
            // Example with roundBudget 1000: user 3000 and assistant 200 first get 500 each; since
            // the assistant needs only 200, the user gets 800 and is clipped to that.
            var userBudget = minOf(roundBudget / 2, fullUserCost)
            var assistantBudget = roundBudget - userBudget
            if (fullAssistantCost < assistantBudget) {
                assistantBudget = fullAssistantCost
                userBudget = minOf(roundBudget - assistantBudget, fullUserCost)
            }
            val user = Companion.clipToWeightedLimit(fullUser, userBudget)
            val assistant = Companion.clipToWeightedLimit(fullAssistant, assistantBudget)
            "<turn role=\"user\">${Companion.escape(user)}</turn>\n" +
                "<turn role=\"assistant\">${Companion.escape(assistant)}</turn>"
        } else {
            rounds.joinToString("\n") { r ->
                "<turn role=\"user\">${Companion.escape(r.user.contextText)}</turn>\n" +
                    "<turn role=\"assistant\">${Companion.escape(r.assistant.contextText)}</turn>"
            }
        }
        val sb = StringBuilder()
        // The previous summary precedes the conversation and the instructions close the prompt;
        // every embedded text is escaped.
        previous?.let { sb.append("<previous_summary>\n").append(Companion.escape(it.text)).append("\n</previous_summary>\n\n") }
        sb.append("<conversation>\n").append(body).append("\n</conversation>\n\n").append(SUMMARY_INSTRUCTIONS)
        return ContextTurn.User(sb.toString(), emptyList())
    }

    companion object {
        /**
         * Assembly keeps history up to 80% of the converted context limit.
         */
        const val TRIGGER_RATIO = 0.8
        /**
         * When compacting, the newest rounds kept verbatim may use up to 40% of the budget, less
         * the system cost.
         */
        const val KEEP_RATIO = 0.4
        val SUMMARY_INSTRUCTIONS =
            "以上是一段长对话中较早的部分（如有 previous_summary，是更早内容的摘要）。请把它们合并成一份摘要，之后继续这段对话时会用它代替原文。\n" +
            "The above is the earlier part of a long conversation (previous_summary, if present, covers even earlier turns). " +
            "Merge them into one summary that will replace the original text when the conversation continues.\n\n" +
            "要求 / Requirements:\n" +
            "- 保留用户的身份、偏好、明确提出的要求与约束 / " +
            "Keep the user's identity, preferences, explicit requests and constraints.\n" +
            "- 保留讨论过的关键事实、数字、名称、结论，以及尚未解决的问题 / " +
            "Keep key facts, numbers, names, conclusions and open questions.\n" +
            "- 保留助手给出的重要答案要点和承诺 / " +
            "Keep the gist of important answers and any commitments made.\n" +
            "- 按时间顺序，客观简洁，不寒暄、不评论 / " +
            "Chronological, objective and concise; no pleasantries or commentary.\n" +
            "- 用对话的主要语言书写，只输出摘要正文 / " +
            "Write in the conversation's main language and output only the summary."

        // ASCII code points count as one unit, everything else as two.
        fun weightedLength(text: String): Long {
            // Iterates by code point, so a surrogate pair counts as 2 once rather than twice; for
            // example "aé" weighs 3.
            var units = 0L
            var i = 0
            while (i < text.length) {
                val codePoint = text.codePointAt(i)
                units += if (codePoint <= 127) 1L else 2L
                i += Character.charCount(codePoint)
            }
            return units
        }

        /**
         * Pairs only an adjacent user node and usable assistant node; any other node advances by
         * one. For [U1, A1 unusable, U2, A2] only (U2, A2) is kept.
         */
        fun usableRounds(path: List<app.harp.domain.MessageNode>): List<Round> {
            val rounds = mutableListOf<Round>()
            var i = 0
            while (i + 1 < path.size) {
                val u = path[i]
                val a = path[i + 1]
                if (u.role == app.harp.domain.Role.USER && a.role == app.harp.domain.Role.ASSISTANT && isUsable(a)) {
                    rounds += Round(u, a)
                    i += 2
                } else {
                    i += 1
                }
            }
            return rounds
        }

        fun isUsable(m: app.harp.domain.MessageNode): Boolean {
            if (m.role != app.harp.domain.Role.ASSISTANT) return false
            // Only finished or stopped replies count; a reply with a Template part or blank text
            // is also excluded.
            if (m.status != app.harp.domain.MessageStatus.FINISHED && m.status != app.harp.domain.MessageStatus.STOPPED) return false
            if (m.parts.any { it is app.harp.domain.Part.Template }) return false
            return !m.text.isSwiftBlank()
        }

        /**
         * Inserts a backslash into each wrapper closing tag found inside content, so the text
         * cannot end a block early.
         */
        fun escape(s: String): String = s
            .replace("</turn>", "<\\/turn>")
            .replace("</imported_conversation>", "<\\/imported_conversation>")
            .replace("</conversation_summary>", "<\\/conversation_summary>")
            .replace("</previous_summary>", "<\\/previous_summary>")
            .replace("</conversation>", "<\\/conversation>")

        // Keeps the head and tail of the text within maxUnits, joined by an ellipsis line.
        internal fun clipToWeightedLimit(text: String, maxUnits: Long): String {
            if (weightedLength(text) <= maxUnits) return text
            if (maxUnits <= 0L) return ""
            // The marker weighs 4 units, because the ellipsis is not ASCII; budgets of 6 units or
            // less keep only a prefix.
            val markerCost = weightedLength("\n…\n")
            if (maxUnits <= markerCost + 2L) return prefixWeighted(text, maxUnits)
            val available = maxUnits - markerCost
            // Example: maxUnits 20 leaves 16 units, split as an 8-unit head and an 8-unit tail
            // around the marker.
            val headUnits = available / 2L
            return prefixWeighted(text, headUnits) + "\n…\n" + suffixWeighted(text, available - headUnits)
        }

        /**
         * Stops before the code point that would pass maxUnits, so a surrogate pair is never
         * split.
         */
        private fun prefixWeighted(text: String, maxUnits: Long): String {
            var units = 0L
            var end = 0
            while (end < text.length) {
                val codePoint = text.codePointAt(end)
                units += if (codePoint <= 127) 1L else 2L
                if (units > maxUnits) break
                end += Character.charCount(codePoint)
            }
            return text.substring(0, end)
        }

        /**
         * Mirrors prefixWeighted from the end, walking back by code point until the next one would
         * pass maxUnits.
         */
        private fun suffixWeighted(text: String, maxUnits: Long): String {
            var start = text.length
            var units = 0L
            while (start > 0) {
                val codePoint = text.codePointBefore(start)
                units += if (codePoint <= 127) 1L else 2L
                if (units > maxUnits) break
                start -= Character.charCount(codePoint)
            }
            return text.substring(start)
        }
    }
}
