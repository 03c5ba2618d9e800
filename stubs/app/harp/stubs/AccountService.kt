/*
 * Stand-in for the Harp account service on StandInServer, under /account/v1 (the client's base
 * address is server.url(AccountService.PREFIX)). Email sign-in sends a random 6-digit code per
 * challenge to [AccountService.outbox], where a test or run reads it as it would read a mail;
 * verify accepts only that code. Google sign-in is refused. Billing answers unpaid: balance zero
 * (only test code raises it, through [balanceMicro]), no products, an empty ledger, no purchase
 * verified. Sessions (access and refresh tokens, refresh, logout), devices and account deletion
 * keep their state in memory; sync push/pull is a change log with rising sequence numbers
 * (pushed() reads it); the managed models list and stream replies as the model stand-in does, and
 * the managed chat, billed usage, is refused with 402 while the balance is zero. Every answer but /models is the envelope {ok, data | error, traceId}.
 */
package app.harp.stubs

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AccountService private constructor(private val server: StandInServer) {
    /** One sign-in code as a mail would carry it. */
    data class Mail(val to: String, val code: String)

    /** Every code sent, oldest first. */
    val outbox = CopyOnWriteArrayList<Mail>()

    /** The latest code sent to [email]. */
    fun lastCode(email: String): String? = outbox.lastOrNull { it.to == email }?.code

    /** The entities of [kind] ("project", "conversation", "message") pushed to [email]'s change log, oldest first. */
    fun pushed(email: String, kind: String): List<JsonObject> {
        val log = users[email.lowercase()]?.let { logs[it.id] } ?: return emptyList()
        return synchronized(log) { log.changes.filter { it.kind == kind }.map { it.entity } }
    }

    /** Each account's credit in micro-units, by its lowercased address: zero unless test code raises it. */
    val balanceMicro = ConcurrentHashMap<String, Long>()

    private fun balance(user: User): Long = balanceMicro[user.email] ?: 0

    /** How long an access token lasts. */
    @Volatile var accessLifetime: Duration = Duration.ofMinutes(15)

    private class User(val id: String, val email: String)
    private class Challenge(val email: String, val code: String, val expiresAt: Instant) {
        var attempts = 0
        var used = false
    }
    private class Session(
        val id: String,
        val user: User,
        val device: JsonObject,
        var access: String,
        var refresh: String,
        var accessExpiresAt: Instant,
        val refreshExpiresAt: Instant,
    ) {
        var revoked = false
        var lastSeenAt: Instant = Instant.now()
        /** The refresh token this session had before its last refresh, with that refresh's request and answer. */
        var replay: Triple<String, String, Pair<Instant, JsonObject>>? = null
    }
    private class Change(val seq: Long, val kind: String, val entity: JsonObject)
    private class Log { val changes = mutableListOf<Change>(); var seq = 0L }

    private val random = SecureRandom()
    private val users = ConcurrentHashMap<String, User>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val sessions = CopyOnWriteArrayList<Session>()
    private val logs = ConcurrentHashMap<String, Log>()

    private class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private fun refuse(status: Int, code: String, message: String = code.lowercase()): Nothing =
        throw Refusal(status, code, message)

    /** Runs [block] and answers its data, or its refusal, in the envelope. */
    private fun enveloped(ex: StandInServer.Exchange, block: () -> JsonObject) {
        val traceId = server.nextId("trace")
        try {
            val data = block()
            ex.replyJson(200, buildJsonObject { put("ok", true); put("data", data); put("traceId", traceId) })
        } catch (r: Refusal) {
            ex.replyJson(r.status, buildJsonObject {
                put("ok", false)
                putJsonObject("error") { put("code", r.code); put("message", r.message) }
                put("traceId", traceId)
            })
        }
    }

    private fun route(method: String, path: String, block: (StandInServer.Exchange) -> JsonObject) =
        server.route(method, "$PREFIX/v1/$path") { ex -> enveloped(ex) { block(ex) } }

    private fun StandInServer.Exchange.field(name: String): String =
        (json[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
            ?: refuse(400, "BAD_REQUEST", "missing $name")

    /** The session of the request's bearer token, or the refusal the client expects. */
    private fun authorized(ex: StandInServer.Exchange): Session {
        val token = ex.bearer ?: refuse(401, "UNAUTHORIZED")
        val session = sessions.firstOrNull { it.access == token } ?: refuse(401, "UNAUTHORIZED")
        if (session.revoked) refuse(401, "SESSION_REVOKED")
        if (!Instant.now().isBefore(session.accessExpiresAt)) refuse(401, "ACCESS_EXPIRED")
        session.lastSeenAt = Instant.now()
        return session
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private fun auth(session: Session) = buildJsonObject {
        putJsonObject("user") {
            put("id", session.user.id)
            put("displayName", session.user.email.substringBefore('@'))
            put("email", session.user.email)
            put("creditBalanceMicro", balance(session.user).toString())
            putJsonObject("providers") { put("apple", false); put("google", false); put("email", true) }
        }
        put("session", sessionInfo(session, tokens = true))
    }

    private fun sessionInfo(session: Session, tokens: Boolean) = buildJsonObject {
        put("id", session.id)
        for (key in DEVICE_FIELDS) put(key, session.device[key] ?: JsonPrimitive(""))
        put("expiresAt", session.accessExpiresAt.toString())
        if (tokens) {
            put("accessToken", session.access)
            put("refreshToken", session.refresh)
            put("refreshExpiresAt", session.refreshExpiresAt.toString())
        }
    }

    private fun newSession(user: User, device: JsonObject): Session {
        val now = Instant.now()
        val session = Session(
            server.nextId("session"), user, device, token(), token(),
            now.plus(accessLifetime), now.plus(Duration.ofDays(30)),
        )
        sessions += session
        // A device is removed at its own address.
        route("DELETE", "account/devices/${session.id}") { ex ->
            val caller = authorized(ex)
            if (session.user !== caller.user) refuse(404, "NOT_FOUND")
            session.revoked = true
            buildJsonObject { put("status", "revoked") }
        }
        return session
    }

    private fun install() {
        route("POST", "auth/email/start") { ex ->
            val email = ex.field("email").lowercase()
            if ('@' !in email) refuse(400, "INVALID_EMAIL")
            val code = "%06d".format(random.nextInt(1_000_000))
            val id = server.nextId("challenge")
            challenges[id] = Challenge(email, code, Instant.now().plusSeconds(600))
            outbox += Mail(email, code)
            println("[stand-in mail] to $email: sign-in code $code")
            buildJsonObject { put("challengeId", id); put("expiresInSeconds", 600); put("cooldownSeconds", 60) }
        }
        route("POST", "auth/email/verify") { ex ->
            val challenge = challenges[ex.field("challengeId")] ?: refuse(400, "INVALID_OTP")
            synchronized(challenge) {
                when {
                    challenge.used -> refuse(400, "OTP_ALREADY_USED")
                    challenge.attempts >= 5 -> refuse(400, "OTP_LOCKED")
                    Instant.now().isAfter(challenge.expiresAt) -> refuse(400, "OTP_EXPIRED")
                    ex.field("email").lowercase() != challenge.email || ex.field("code") != challenge.code -> {
                        challenge.attempts++
                        refuse(400, "INVALID_OTP")
                    }
                }
                challenge.used = true
            }
            val user = users.computeIfAbsent(challenge.email) { User(server.nextId("user"), it) }
            val device = buildJsonObject {
                for (key in DEVICE_FIELDS) put(key, ex.field(key))
            }
            auth(newSession(user, device))
        }
        route("POST", "auth/google") { refuse(401, "INVALID_GOOGLE_TOKEN", "Google sign-in is not available") }
        route("POST", "auth/refresh") { ex ->
            val token = ex.field("refreshToken")
            val requestId = ex.field("requestId")
            val now = Instant.now()
            val current = sessions.firstOrNull { it.refresh == token }
            if (current != null) synchronized(current) {
                if (current.revoked) refuse(401, "SESSION_REVOKED")
                if (!now.isBefore(current.refreshExpiresAt)) refuse(401, "SESSION_EXPIRED")
                current.access = token()
                current.refresh = token()
                current.accessExpiresAt = now.plus(accessLifetime)
                return@route auth(current).also { current.replay = Triple(token, requestId, now to it) }
            }
            val rotated = sessions.firstOrNull { it.replay?.first == token } ?: refuse(401, "INVALID_REFRESH_TOKEN")
            synchronized(rotated) {
                val (_, replayedId, answer) = rotated.replay!!
                // The same request within 30 s gets the same answer; any other use of an old token
                // ends the session.
                if (replayedId == requestId && Duration.between(answer.first, now) < Duration.ofSeconds(30) && !rotated.revoked) {
                    return@route answer.second
                }
                rotated.revoked = true
                refuse(401, "REFRESH_REUSED")
            }
        }
        route("POST", "auth/logout") { ex ->
            val session = sessions.firstOrNull { it.refresh == ex.field("refreshToken") && !it.revoked } ?: refuse(401, "UNAUTHORIZED")
            session.revoked = true
            buildJsonObject { put("status", "signed_out") }
        }
        route("GET", "account") { ex ->
            val session = authorized(ex)
            val auth = auth(session)
            buildJsonObject { put("user", auth["user"]!!); put("session", sessionInfo(session, tokens = false)) }
        }
        route("GET", "account/devices") { ex ->
            val caller = authorized(ex)
            buildJsonObject {
                putJsonArray("devices") {
                    for (session in sessions.filter { it.user === caller.user }) addJsonObject {
                        sessionInfo(session, tokens = false).forEach { (key, value) -> put(key, value) }
                        put("lastSeenAt", session.lastSeenAt.toString())
                        put("status", if (session.revoked) "revoked" else "active")
                        put("current", session === caller)
                    }
                }
            }
        }
        route("DELETE", "account") { ex ->
            val user = authorized(ex).user
            sessions.filter { it.user === user }.forEach { it.revoked = true }
            users.remove(user.email)
            logs.remove(user.id)
            buildJsonObject { put("status", "deleted") }
        }
        route("GET", "billing/products") { buildJsonObject { putJsonArray("products") {} } }
        route("GET", "billing/balance") { ex -> buildJsonObject { put("balanceMicro", balance(authorized(ex).user).toString()) } }
        route("GET", "billing/ledger") { ex ->
            buildJsonObject { put("balanceMicro", balance(authorized(ex).user).toString()); putJsonArray("entries") {}; put("nextCursor", null as String?) }
        }
        route("POST", "billing/google/verify") { ex ->
            authorized(ex)
            refuse(400, "PURCHASE_NOT_VERIFIED", "no purchase can be verified here")
        }
        route("POST", "sync/push") { ex ->
            val user = authorized(ex).user
            val batch = KINDS.mapValues { (key, _) -> ex.json[key]?.jsonArray.orEmpty() }
            if (batch.values.sumOf { it.size } > 500) refuse(400, "BATCH_TOO_LARGE")
            if (batch.values.flatten().any { (it as? JsonObject)?.let { e -> e["id"] == null || e["updatedAt"] == null } != false }) {
                refuse(400, "INVALID_ENTITY", "every entity needs id and updatedAt")
            }
            val log = logs.computeIfAbsent(user.id) { Log() }
            synchronized(log) {
                for ((key, kind) in KINDS) for (entity in batch.getValue(key)) log.changes += Change(++log.seq, kind, entity as JsonObject)
                buildJsonObject {
                    put("latestSeq", log.seq.toString())
                    put("cursorSeq", log.seq.toString())
                    putJsonObject("appliedCounts") { for (key in KINDS.keys) put(key, batch.getValue(key).size) }
                }
            }
        }
        route("GET", "sync/pull") { ex ->
            val user = authorized(ex).user
            val after = ex.query["afterSeq"]?.toLongOrNull()?.takeIf { it >= 0 } ?: refuse(400, "BAD_REQUEST", "afterSeq")
            val limit = (ex.query["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 500)
            val log = logs.computeIfAbsent(user.id) { Log() }
            synchronized(log) {
                val newer = log.changes.filter { it.seq > after }
                val page = newer.take(limit)
                buildJsonObject {
                    putJsonArray("changes") {
                        for (change in page) addJsonObject {
                            put("seq", change.seq.toString()); put("kind", change.kind); put("entity", change.entity)
                        }
                    }
                    put("latestSeq", log.seq.toString())
                    put("nextAfterSeq", (page.lastOrNull()?.seq ?: after).toString())
                    put("hasMore", newer.size > page.size)
                }
            }
        }
        // The catalogue is read without the envelope and without a session.
        server.route("GET", "$PREFIX/v1/models") { ex ->
            ex.replyJson(200, buildJsonObject { putJsonArray("data") { for (id in MODELS) addJsonObject { put("id", id) } } })
        }
        server.route("POST", "$PREFIX/v1/chat/completions") { ex ->
            val refusal = runCatching {
                // Usage is billed: an account with no credit is refused, as the proxy does.
                if (balance(authorized(ex).user) <= 0) refuse(402, "INSUFFICIENT_BALANCE", "insufficient balance")
            }.exceptionOrNull() as? Refusal
            val model = (ex.json["model"] as? JsonPrimitive)?.content
            if (refusal != null || model !in MODELS) {
                return@route enveloped(ex) { throw refusal ?: Refusal(404, "MODEL_NOT_FOUND", "model not found: $model") }
            }
            val reply = ModelServices.Reply(model!!, ModelServices.lastUserText(ex.json), emptyList(), (ex.json["max_tokens"] as? JsonPrimitive)?.content?.toIntOrNull())
            ModelServices.chatCompletionEvents(ex, server.nextId("chatcmpl"), reply, reasoning = false)
        }
    }

    companion object {
        /** Where the service lives on the server. */
        const val PREFIX = "/account"

        /** The account's managed models. */
        val MODELS = listOf("harp-chat")

        /** The device fields a sign-in sends and a session reports. */
        private val DEVICE_FIELDS = listOf("deviceId", "deviceName", "platform", "appVersion")

        /** Sync batch keys and the change kinds they become. */
        private val KINDS = linkedMapOf("projects" to "project", "conversations" to "conversation", "messages" to "message")

        private val installed = ConcurrentHashMap<StandInServer, AccountService>()

        /** Adds the account service's routes to [server]. */
        fun install(server: StandInServer): AccountService =
            installed.computeIfAbsent(server) { AccountService(it).apply { install() } }

        /** The account service installed on [server]. */
        fun of(server: StandInServer): AccountService = installed.getValue(server)
    }
}
