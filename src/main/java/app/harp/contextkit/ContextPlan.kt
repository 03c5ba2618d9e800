package app.harp.contextkit

import app.harp.domain.ContextSummary

/** What to compact next, if anything. */
sealed interface ContextPlan {
    /** Nothing must be compacted before this request; carries the current [summary], if any. */
    data class Ready(val summary: ContextSummary?) : ContextPlan

    /** The boundary must advance before this request is sent. */
    data class Compact(
        val previous: ContextSummary?,
        val rounds: List<ContextAssembler.Round>,
        val boundaryID: String,
    ) : ContextPlan
}
