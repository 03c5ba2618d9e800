package app.harp.sidebar

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.harp.android.R
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import app.harp.domain.Conversation
import app.harp.domain.ConversationOrigin
import app.harp.enginecore.SidebarGroup
import app.harp.enginecore.SidebarItem
import app.harp.enginecore.SidebarListModel
import app.harp.enginecore.SidebarMachine
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId

/**
 * Adapter for the sidebar list, rendering [SidebarItem]s with the design-system row.
 *
 * Three cells share the list: group **section headers** (Pinned/Today/…/Projects — compact,
 * non-rows), a muted **status line** when search fails, and **rows** (New Project, project
 * rows, conversation rows and search hits). The whole list is built from [SidebarListModel]
 * and refreshed in [submit] by content-diff.
 */
class SidebarAdapter(
    private val context: Context,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /** Posted on a row tap (the open target is the activity's routing decision). */
    var onActivate: ((SidebarItem) -> Unit)? = null

    /** Long-press on a conversation row — the Pin/Delete menu hook. */
    var onLongPress: ((conversationId: String, anchor: View) -> Unit)? = null

    /** Long-press on a project row — the Rename/Delete project menu hook. */
    var onProjectLongPress: ((projectId: String, anchor: View) -> Unit)? = null

    /**
     * Current list as last built by submit. getItemCount, getItemViewType and onBindViewHolder all
     * index into it, so submit replaces it before any notify call. Otherwise the dispatched
     * updates would be bound against the old list.
     */
    private var items: List<SidebarItem> = emptyList()
    /**
     * Id lookup used by RowHolder to resolve conversation titles, pins and origin. It is rebuilt
     * from state.conversations on every submit. If two conversations share an id, associateBy
     * keeps the later one.
     */
    private var conversations: Map<String, Conversation> = emptyMap()
    /**
     * Last submitted snapshot. RowHolder reads projects, projectCounts and selectedID from here at
     * bind time rather than from the item itself.
     */
    private var state: SidebarMachine.State = SidebarMachine.State()
    /**
     * Null means normal browsing. Any non-null set, even an empty one, puts conversation rows into
     * selection mode and disables long-press menus.
     */
    private var selection: Set<String>? = null

    /**
     * Submit a state snapshot, rebuilding the list through the single-source model. When a
     * [selection] (selected conversation IDs) is supplied, the sidebar becomes a selection
     * affordance: the currently-open conversation's selected state is suppressed and each
     * row instead reflects whether it is among [selection].
     */
    fun submit(
        state: SidebarMachine.State,
        selection: Set<String>?,
    ) {
        // The clock and zone are read on every submit. Date grouping therefore follows device time
        // at that moment, so the same state submitted before and after midnight can yield
        // different groups and a non-empty diff.
        val newItems =
            SidebarListModel.items(
                state,
                Instant.now(),
                ZoneId.systemDefault(),
                selection,
            )
        // The previous list is kept before the fields are overwritten so the diff can compare old
        // against new.
        val oldItems = items
        this.state = state
        this.selection = selection
        // State, selection, lookup and items are all assigned before dispatchUpdatesTo runs. Binds
        // triggered by the dispatched updates therefore see the new snapshot.
        conversations = state.conversations.associateBy { it.id }
        items = newItems

        // Equal lists skip the diff entirely, but the full repaint below still runs.
        if (oldItems != newItems) {
            DiffUtil
                .calculateDiff(
                    object : DiffUtil.Callback() {
                        override fun getOldListSize(): Int = oldItems.size

                        override fun getNewListSize(): Int = newItems.size

                        // Identity per kind: sections match by group, project and conversation
                        // rows by id, and New Project only itself. Search hits match only when
                        // fully equal, so a hit whose snippet changes counts as a removal plus an
                        // insertion. Mixed kinds never match, and SearchFailed falls to else, so
                        // two status lines are never treated as the same item.
                        override fun areItemsTheSame(
                            oldItemPosition: Int,
                            newItemPosition: Int,
                        ): Boolean {
                            val old = oldItems[oldItemPosition]
                            val new = newItems[newItemPosition]
                            return when {
                                old is SidebarItem.Section && new is SidebarItem.Section -> old.group == new.group
                                old is SidebarItem.ProjectRow && new is SidebarItem.ProjectRow -> old.id == new.id
                                old == SidebarItem.NewProject && new == SidebarItem.NewProject -> true
                                old is SidebarItem.ConversationRow && new is SidebarItem.ConversationRow ->
                                    old.id == new.id
                                old is SidebarItem.SearchHitRow && new is SidebarItem.SearchHitRow -> old == new
                                else -> false
                            }
                        }

                        // Contents compare whole item values. For example, a conversation row with
                        // the same id but a different field is matched above and then reported as
                        // changed here, so it is rebound in place.
                        override fun areContentsTheSame(
                            oldItemPosition: Int,
                            newItemPosition: Int,
                        ): Boolean = oldItems[oldItemPosition] == newItems[newItemPosition]
                    },
                ).dispatchUpdatesTo(this)
        }

        // Rows read state and selection at bind time, so repaint even when the items are equal.
        notifyItemRangeChanged(0, itemCount)
    }

    /** The item at [position], or null when out of range. */
    fun itemAt(position: Int): SidebarItem? = items.getOrNull(position)

    override fun getItemCount(): Int = items.size

    /**
     * Being an expression, this when must cover every SidebarItem case, so any new item kind has
     * to be routed to one of the three view types here.
     */
    override fun getItemViewType(position: Int): Int =
        when (items[position]) {
            is SidebarItem.Section -> TYPE_SECTION
            // SearchFailed and NewProject are matched by equality rather than by type, since they
            // appear as single values in these branches.
            SidebarItem.SearchFailed -> TYPE_STATUS
            is SidebarItem.ProjectRow, SidebarItem.NewProject, is SidebarItem.ConversationRow,
            is SidebarItem.SearchHitRow,
            -> TYPE_ROW
        }

    /**
     * Views are built in code rather than inflated. Any view type other than section or status
     * falls through to a row.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder =
        when (viewType) {
            TYPE_SECTION -> SectionHolder(AppCompatTextView(parent.context))
            TYPE_STATUS -> StatusHolder(AppCompatTextView(parent.context))
            else -> RowHolder(SidebarRowView(parent.context))
        }

    /**
     * The cast to Section relies on getItemViewType sending Section items, and only those, to
     * SectionHolder for the same position.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val item = items[position]
        when (holder) {
            is SectionHolder -> holder.bind((item as SidebarItem.Section).group)
            is StatusHolder -> holder.bind()
            is RowHolder -> holder.bind(item)
        }
    }

    /** Compact, muted section header (Pinned/Today/…/Projects) — a label, never a row. */
    private inner class SectionHolder(
        private val text: AppCompatTextView,
    ) : RecyclerView.ViewHolder(text) {
        /**
         * Styling is applied once per holder. bind only changes the text and height, so a recycled
         * header keeps its font, color and padding.
         */
        init {
            text.applyHarpType(Tokens.Font.listSectionHeader)
            text.setTextColor(Tokens.Color.textTertiary.resolve(context))
            // 22 on the leading, top and trailing sides and 6 below places the header closer to
            // the rows it labels than to the rows above it.
            text.setPadding(
                context.sidebarDp(22f),
                context.sidebarDp(22f),
                context.sidebarDp(22f),
                context.sidebarDp(6f),
            )
            // Long localized group names are cut to one line with a trailing ellipsis.
            text.maxLines = 1
            text.ellipsize = TextUtils.TruncateAt.END
            text.layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                )
            // Flags the label as a heading for accessibility services, so users can move between
            // groups by heading.
            ViewCompat.setAccessibilityHeading(text, true)
        }

        fun bind(group: SidebarGroup?) {
            text.text =
                when (group) {
                    SidebarGroup.PROJECTS -> L10n.sidebarProjects(context)
                    SidebarGroup.PINNED -> L10n.sidebarPinned(context)
                    SidebarGroup.TODAY -> L10n.sidebarToday(context)
                    SidebarGroup.YESTERDAY -> L10n.sidebarYesterday(context)
                    SidebarGroup.WEEK -> L10n.sidebarWeek(context)
                    SidebarGroup.MONTH -> L10n.sidebarMonth(context)
                    SidebarGroup.OLDER -> L10n.sidebarOlder(context)
                    null -> ""
                }
            // A header without a group is an empty, fixed-height spacer.
            val lp = text.layoutParams as RecyclerView.LayoutParams
            // Height is reset on every bind because holders are recycled. A spacer reused for a
            // named group would otherwise keep its fixed 28 height, and the reverse would leave an
            // empty header wrapping to its padding.
            lp.height =
                if (group == null) {
                    context.sidebarDp(28f)
                } else {
                    RecyclerView.LayoutParams.WRAP_CONTENT
                }
            text.layoutParams = lp
        }
    }

    /** Muted one-line status (search unavailable) — never a hard error. */
    private inner class StatusHolder(
        private val text: AppCompatTextView,
    ) : RecyclerView.ViewHolder(text) {
        /**
         * Same construction pattern as the section header, but with symmetric 12 vertical padding
         * and no line limit, so the message may wrap.
         */
        init {
            text.applyHarpType(Tokens.Font.footnote)
            text.setTextColor(Tokens.Color.textSecondary.resolve(context))
            text.setPadding(
                context.sidebarDp(22f),
                context.sidebarDp(12f),
                context.sidebarDp(22f),
                context.sidebarDp(12f),
            )
            text.layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                )
        }

        fun bind() {
            // The text never depends on the item. It is read from resources at bind time.
            text.text = context.getString(R.string.sidebar_search_failed)
        }
    }

    /**
     * Converts each row-kind item into a SidebarRowModel, renders it, then rewires click and
     * long-click for the bound item.
     */
    private inner class RowHolder(
        private val row: SidebarRowView,
    ) : RecyclerView.ViewHolder(row) {
        init {
            row.layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                )
        }

        fun bind(item: SidebarItem) {
            // The lookup and selection are copied into locals so the listeners built below close
            // over this bind's values. A later submit updates the adapter fields, and its range
            // repaint then rebinds the row with fresh captures.
            val capturedConversations = conversations
            val capturedSelection = selection

            val model: SidebarRowModel
            when (item) {
                is SidebarItem.Section, SidebarItem.SearchFailed ->
                    // Section cells use SectionHolder; the status line uses StatusHolder.
                    return
                is SidebarItem.ProjectRow -> {
                    // first requires the project id to be present in state.projects; if it is
                    // missing, first throws NoSuchElementException during bind.
                    val project =
                        state.projects.first { it.id == item.id }
                    // A project without a count entry is treated as 0, which hides the badge. Its
                    // accessibility text still reports the count.
                    val count = state.projectCounts.getOrDefault(item.id, 0)
                    model =
                        SidebarRowModel(
                            title = project.name,
                            badge =
                                if (count > 0) {
                                    // Uses the default locale, so for example 1234 becomes "1,234"
                                    // in English locales.
                                    NumberFormat.getIntegerInstance().format(count)
                                } else {
                                    null
                                },
                            snippet = null,
                            leading = SidebarRowLeading.Symbol(Icon.Folder),
                            highlighted = false,
                            checkedForAccessibility = false,
                            badgeStyle = Tokens.Font.footnote,
                            accessibilityDescription =
                                "${project.name}, " +
                                    L10n.projectConversationCount(context, count),
                        )
                }
                // Fixed title and folder-plus icon. The parameters not passed here keep
                // SidebarRowModel's defaults.
                SidebarItem.NewProject ->
                    model =
                        SidebarRowModel(
                            title = L10n.projectNew(context),
                            badge = null,
                            snippet = null,
                            leading = SidebarRowLeading.Symbol(Icon.FolderPlus),
                            highlighted = false,
                            checkedForAccessibility = false,
                        )
                is SidebarItem.ConversationRow -> {
                    // A row may name a conversation absent from the lookup. The title then falls
                    // back to untitled, no imported badge appears, and no pin icon is shown.
                    val conversation = capturedConversations[item.id]
                    val title =
                        conversation?.title?.takeIf { it.isNotEmpty() }
                            ?: L10n.sidebarUntitled(context)
                    val imported =
                        conversation?.origin is ConversationOrigin.SharedLink
                    val selectionMode = capturedSelection != null
                    // Selection outranks pinning. For example, a pinned conversation in selection
                    // mode shows its selection state instead of the pin.
                    val leading: SidebarRowLeading? =
                        when {
                            capturedSelection != null -> SidebarRowLeading.Selection(capturedSelection.contains(item.id))
                            conversation?.pinned == true -> SidebarRowLeading.Pinned
                            else -> null
                        }
                    model =
                        SidebarRowModel(
                            title = title,
                            badge = if (imported) L10n.messageImported(context) else null,
                            snippet = null,
                            leading = leading,
                            // The open-conversation selected state is suppressed in selection mode.
                            highlighted = !selectionMode && item.id == state.selectedID,
                            checkedForAccessibility = capturedSelection != null && capturedSelection.contains(item.id),
                        )
                }
                is SidebarItem.SearchHitRow -> {
                    // Each hit keeps its own snippet; the conversation title is resolved for display.
                    val conversation = capturedConversations[item.conversationID]
                    // Hits never take a leading icon or the highlight, even when the hit belongs
                    // to the open conversation. The title falls back only when it is null, not
                    // when it is empty.
                    model =
                        SidebarRowModel(
                            title = conversation?.title ?: L10n.sidebarUntitled(context),
                            badge = null,
                            snippet = item.snippet,
                            leading = null,
                            highlighted = false,
                            checkedForAccessibility = false,
                        )
                }
            }
            // The model is rendered first. The listeners are then replaced on every bind, so a
            // recycled view never keeps a previous item's handlers.
            row.render(model)
            row.setOnClickListener { onActivate?.invoke(item) }
            // Returning true marks the long press as handled. This happens for conversation and
            // project rows even when no callback is set. Returning false leaves the event
            // unconsumed, which applies to every other kind and to all rows in selection mode.
            row.setOnLongClickListener {
                // No menu in selection mode.
                if (capturedSelection != null) {
                    return@setOnLongClickListener false
                }
                when (item) {
                    is SidebarItem.ConversationRow -> {
                        // The row view itself is passed as the anchor for the menu.
                        onLongPress?.invoke(item.id, row)
                        true
                    }
                    is SidebarItem.ProjectRow -> {
                        onProjectLongPress?.invoke(item.id, row)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Only distinctness matters. These values are produced by getItemViewType and switched on in
     * onCreateViewHolder.
     */
    private companion object {
        const val TYPE_ROW = 1
        const val TYPE_SECTION = 0
        const val TYPE_STATUS = 2
    }
}
