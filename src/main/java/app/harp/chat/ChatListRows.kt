package app.harp.chat

import android.net.Uri
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.Role
import app.harp.domain.SearchResult
import app.harp.domain.TemplateKind
import app.harp.enginecore.ReplyHistoryListMachine
import app.harp.enginecore.ReplyStreamMachine

internal object ChatListRows {
    /** Turn a [ChatListSnapshot] into display rows. [formatError] renders a template's error text. */
    fun build(snapshot: ChatListSnapshot, formatError: (String) -> String): List<MessageRow> = buildList {
        // Import banner only when the first displayed message is imported.
        val first = snapshot.nodes.firstOrNull()
        // Only the first node is checked, so the banner appears at most once and ahead of every
        // message row.
        if (first != null && first.isImported) add(MessageRow.ImportBanner(snapshot.origin))

        // Rows are built one per node, in path order.
        for (node in snapshot.nodes) add(rowFor(node, snapshot, formatError))
    }

    fun rowFor(node: MessageNode, snapshot: ChatListSnapshot, formatError: (String) -> String): MessageRow =
        when (node.role) {
            Role.USER -> userRow(node, snapshot)
            Role.ASSISTANT -> assistantRow(node, snapshot, formatError)
        }

    /**
     * User rows are always interactive, and only attachment parts are listed.
     */
    private fun userRow(node: MessageNode, snapshot: ChatListSnapshot) =
        MessageRow.User(
            messageID = node.id,
            text = node.text,
            attachments = node.parts.filterIsInstance<Part.Attachment>()
                .map { MessageAttachment(localFileID = it.localFileID, name = it.name, mime = it.mime) },
            branch = snapshot.branches[node.id],
            branchEnabled = true,
        )

    private fun assistantRow(node: MessageNode, snapshot: ChatListSnapshot, formatError: (String) -> String): MessageRow.Assistant {
        // The single in-flight reply is whichever node the lifecycle names; identity is the sole key.
        val isGenerating = snapshot.generatingID == node.id
        // Only the in-flight node gets a stream phase. Every other row sees null, so it never
        // shows thinking in progress or a generation status.
        val generation = if (isGenerating) phaseOf(snapshot.generationState) else null
        val isThinking = isGenerating && generation == ReplyStreamMachine.Phase.Thinking

        // All thinking parts are concatenated with no separator. The duration is the last one that
        // has a value.
        val thinkingText = node.parts.filterIsInstance<Part.Thinking>().joinToString("") { it.text }
        val thinkingDuration = node.parts.filterIsInstance<Part.Thinking>().mapNotNull { it.durationSeconds }.lastOrNull()
        val body = node.text
        // Sources merge the results of every search part, while citations come only from text
        // parts.
        val sources = node.parts.filterIsInstance<Part.Search>().flatMap { it.results }
        val citedSources = node.parts.filterIsInstance<Part.Text>().flatMap { it.citations }

        // Mid-stream rows have no actions.
        val actions: AssistantActions? = if (isGenerating) null else AssistantActions(
            canCopy = body.isNotEmpty(),
            canShare = body.isNotEmpty(),
            isReadingAloud = snapshot.readingAloudID == node.id,
            canReadAloud = body.isNotEmpty(),
            canRegenerate = node.id in snapshot.regenerable && node.status != MessageStatus.FAILED,
            canEditReply = snapshot.generatingID == null && !node.isImported
                && node.status != MessageStatus.STREAMING && body.isNotEmpty(),
            canShowHistory = ReplyHistoryListMachine.hasHistory(
                message = node,
                siblingCount = snapshot.branches[node.id]?.count ?: 1,
            ),
        )
        // canRegenerate excludes FAILED replies and retryVisible requires them, so a failed reply
        // offers regeneration only through retry. canEditReply also needs no reply in flight
        // anywhere in the list, not just on this node.
        return MessageRow.Assistant(
            messageID = node.id,
            status = node.status,
            isImported = node.isImported,
            isGenerating = isGenerating,
            generationStatus = generationStatus(isGenerating, body, snapshot.generationState, generation),
            // A blank accumulator yields a blank trim, so "has thinking" is present-but-empty vs absent.
            thinking = if (thinkingText.isNotEmpty() || isThinking) ThinkingBlock(
                text = thinkingText.trim(),
                durationSeconds = thinkingDuration,
                expanded = node.id in snapshot.thinkingExpanded,
                isThinkingNow = isThinking,
            ) else null,
            tools = toolItems(node.parts, sources),
            body = body,
            citations = citedSources,
            searchResults = sources,
            notices = notices(node, isGenerating, formatError),
            retryVisible = node.status == MessageStatus.FAILED && node.id in snapshot.regenerable && !isGenerating,
            continueVisible = node.id in snapshot.continuable && !isGenerating,
            actions = actions,
            branch = snapshot.branches[node.id],
            branchEnabled = !isGenerating,
        )
    }

