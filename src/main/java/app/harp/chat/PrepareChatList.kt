package app.harp.chat

import android.content.Context

import app.harp.toast.ErrorMessages

/**
 * A null appContext throws only if prepare invokes the error formatter.
 */
private fun prepareChatList(appContext: Context?, input: ChatListInput): ChatListOutput =
    ChatListPresentation.prepare(input) { message ->
        ErrorMessages.format(appContext!!, message)
    }
