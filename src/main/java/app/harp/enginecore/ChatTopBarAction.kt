/*
 * Picks the top bar action: a temporary chat can be ended, an empty saved chat can turn temporary,
 * and any other saved chat offers a new chat.
 */
package app.harp.enginecore

enum class ChatTopBarAction {
    NEW_CHAT,
    START_TEMPORARY,
    END_TEMPORARY;

    companion object {
        fun of(retention: ConversationRetention, isEmpty: Boolean): ChatTopBarAction = when (retention) {
            ConversationRetention.TEMPORARY -> END_TEMPORARY
            ConversationRetention.SAVED -> if (isEmpty) START_TEMPORARY else NEW_CHAT
        }
    }
}
