/*
 * Builds the next message snapshot from a new row list and runs DiffUtil against the previous
 * snapshot on the calling thread. The caller receives both together. Rows match by stable ID and
 * count as unchanged only when they are equal. A changed assistant row can also carry a payload
 * naming its changed sections.
 */
package app.harp.chat.cells

import androidx.recyclerview.widget.DiffUtil
import app.harp.chat.MessageRow

/**
 * Next snapshot paired with the diff computed against the previous snapshot.
 */
internal class MessageListUpdate private constructor(
    val snapshot: MessageListSnapshot,
    val diff: DiffUtil.DiffResult,
) {
    companion object {
        fun prepare(
            previous: MessageListSnapshot,
            next: List<MessageRow>,
        ): MessageListUpdate {
            val nextSnapshot = MessageListSnapshot.from(next)

            return MessageListUpdate(
                snapshot = nextSnapshot,
                diff = DiffUtil.calculateDiff(RowDiff(previous, nextSnapshot)),
            )
        }
    }

    private class RowDiff(
        private val old: List<MessageRow>,
        private val next: List<MessageRow>,
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = old.size

        override fun getNewListSize() = next.size

        /**
         * Identity is the stable ID alone, so a row whose content changes is reported as a change
         * rather than as a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition].stableID == next[newItemPosition].stableID

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition] == next[newItemPosition]

        /**
         * Assistant rows report the set of changed sections; any other change
         * carries no payload.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            val before = old[oldItemPosition]
            val after = next[newItemPosition]

            if (before is MessageRow.Assistant && after is MessageRow.Assistant) {
                // DiffUtil only asks for a payload for rows that match by ID but differ in
                // content; a null here leads RecyclerView to rebind the whole row.
                val sections = CellDiffPayloads.assistant(before, after) ?: return null
                return AssistantPayload(sections)
            }

            return null
        }
    }
}
