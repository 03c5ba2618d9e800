/*
 * Stand-in share and balance services for StandInServer. Shares: a run or test puts a conversation
 * in with put(); GET /api/v0/share/content?share_id=<id> answers it in the JSON shape the share
 * parser reads, and 404 for any id nobody put. Balance: GET /user/balance answers an accepted key
 * with a zero balance (no billing stands behind the server).
 */
package app.harp.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ShareServices private constructor() {
    private val shares = ConcurrentHashMap<String, JsonObject>()

    /**
     * Publishes share [shareID] titled [title]; [turns] alternate user and assistant texts, each
     * turn answering the one before it.
     */
    fun put(shareID: String, title: String, vararg turns: String) {
        shares[shareID] = buildJsonObject {
            put("code", 0)
            putJsonObject("data") {
                putJsonObject("biz_data") {
                    put("title", title)
                    putJsonArray("messages") {
                        turns.forEachIndexed { index, text ->
                            val user = index % 2 == 0
                            addJsonObject {
                                put("message_id", index + 1)
                                if (index == 0) put("parent_id", JsonNull) else put("parent_id", index)
                                put("role", if (user) "USER" else "ASSISTANT")
                                put("status", "FINISHED")
                                put("inserted_at", 1_700_000_000 + index * 10)
                                putJsonArray("fragments") {
                                    addJsonObject {
                                        put("type", if (user) "REQUEST" else "RESPONSE")
                                        put("content", text)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val CONTENT_PATH = "/api/v0/share/content"
        private val installed = ConcurrentHashMap<StandInServer, ShareServices>()

        /** The shares of [server] (installed by StandInServer.start). */
        fun of(server: StandInServer): ShareServices = installed.getValue(server)

        fun install(server: StandInServer) {
            val services = ShareServices()
            installed[server] = services
            server.route("GET", CONTENT_PATH) { ex ->
                val share = ex.query["share_id"]?.let { services.shares[it] }
                if (share == null) ex.error(404, "share not found") else ex.replyJson(200, share)
            }
            server.route("GET", "/user/balance") { ex ->
                if (ex.bearer?.let { server.accounts[it] } == null) return@route ex.error(401, "invalid api key")
                ex.replyJson(
                    200,
                    buildJsonObject {
                        put("is_available", false)
                        putJsonArray("balance_infos") {
                            addJsonObject {
                                put("currency", "CNY")
                                put("total_balance", "0.00")
                                put("granted_balance", "0.00")
                                put("topped_up_balance", "0.00")
                            }
                        }
                    },
                )
            }
        }
    }
}