    private fun toolItems(parts: List<Part>, searchResults: List<SearchResult>): List<ToolItem> = buildList {
        // The sources item counts results across all search parts and always comes before the
        // read-link items.
        if (searchResults.isNotEmpty()) add(ToolItem.Sources(searchResults.size))
        // An untitled link shows its URL host.
        parts.filterIsInstance<Part.ReadLink>().forEach { add(ToolItem.ReadLink(it.title ?: host(it.url))) }
    }

    /** Inline notices for template parts (refusal / error / info), plus a stopped marker for an
     * aborted reply. */
    private fun notices(node: MessageNode, isGenerating: Boolean, formatError: (String) -> String): List<Notice> = buildList {
        // There is one notice per template part, kept in part order.
        node.parts.filterIsInstance<Part.Template>().forEach { template ->
            add(
                when (template.kind) {
                    TemplateKind.REFUSAL -> Notice.Refused
                    TemplateKind.ERROR -> Notice.Error(formatError(template.text))
                    TemplateKind.NOTICE -> Notice.Info(template.text)
                },
            )
        }
        // The stopped marker follows all template notices and is withheld for imported or
        // in-flight replies.
        if (node.status == MessageStatus.STOPPED && !isGenerating && !node.isImported) add(Notice.Stopped)
    }

    /** Status under the in-flight heading while the body is still empty; once text streams the cursor
     * takes over. */
    private fun generationStatus(
        isGenerating: Boolean,
        body: String,
        state: ReplyStreamMachine.State?,
        phase: ReplyStreamMachine.Phase?,
    ): GenerationStatus? {
        // The status is null for every row but the in-flight one, and for that row as soon as any
        // body text exists.
        if (!isGenerating || body.isNotEmpty()) return null
        // Compaction shows its own status regardless of phase.
        if (state is ReplyStreamMachine.State.Compacting) return GenerationStatus.CompactingContext
        return when (phase) {
            // Answering with an empty body still reads as waiting, since no text has arrived yet.
            null, ReplyStreamMachine.Phase.WaitingFirstToken, ReplyStreamMachine.Phase.Answering ->
                GenerationStatus.WaitingFirstToken
            ReplyStreamMachine.Phase.Thinking -> null // the thinking block already says it
            is ReplyStreamMachine.Phase.Tool -> when (phase.label) {
                // Reading a page is reported the same way as searching.
                ReplyStreamMachine.ToolLabel.SEARCHING,
                ReplyStreamMachine.ToolLabel.READING_PAGE -> GenerationStatus.Searching
                ReplyStreamMachine.ToolLabel.READING_LINK -> GenerationStatus.ReadingLink
            }
        }
    }

    /** The reply phase of the in-flight stream, or null when it is neither connecting nor streaming. */
    fun phaseOf(state: ReplyStreamMachine.State): ReplyStreamMachine.Phase? = when (state) {
        is ReplyStreamMachine.State.Connecting -> ReplyStreamMachine.Phase.WaitingFirstToken
        is ReplyStreamMachine.State.Streaming -> state.phase
        else -> null
    }

    /**
     * When the parsed URL has no host, the whole URL string is returned.
     */
    fun host(url: String): String = Uri.parse(url).host ?: url
}
