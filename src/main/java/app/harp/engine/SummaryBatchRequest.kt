package app.harp.engine

import app.harp.contextkit.ContextAssembler
import app.harp.contextkit.ContextPlan
import app.harp.domain.ContextSummary
import app.harp.domain.ThinkingEffort
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.SafetyCheckLevel
import app.harp.providerkit.StreamEvent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.Flow

/** Builds the summary request for the next batch of rounds and starts streaming it. */
internal class SummaryBatchRequest(
    private val assembler: ContextAssembler,
    private val running: Ref.ObjectRef<ContextSummary?>,
    private val plan: ContextPlan.Compact,
    private val index: Ref.IntRef,
    private val request: ChatSession.GenerationRequest,
    private val thinkingEffort: ThinkingEffort,
    private val safety: SafetyCheckLevel,
    private val provider: ChatProvider,
    private val key: String,
) {
    suspend operator fun invoke(): Pair<List<ContextAssembler.Round>, Flow<StreamEvent>> {
        // Only the current values of the refs are read; this class never advances the index or
        // replaces the running summary.
        val batch = assembler.nextSummaryBatch(running.element, plan.rounds, index.element)
        // A single-message request built from the running summary and this batch, with caching and
        // response storage turned off.
        val chunk = ChatRequest(
            model = request.model,
            messages = listOf(assembler.summaryRequest(running.element, batch)),
            thinkingEffort = thinkingEffort,
            cacheCheck = false,
            storeResponse = false,
            safetyCheckLevel = safety,
        )
        // The batch is returned with the stream so the caller can tell which rounds it covers.
        return batch to provider.stream(chunk, key)
    }
}
