package app.harp.chat.cells

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.harp.chat.MessageCellEvent
import app.harp.chat.MessageRow
import app.harp.enginecore.ChatFontSizeMachine
import java.io.File

/**
 * Adapter for the chat message list. [submit] applies a diffed snapshot;
 * [replace] swaps single rows in place.
 */
internal class ChatMessageAdapter(
    private val context: Context,
    private val fontSetting: () -> ChatFontSizeMachine.State = { ChatFontSizeMachine.initialState },
    private val attachmentFile: (assetId: String) -> File? = { null },
) : RecyclerView.Adapter<ChatMessageAdapter.CellHolder>(), MessageAdapter {

    class CellHolder(view: View, internal val onBind: (MessageRow, Set<AssistantSection>?) -> Unit) : RecyclerView.ViewHolder(view)

    // Cell views read this property at event time, so reassigning it also reaches cells that were
    // already created.
    override var onEvent: ((MessageCellEvent) -> Unit)? = null

    override var snapshot: MessageListSnapshot = MessageListSnapshot.from(emptyList())
        private set

    /** The snapshot itself is the row list. */
    private val rows: List<MessageRow> get() = snapshot

    /** stableId → itemId, memoized so a row keeps its item id across updates. */
    private val stableIds = HashMap<String, Long>()
    private var nextStableId = 0L

    // The first time a stableID is seen it gets the next counter value. Entries are never removed,
    // so a row keeps its item id and no id is handed out twice.
    override fun getItemId(position: Int): Long =
        stableIds.getOrPut(rows[position].stableID) { nextStableId++ }

    override fun getItemCount(): Int = rows.size
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        MessageRow.Empty -> VIEW_EMPTY
        is MessageRow.ImportBanner -> VIEW_BANNER
        is MessageRow.User -> VIEW_USER
        is MessageRow.Assistant -> VIEW_ASSISTANT
    }

    // The new snapshot is installed before the diff is dispatched, so counts and binds triggered
    // by the dispatch read the new rows.
    override fun submit(update: MessageListUpdate) {
        snapshot = update.snapshot
        update.diff.dispatchUpdatesTo(this)
    }

    override fun replace(rows: List<MessageRow>) {
        // One targeted change per replaced row.
        for (row in rows) {
            val (next, position, previous) = snapshot.replacing(row)
            // An unchanged row sends no notification.
            if (previous == row) continue
            snapshot = next
            // Only an assistant-to-assistant change can carry a section payload;
            // anything else rebinds in full.
            val payload = if (previous is MessageRow.Assistant && row is MessageRow.Assistant) {
                CellDiffPayloads.assistant(previous, row)?.let(::AssistantPayload)
            } else {
                null
            }
            // A null payload makes RecyclerView rebind the row in full.
            notifyItemChanged(position, payload)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder {
        val view = when (viewType) {
            VIEW_EMPTY -> EmptyStateCellView(context)
            VIEW_BANNER -> ImportBannerCellView(context)
            VIEW_USER -> UserMessageCellView(context).apply { onEvent = { e -> this@ChatMessageAdapter.onEvent?.invoke(e) } }
            VIEW_ASSISTANT -> AssistantMessageCellView(context).apply { onEvent = { e -> this@ChatMessageAdapter.onEvent?.invoke(e) } }
            else -> error("unknown message row type $viewType")
        }
        // The empty state fills the list; every other row wraps its content.
        view.layoutParams = if (viewType == VIEW_EMPTY) {
            RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Binding happens in onBindViewHolder through the holder's callback.
        return CellHolder(view) { row, sections ->
            when {
                // Both the view and the row must be of the matching type.
                view is UserMessageCellView && row is MessageRow.User -> {
                    // The font is applied before binding, so the bound content uses the current
                    // setting.
                    view.applyChatFont(fontSetting()); view.bind(row, attachmentFile)
                }
                view is AssistantMessageCellView && row is MessageRow.Assistant -> {
                    view.applyChatFont(fontSetting()); view.bindSections(row, sections)
                }
                view is ImportBannerCellView && row is MessageRow.ImportBanner ->
                    view.bind(CellPresentation.importBannerKind(row.origin))
                view is EmptyStateCellView -> Unit
                else -> Unit
            }
        }
    }

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        // A null section set asks for a full bind.
        holder.onBind(rows[position], null)
    }

    override fun onBindViewHolder(holder: CellHolder, position: Int, payloads: List<Any>) {
        // No payloads means a full bind.
        if (payloads.isEmpty()) return onBindViewHolder(holder, position)
        // Sections from every assistant payload are merged, and a font payload adds Body. For
        // example, [AssistantPayload({Body}), FontPayload] gives {Body}.
        holder.onBind(rows[position], payloads.filterIsInstance<AssistantPayload>().flatMap { it.sections }.toSet()
            .let { if (FontPayload in payloads) it + AssistantSection.Body else it })
    }

    /** Rebinds every row with the current font setting. */
    fun refreshFonts() = notifyItemRangeChanged(0, itemCount, FontPayload)

    // These view types must match the branches in getItemViewType and onCreateViewHolder.
    private companion object {
        const val VIEW_EMPTY = 0
        const val VIEW_BANNER = 1
        const val VIEW_USER = 2
        const val VIEW_ASSISTANT = 3

        /** Payload asking for a rebind with the current font setting. */
        data object FontPayload
    }
}
