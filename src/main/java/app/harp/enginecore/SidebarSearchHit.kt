package app.harp.enginecore

/** One sidebar search hit: the conversation, the message and a snippet of its text. */
data class SidebarSearchHit(val conversationID: String, val messageID: String, val snippet: String)
