/*
 * Keeps one conversation id under a single key in app-private SharedPreferences. Only saved,
 * non-empty sessions are written, and a deletion clears the entry only when it names the
 * remembered conversation.
 */
package app.harp.root

import android.content.Context
import android.content.SharedPreferences

import app.harp.engine.ChatSession
import app.harp.enginecore.ConversationRetention

/**
 * Remembers the most recently active saved discussion across app starts.
 */
class ActiveConversationPreferences(context: Context) {
    private val preferences =
        context.getSharedPreferences("app.harp.preferences", Context.MODE_PRIVATE)

    val conversationID: String?
        get() = preferences.getString(KEY, null)

    fun remember(session: ChatSession) {
        // Other retention modes leave any earlier id in place rather than clearing it.
        if (session.retention != ConversationRetention.SAVED) return
        if (session.isEmpty) return
        preferences.edit()
            .putString(KEY, session.conversation.id)
            .apply()
    }

    fun clear() {
        preferences.edit()
            .remove(KEY)
            .apply()
    }

    fun deleted(id: String) {
        // Deleting some other conversation keeps the remembered id, so a cold start still restores
        // the last saved one.
        if (conversationID == id) clear()
    }

    private companion object {
        const val KEY = "last_conversation_id"
    }
}
