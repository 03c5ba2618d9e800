/*
 * Models each row of a chat transcript as one of four closed cases: a user message, an assistant
 * reply carrying its generation state, thinking, tools, citations and actions, an empty
 * placeholder, or a banner for an imported conversation.
 */
package app.harp.chat

import app.harp.domain.Citation
import app.harp.domain.ConversationOrigin
import app.harp.domain.MessageStatus
import app.harp.domain.SearchResult

internal sealed interface MessageRow {
    /**
     * Identity of a row across re-renders; message rows take their message ID, while the other two
     * cases use fixed strings.
     */
    val stableID: String

    data class User(
        val messageID: String,
        val text: String,
        val attachments: List<MessageAttachment> = emptyList(),
        val branch: BranchInfo? = null,
        val branchEnabled: Boolean = true,
    ) : MessageRow {
        override val stableID: String get() = messageID
    }

    data class Assistant(
        val messageID: String,
        val status: MessageStatus,
        val isImported: Boolean,
        val isGenerating: Boolean,
        val generationStatus: GenerationStatus? = null,
        val thinking: ThinkingBlock? = null,
        val tools: List<ToolItem> = emptyList(),
        val body: String,
        val citations: List<Citation> = emptyList(),
        val searchResults: List<SearchResult> = emptyList(),
        val notices: List<Notice> = emptyList(),
        val retryVisible: Boolean = false,
        val continueVisible: Boolean = false,
        val actions: AssistantActions? = null,
        val branch: BranchInfo? = null,
        val branchEnabled: Boolean = true,
    ) : MessageRow {
        override val stableID: String get() = messageID
    }

    data object Empty : MessageRow {
        override val stableID: String = "empty"
    }

    data class ImportBanner(val origin: ConversationOrigin) : MessageRow {
        /**
         * Fixed key independent of origin, so banners with different origins share one ID.
         */
        override val stableID: String = "import_banner"
    }
}
