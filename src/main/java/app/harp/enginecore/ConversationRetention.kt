package app.harp.enginecore

/** Whether a conversation is saved to history or kept only temporarily. */
enum class ConversationRetention { SAVED, TEMPORARY }
