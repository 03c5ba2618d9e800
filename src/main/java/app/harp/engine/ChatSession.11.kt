package app.harp.engine

import app.harp.contextkit.ContextPlan
import app.harp.domain.ContextLength
import app.harp.domain.ContextSummary
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import app.harp.domain.ThinkingEffort
import app.harp.enginecore.ReplyStreamMachine
import app.harp.enginecore.ThinkingEffortPolicy
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.Grounding
import app.harp.providerkit.ModelInfo
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ServerToolActivity
import app.harp.providerkit.StreamEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatSession(
    val env: AppEnvironment,
    conversationID: String,
) {

  private var tree: ConversationTree = ConversationTree.empty(id = conversationID)
  private var streamTask: Job? = null

  // ── Web grounding ─────────────────────────────────────────────────────────

  /**
   * Collect the web grounding for this round before the model streams: a web
   * search on the question text, and a direct fetch of any link in the
   * question. Reported per step via the tool-activity model.
   */
  suspend fun collectGroundings(
      request: GenerationRequest,
      send: (ReplyStreamMachine.Event) -> Unit,
  ): List<Grounding> {
    val question = tree.get(request.questionID) ?: return emptyList()
    val text = question.contextText ?: return emptyList()
    // Without a key nothing is collected, not even links; the error is shown only when web search
    // was asked for.
    val key = env.apiKey ?: run {
      if (request.webSearch) emit(Change.Error("deepseek_key_required"))
      return emptyList()
    }
    val collected = mutableListOf<Grounding>()
    // The trimmed question is capped at 200 code points; a blank question gives an empty query,
    // which skips the search.
    val query = prefixCodePoints(text.trim(), 200)

    if (request.webSearch && query.isNotEmpty()) {
      send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.Searching(listOf(query)))))
      try {
        val results = env.webTools.search(query, key)
        send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.SearchResults(results))))
        collected += Grounding.SearchResults(query, results)
      } catch (e: ProviderError) {
        send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.Failed(e.errorDescription))))
        // Unlike a failed link below, a failed search aborts the whole grounding step after
        // reporting it.
        throw e
      }
    }

    for (link in linksIn(text)) {
      send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.ReadingLink(link))))
      try {
        val page = env.webTools.fetch(link, key)
        send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.ReadLinkDone(link, page.title))))
        collected += page
      } catch (e: ProviderError) {
        // A link that fails to load degrades gracefully — the reply continues
        // without it, the failure shows in the steps.
        send(ReplyStreamMachine.Event.Received(StreamEvent.Tool(ServerToolActivity.Failed(e.errorDescription))))
      }
    }
    return collected
  }

  /** Summarise history before a round whose context no longer fits. */
  private fun compactContext(
      request: GenerationRequest,
      send: (ReplyStreamMachine.Event) -> Unit,
  ) {
    // Precondition: the plan must be Compact, otherwise this cast throws.
    val compact = request.plan as ContextPlan.Compact
    val apiKey = request.apiKey
    val provider = request.provider
    val supportedThinkingEfforts = request.modelInfo.supportedThinkingEfforts
    val asm = assembler(request)
    // Compaction asks for no thinking, clamped to what the model supports.
    val effort = ThinkingEffortPolicy.clamp(ThinkingEffort.OFF, supportedThinkingEfforts)
    val level = safetyCheck(request.provider.id)
    // Any running stream is cancelled first so only one task sends events.
    streamTask?.cancel()
    streamTask =
        env.scope.launch {
            val compacting = compact.compactionDraft.cards
              .filter { it.id in compact.compacted }
            val felt = compacting.firstOrNull { it.feltTitle != null }?.feltTitle
            if (felt != null) send(ReplyStreamMachine.Event.CompactionFelt(felt))

            try {
              val (summary, narrative) = asm.runCompaction(
                  fullHistory = compact.history,
                  input = ContextWindowInput(
                      activeModel = provider.model,
                      activeWindow = compact.window,
                      existingSummary = compact.existingSummary,
                      systemPrompt = compact.systemPrompt,
                      systemPromptTokens = compact.systemPromptTokens,
                      questionTokens = compact.questionTokens,
                  ),
                  length = compact.contextLength,
                  apiKey = apiKey,
                  baseURL = env.baseURL(provider),
                  model = compact.compactionModel,
                  safety = level,
                  thinkingEffort = effort,
                  providerLabel = provider.label,
              )
              // The narrative is sent before Done so it arrives ahead of the summary.
              if (narrative != null) send(ReplyStreamMachine.Event.CompactionNarrativeChunk(narrative))
              send(ReplyStreamMachine.Event.CompactionDone(summary))
            } catch (error: ProviderError) {
              // Only provider errors become a failed-compaction event; other exceptions are not
              // caught here.
              send(ReplyStreamMachine.Event.CompactionFailed(error))
            }
        }
  }

  /**
   * After a successful compaction: work out, against the post-compaction
   * summary, which attachments of the active history and of the question still
   * have to be uploaded, and store them as the request's pending uploads.
   */
  suspend fun preparePostCompactionUploads(
      request: GenerationRequest,
      summary: ContextSummary,
  ): List<PendingAttachment> {
    val question = tree.get(request.questionID) ?: return emptyList()
    val path = tree.path(question.parentID)
    // Takes the attachment list under the request's lock.
    val targetPath = synchronized(request) { request.attachments }
    // Blocking I/O — resolve the re-attachments off the main thread.
    val uploads = withContext(env.io) {
      missingUploadsBlocking(
          path,
          question,
          targetPath,
          request.provider,
          request.modelInfo,
          request.fileSlot,
          request.contextLength,
          summary,
          request.systemPrompt,
      )
    }
    request.pendingUploads = uploads
    return uploads
  }

  private fun missingUploadsBlocking(
      path: List<MessageNode>,
      question: MessageNode,
      targetPath: List<PendingAttachment>,
      provider: ChatProvider,
      model: ModelInfo,
      slot: String,
      length: ContextLength,
      summary: ContextSummary,
      systemPrompt: String,
  ): List<PendingAttachment> {
    // Uploads are only worked out for the environment's current provider; any other provider
    // yields an empty list.
    if (provider.id != env.provider.id) return emptyList()
    val history =
        assembler(provider, model).activeHistoryRounds(
            path = path,
            currentQuestionText = question.contextText,
            length = length,
            existingSummary = summary,
            systemPrompt = systemPrompt,
        )
    val inputs = mutableListOf<PendingAttachment>()
    for (round in history.rounds) {
      // attachmentsOfBlocking reads from the repository — blocking I/O.
      inputs += attachmentsOfBlocking(round.user)
    }
    for (item in targetPath) {
      // Re-reads the record so file ids stored since the request was built are seen; falls back to
      // the request's copy when the repository has none.
      val fresh = env.repository.attachment(item.record.id) ?: item.record
      inputs += PendingAttachment(fresh)
    }
    val seen = mutableSetOf<String>()
    val result = mutableListOf<PendingAttachment>()
    for (item in inputs) {
      // Vision images are dropped when the model does not accept images.
      if (!model.acceptsImages && item.record.isVisionImage()) continue
      // An attachment that already has a file id for this slot is skipped; only missing uploads
      // are returned.
      if (item.record.providerFileIDs[slot] != null) continue
      // Deduplicates by record id, keeping the first occurrence, so an attachment appearing in
      // several history rounds and in the question is queued once, in history order.
      if (!seen.add(item.record.id)) continue
      result += item
    }
    return result
  }

}
