/*
 * Compacts a chat session's context by summarising its older rounds through the chat provider in
 * batches, then stores the result and reports the outcome as a stream event. runCompactContext
 * collects each batch reply's text into the running summary, and on success saves it, updates the
 * in-memory map and the request, and prepares uploads. failCompaction prepares those uploads
 * against whatever summary the request holds, then sends a failure event carrying the reason.
 */
package app.harp.engine

import app.harp.contextkit.ContextAssembler
import app.harp.contextkit.ContextPlan
import app.harp.domain.ContextSummary
import app.harp.domain.ThinkingEffort
import app.harp.enginecore.ReplyStreamMachine
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ProviderError
import app.harp.providerkit.SafetyCheckLevel
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

/**
 * Summarise the rounds compaction leaves behind, one hop at a time: each hop
 * folds its rounds into the summary built so far, starting from the plan's
 * previous summary.
 *
 * A refused or empty hop, or any error, reports the compaction as failed.
 */
internal suspend fun ChatSession.runCompactContext(
    plan: ContextPlan.Compact,
    request: ChatSession.GenerationRequest,
    send: (ReplyStreamMachine.Event) -> Unit,
    contextAssembler: ContextAssembler,
    thinkingEffort: ThinkingEffort,
    safety: SafetyCheckLevel,
    provider: ChatProvider,
    key: String,
) {
    try {
        var summary = plan.previous
        var index = 0
        while (index < plan.rounds.size) {
            // Each hop is built from the running summary and the start index, and returns the
            // rounds it covered along with the request to stream.
            val (rounds, request2) = withContext(env.io) {
                SummaryBatchRequest(
                    contextAssembler, summary, plan, index, request,
                    thinkingEffort, safety, provider, key,
                )()
            }
            val text = StringBuilder()
            val refused = Ref.BooleanRef()
            request2.collect(TextCollector(text, refused))
            val folded = text.toString().trim()
            // When a hop is refused, the reason is "refused" even if the text is also empty.
            if (refused.element || folded.isEmpty()) {
                failCompaction(request, send, if (refused.element) "refused" else "empty_summary")
                return
            }
            summary = ContextSummary(plan.boundaryID, conversation.id, folded)
            // Advances by the rounds this hop covered, e.g. a hop covering 4 of 10 rounds moves
            // the index from 0 to 4.
            index += rounds.size
        }
        // Null only when there were no rounds to fold and the plan had no previous summary.
        val finished = summary ?: run {
            failCompaction(request, send, "empty_summary")
            return
        }
        // Storage before the in-memory map.
        write("save_context_summary") { SaveSummary(this, finished)() }
        summaries = summaries + (finished.boundaryID to finished)
        request.summary = finished
        val oversized = preparePostCompactionUploads(request, finished)
        send(ReplyStreamMachine.Event.Compacted(oversized.size))
    } catch (e: CancellationException) {
        // Rethrown so the coroutine is cancelled instead of reported as a failed compaction.
        throw e
    } catch (e: ProviderError) {
        failCompaction(request, send, e.message)
    } catch (e: Exception) {
        failCompaction(request, send, e.message ?: "")
    }
}

private suspend fun ChatSession.failCompaction(
    request: ChatSession.GenerationRequest,
    send: (ReplyStreamMachine.Event) -> Unit,
    reason: String?,
) {
    // Oversized uploads are counted against the request's current summary.
    val oversized = preparePostCompactionUploads(request, request.summary)
    send(ReplyStreamMachine.Event.CompactionFailed(reason.orEmpty(), oversized.size))
}
