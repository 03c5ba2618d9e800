/*
 * Keeps one immutable list of message rows together with a map from each row's stable ID to its
 * index. from builds both at once. replacing swaps a single row and reuses the same map, so the
 * new row must carry an ID already in the snapshot. Reads go through the AbstractList members, so
 * a snapshot can be handed straight to list-based code such as DiffUtil callbacks.
 */
package app.harp.chat.cells

import app.harp.chat.MessageRow
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList

/**
 * Immutable transcript list with an index from stable ID to position.
 *
 * A single row can be swapped through [replacing], which keeps the position index.
 */
internal class MessageListSnapshot private constructor(
    private val rows: PersistentList<MessageRow>,
    private val positions: Map<String, Int>,
) : AbstractList<MessageRow>() {
    override val size: Int get() = rows.size

    override fun get(index: Int): MessageRow = rows[index]

    /**
     * True for an empty set; otherwise every ID must already be indexed.
     */
    fun containsMessages(ids: Set<String>): Boolean =
        ids.all(positions::containsKey)

    fun positionOf(id: String): Int? =
        positions[id]

    data class Replacement(
        val snapshot: MessageListSnapshot,
        val position: Int,
        val previous: MessageRow,
    )

    internal fun replacing(row: MessageRow): Replacement {
        /**
         * getValue throws NoSuchElementException when the ID is not indexed; previous is read from
         * the old list, so the caller gets back the row that was swapped out.
         */
        val position = positions.getValue(row.stableID)

        return Replacement(
            snapshot = MessageListSnapshot(
                rows = rows.set(position, row),
                positions = positions,
            ),
            position = position,
            previous = rows[position],
        )
    }

    override fun toString(): String =
        "MessageListSnapshot(rows=$size)"

    companion object {
        fun from(rows: List<MessageRow>): MessageListSnapshot {
            val persistentRows = rows.toPersistentList()
            // toMap keeps the last pair for a repeated key, so if two rows share a stable ID the
            // later position is indexed.
            val positions = rows.mapIndexed { position, row ->
                row.stableID to position
            }.toMap()

            return MessageListSnapshot(
                rows = persistentRows,
                positions = positions,
            )
        }
    }
}
