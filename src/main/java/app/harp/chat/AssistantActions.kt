/*
 * Bundles the per-reply action flags; editing and history stay off unless a caller enables them.
 */
package app.harp.chat

internal data class AssistantActions(
    val canCopy: Boolean,
    val canReadAloud: Boolean,
    val isReadingAloud: Boolean,
    val canShare: Boolean,
    val canRegenerate: Boolean,
    val canEditReply: Boolean = false,
    val canShowHistory: Boolean = false,
)
