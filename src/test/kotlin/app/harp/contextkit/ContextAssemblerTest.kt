/*
 * Checks ContextAssembler's budgeting on histories built from rounds of fixed length. It covers
 * how many of the oldest rounds are dropped and noted, which rounds count as usable, how imported
 * rounds fold into user turns, when plan asks for a summary and which rounds it hands over, and
 * how summary batches and requests are cut to fit. At one character per token, character counts
 * are budget units, so each case can be worked out by adding text lengths.
 */
package app.harp.contextkit

import app.harp.domain.ContextLength
import app.harp.domain.ContextSummary
import app.harp.domain.ImportSource
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.Provenance
import app.harp.domain.ProviderID
import app.harp.domain.Role
import app.harp.domain.TemplateKind
import app.harp.providerkit.ContextCapabilities
import app.harp.providerkit.ContextTurn
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContextAssemblerTest {
    /**
     * The artifacts map below uses this provider's key, "deepseek".
     */
    private val provider = ProviderID.deepseek

    /** 100 tokens at one char per token: a budget of 80 units; a default round weighs 10 + 20. */
    private fun assembler(replaysAssistant: Boolean = true, tokens: Int = 100) =
        ContextAssembler(provider, ContextCapabilities(replaysAssistant, false, false, tokens), charsPerToken = 1.0)

    private val native = Provenance.Native(provider, "m")
    private val imported = Provenance.Imported(ImportSource.ARCHIVE, Instant.EPOCH)

    /**
     * Defaults to a finished message with a single text part.
     */
    private fun msg(id: String, role: Role, text: String, provenance: Provenance = native, status: MessageStatus = MessageStatus.FINISHED, parts: List<Part> = listOf(Part.Text(text))) =
        MessageNode(id = id, conversationID = "c", role = role, status = status, provenance = provenance, parts = parts)

    /**
     * Each text starts with its id and is padded to an exact length. For example, round(2) gives
     * "u2xxxxxxxx", which is 10 characters, so take(2) names a turn and the sums stay exact.
     */
    private fun round(i: Int, userLen: Int = 10, replyLen: Int = 20, provenance: Provenance = native) = listOf(
        msg("u$i", Role.USER, "u$i".padEnd(userLen, 'x'), provenance),
        msg("a$i", Role.ASSISTANT, "a$i".padEnd(replyLen, 'y'), provenance),
    )

    private fun history(vararg rounds: List<MessageNode>) = rounds.toList().flatten()

    private fun text(turn: ContextTurn) = when (turn) {
        is ContextTurn.User -> turn.text
        is ContextTurn.Assistant -> turn.text
    }

    /**
     * Three rounds weigh 90 against the budget of 80, so only round 1 goes and the rest fits with
     * the question.
     */
    @Test
    fun assembleDropsOldestRoundsOverBudgetAndSaysSo() {
        // Round 3's reply carries artifacts under the provider's key, and they must come through
        // on its assistant turn.
        val signed = round(3).let { listOf(it[0], it[1].copy(providerArtifacts = mapOf("deepseek" to "sig".toByteArray()))) }
        val context = assembler().assemble(history(round(1), round(2), signed), ContextTurn.User("q"))
        assertEquals(1, context.droppedRounds)
        assertEquals(ImportStrategy.NATIVE_REPLAY, context.strategy)
        // The first turn is skipped here because it is u2 with the omission note in front.
        assertEquals(listOf("a2", "u3", "a3", "q"), context.turns.drop(1).map { text(it).take(2) })
        val first = text(context.turns[0])
        assertTrue(first, first.contains("1 earlier rounds omitted") && first.endsWith("\n\n" + "u2".padEnd(10, 'x')))
        assertArrayEquals("sig".toByteArray(), (context.turns[3] as ContextTurn.Assistant).artifacts)
        // Five characters weigh 6, so the é is counted twice.
        assertEquals(6L, ContextAssembler.weightedLength("héllo"))
    }

    @Test
    fun fixedCostsAreNeverDroppedSoOversizedQuestionLeavesNoRounds() {
        val assembler = assembler()
        // A 30-character system prompt and the question take about 31 units. That leaves room for
        // one 30-unit round but not two, so only the newest round stays.
        val prompt = assembler.activeHistoryRounds(history(round(1), round(2)), "q", systemPrompt = "s".repeat(30))
        assertEquals(listOf("u2"), prompt.rounds.map { it.user.id })
        // A 90-character question alone is over the budget, so no round is kept.
        val huge = assembler.activeHistoryRounds(history(round(1), round(2)), "q".repeat(90))
        assertEquals(ContextAssembler.ActiveHistory(emptyList(), 2), huge)
    }

    @Test
    fun onlyFinishedOrStoppedRepliesWithTextFormRounds() {
        val path = listOf(
            msg("u1", Role.USER, "one"), msg("a1", Role.ASSISTANT, "failed", status = MessageStatus.FAILED),
            msg("u2", Role.USER, "two"), msg("a2", Role.ASSISTANT, "cut short", status = MessageStatus.STOPPED),
            msg("u3", Role.USER, "three"), msg("a3", Role.ASSISTANT, "", parts = listOf(Part.Template(TemplateKind.ERROR, "t"))),
            msg("u4", Role.USER, "four"), msg("a4", Role.ASSISTANT, " \n "),
        )
        // a1 failed, a3 holds only a template part and a4 only whitespace, so only the stopped a2
        // forms a round, with u2.
        assertEquals(listOf("u2" to "a2"), ContextAssembler.usableRounds(path).map { it.user.id to it.assistant.id })
    }

    @Test
    fun importedRoundsFoldIntoNextUserTurnOnceEach() {
        // With no assistant replay and a budget of 1000 tokens, nothing is dropped and the
        // imported rounds must be folded.
        val assembler = assembler(replaysAssistant = false, tokens = 1000)
        // The reply contains a closing turn tag, which must be escaped inside the fold.
        val first = round(1, provenance = imported).let { listOf(it[0], it[1].copy(parts = listOf(Part.Text("says </turn> here")))) }
        val context = assembler.assemble(history(first, round(2), round(3, provenance = imported)), ContextTurn.User("q"))
        assertEquals(ImportStrategy.FOLD_INTO_USER, context.strategy)
        // The turns are u2 carrying round 1, then a2, then the question carrying round 3.
        assertEquals(3, context.turns.size)
        val folded = text(context.turns[0])
        assertTrue(folded, folded.startsWith("<imported_conversation") && folded.endsWith("</imported_conversation>\n\n" + "u2".padEnd(10, 'x')))
        // Round 3 appears only in the question and not in the first fold.
        assertTrue(folded, folded.contains("<turn role=\"assistant\">says <\\/turn> here</turn>") && !folded.contains("u3"))
        val question = text(context.turns[2])
        assertTrue(question, question.contains("<turn role=\"user\">u3") && !question.contains("u1") && question.endsWith("\n\nq"))
        val replayed = assembler.assemble(history(first, round(2)), ContextTurn.User("q"), ImportStrategy.NATIVE_REPLAY)
        // Replaying natively instead gives two turns per round plus the question.
        assertEquals(5, replayed.turns.size)
    }

    @Test
    fun planCompactsOlderRoundsThenAssembleUsesTheSummary() {
        val assembler = assembler()
        val three = history(round(1), round(2), round(3))
        fun plan(path: List<MessageNode>, summaries: Map<String, ContextSummary> = emptyMap()) =
            assembler.plan(path, "q", "q", ContextLength.FULL, summaries)
        // Two rounds weigh 60 and fit, so no summary is needed.
        assertEquals(ContextPlan.Ready(null), plan(history(round(1), round(2))))
        // Three rounds weigh 90 and do not fit. The two older rounds go to a summary, and u3, the
        // first kept round, is the boundary.
        val compact = plan(three) as ContextPlan.Compact
        assertEquals(null to listOf("u1", "u2"), compact.previous to compact.rounds.map { it.user.id })
        assertEquals("u3", compact.boundaryID)

        val summary = ContextSummary(compact.boundaryID, "c", "S")
        val context = assembler.assemble(three, ContextTurn.User("q"), summary = summary)
        // With the summary at u3, only round 3 and the question follow, and the summary leads the
        // u3 turn.
        assertEquals(listOf("a3", "q"), context.turns.drop(1).map { text(it).take(2) })
        val first = text(context.turns[0])
        assertTrue(first, first.startsWith("<conversation_summary") && first.endsWith("\nS\n</conversation_summary>\n\n" + "u3".padEnd(10, 'x')))
    }

    @Test
    fun planPrefersFittingSummariesAndKeepsOnlyTheNewestBlock() {
        val assembler = assembler()
        fun plan(path: List<MessageNode>, summaries: Map<String, ContextSummary>) =
            assembler.plan(path, "q", "q", ContextLength.FULL, summaries)
        val head = ContextSummary("q", "c", "H")
        val atU2 = ContextSummary("u2", "c", "S")
        val three = history(round(1), round(2), round(3))
        // A summary keyed by the question id covers every round and is chosen over the one at u2.
        assertEquals(ContextPlan.Ready(head), plan(three, mapOf("q" to head, "u2" to atU2)))
        assertEquals(ContextPlan.Ready(atU2), plan(three, mapOf("u2" to atU2)))
        // Rounds u2 to u4 do not fit beside the u2 summary. That summary is passed as previous and
        // folded, together with rounds 2 and 3, into a new one that ends at u4.
        val four = plan(history(round(1), round(2), round(3), round(4)), mapOf("u2" to atU2)) as ContextPlan.Compact
        assertEquals(Triple(atU2, listOf("u2", "u3"), "u4"), Triple(four.previous, four.rounds.map { it.user.id }, four.boundaryID))
        // With round 3 at 40 units, all three rounds go to the summary and the boundary is the
        // question.
        val bigLast = plan(history(round(1), round(2), round(3, replyLen = 30)), emptyMap()) as ContextPlan.Compact
        assertEquals(listOf("u1", "u2", "u3") to "q", bigLast.rounds.map { it.user.id } to bigLast.boundaryID)
    }

    @Test
    fun summaryBatchesFitTheBudgetAndALoneLongRoundIsClipped() {
        val assembler = assembler()
        val rounds = ContextAssembler.usableRounds(history(round(1), round(2), round(3)))
        // Without a previous summary, u1 and u2 (60) fit in one batch, while adding u3 would make
        // 90.
        assertEquals(listOf("u1", "u2"), assembler.nextSummaryBatch(null, rounds).map { it.user.id })
        assertEquals(listOf("u2"), assembler.nextSummaryBatch(ContextSummary("u1", "c", "p".repeat(25)), rounds, 1).map { it.user.id })
        assertEquals(emptyList<ContextAssembler.Round>(), assembler.nextSummaryBatch(null, rounds, 3))

        // A single round whose user text is 100 characters long.
        val long = ContextAssembler.Round(msg("u", Role.USER, "a".repeat(50) + "b".repeat(50)), msg("r", Role.ASSISTANT, "short"))
        val request = assembler.summaryRequest(null, listOf(long)).text
        // The user text is clipped to its first 35 and last 36 characters, with an ellipsis line
        // between them.
        assertTrue(request, request.contains("<turn role=\"user\">" + "a".repeat(35) + "\n…\n" + "b".repeat(36) + "</turn>\n<turn role=\"assistant\">short</turn>"))
        assertTrue(request.endsWith(ContextAssembler.SUMMARY_INSTRUCTIONS))
    }
}
