/*
 * Pairs a picked file's name with why picking it failed.
 */
package app.harp.chat

data class ChatListPickProblem(val name: String, val reason: Reason) {
    enum class Reason { READ_FAILED, IWORK_UNREADABLE, IWORK_TOO_LARGE, TOO_LARGE }
}
