package app.harp.engine

import app.harp.contextkit.ContextAssembler
import app.harp.contextkit.ContextPlan
import app.harp.domain.ContextSummary
import app.harp.domain.ThinkingEffort
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.SafetyCheckLevel
import app.harp.providerkit.StreamEvent

import kotlinx.coroutines.flow.Flow

/** Builds the summary request for the next batch of rounds and starts streaming it. */
internal class SummaryBatchRequest(
    private val assembler: ContextAssembler,
    private val running: ContextSummary?,
    private val plan: ContextPlan.Compact,
    private val index: Int,
    private val request: ChatSession.GenerationRequest,
    private val thinkingEffort: ThinkingEffort,
    private val safety: SafetyCheckLevel,
    private val provider: ChatProvider,
    private val key: String,
) {
    suspend operator fun invoke(): Pair<List<ContextAssembler.Round>, Flow<StreamEvent>> {
        // This class never advances the index or replaces the running summary; the caller does.
        val batch = assembler.nextSummaryBatch(running, plan.rounds, index)
        // A single-message request built from the running summary and this batch, with no web
        // search and no title.
        val chunk = ChatRequest(
            model = request.model,
            turns = listOf(assembler.summaryRequest(running, batch)),
            thinkingEffort = thinkingEffort,
            webSearch = false,
            requestTitle = false,
            safetyCheck = safety,
        )
        // The batch is returned with the stream so the caller can tell which rounds it covers.
        return batch to provider.stream(chunk, key)
    }
}
