/*
 * Stand-in server: a small HTTP server on 127.0.0.1 (port chosen at start) that answers in place of
 * the remote services Harp calls and that can't be reached here. Tests and runs start it in-process
 * and point the clients at url(). No real service is behind it: every answer is computed from the
 * request, and a request with an unknown key gets 401. Each service adds its routes with route()
 * (the model services: ModelServices.kt; the account service: AccountService.kt; shares and the
 * balance: ShareServices.kt).
 */
package app.harp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StandInServer private constructor(private val http: HttpServer) : AutoCloseable {
    /** A key the services accept: each billed request costs one unit of [balance]. */
    class Account(
        @Volatile var balance: Int = Int.MAX_VALUE,
        val requestsPerMinute: Int = Int.MAX_VALUE,
    ) {
        internal val recent = ArrayDeque<Long>()
    }

    private val routes = ConcurrentHashMap<String, (Exchange) -> Unit>()
    private val ids = AtomicInteger()

    /** Accepted keys. */
    val accounts = ConcurrentHashMap<String, Account>()

    /** While set, every service answers 503. */
    @Volatile var unavailable = false

    val port: Int get() = http.address.port

    fun url(path: String = ""): String = "http://127.0.0.1:$port$path"

    /** Registers [handler] for [method] on the exact [path]. */
    fun route(method: String, path: String, handler: (Exchange) -> Unit) {
        routes["$method $path"] = handler
    }

    /** A fresh identifier with [prefix]. */
    fun nextId(prefix: String): String = "${prefix}_${ids.incrementAndGet()}"

    /**
     * Checks [key] the way the services do: unknown → 401, outage → 503, over the account's rate →
     * 429, empty balance → 402. Answers the refusal itself and returns false, else bills the request.
     */
    fun admit(exchange: Exchange, key: String?): Boolean {
        val account = key?.let { accounts[it] }
        val now = System.currentTimeMillis()
        val refusal = when {
            account == null -> 401 to "invalid api key"
            unavailable -> 503 to "service unavailable"
            else -> synchronized(account) {
                while (account.recent.isNotEmpty() && now - account.recent.first() > 60_000) account.recent.removeFirst()
                when {
                    account.recent.size >= account.requestsPerMinute -> 429 to "rate limit reached"
                    account.balance <= 0 -> 402 to "insufficient balance"
                    else -> {
                        account.recent.addLast(now)
                        account.balance--
                        null
                    }
                }
            }
        }
        refusal?.let { (status, message) -> exchange.error(status, message) }
        return refusal == null
    }

    override fun close() = http.stop(0)

    private fun dispatch(raw: HttpExchange) {
        val exchange = Exchange(raw)
        try {
            val handler = routes["${raw.requestMethod} ${raw.requestURI.path}"]
            if (handler == null) exchange.error(404, "no route for ${raw.requestMethod} ${raw.requestURI.path}") else handler(exchange)
        } catch (e: Exception) {
            if (!exchange.answered) exchange.error(400, e.message ?: e.toString())
        } finally {
            raw.close()
        }
    }

    /** One request and its answer. */
    class Exchange internal constructor(private val raw: HttpExchange) {
        internal var answered = false

        val path: String get() = raw.requestURI.path

        val query: Map<String, String> by lazy {
            raw.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }

        val body: ByteArray by lazy { raw.requestBody.readBytes() }

        /** The body as a JSON object. */
        val json: JsonObject by lazy { JSON.parseToJsonElement(body.decodeToString()) as JsonObject }

        fun header(name: String): String? = raw.requestHeaders.getFirst(name)

        /** The bearer token of the Authorization header. */
        val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")

        /** The parts of a multipart/form-data body, by name. */
        val parts: Map<String, Part> by lazy {
            val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            require(!boundary.isNullOrEmpty()) { "multipart body without boundary" }
            // ISO-8859-1 maps bytes to chars one to one, so binary parts survive the split.
            String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filterNot { it.startsWith("--") }.associate { chunk ->
                val head = chunk.substringBefore("\r\n\r\n")
                val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val type = Regex("(?i)Content-Type: *([^\r\n]+)").find(head)?.groupValues?.get(1)
                name to Part(fileName, type, content.toByteArray(Charsets.ISO_8859_1))
            }
        }

        class Part(val fileName: String?, val contentType: String?, val bytes: ByteArray)

        fun reply(status: Int, bytes: ByteArray, contentType: String) {
            answered = true
            raw.responseHeaders.set("Content-Type", contentType)
            raw.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) raw.responseBody.use { it.write(bytes) }
        }

        fun replyJson(status: Int, json: JsonElement) = reply(status, json.toString().toByteArray(), "application/json")

        fun error(status: Int, message: String) = replyJson(status, buildJsonObject { put("error", buildJsonObject { put("message", message) }) })

        /** Streams server-sent events; [block] writes them, each sent as soon as it is written. */
        fun events(block: (send: (event: String?, data: String) -> Unit) -> Unit) {
            answered = true
            raw.responseHeaders.set("Content-Type", "text/event-stream")
            raw.sendResponseHeaders(200, 0)
            raw.responseBody.use { out ->
                block { event, data ->
                    val text = (if (event != null) "event: $event\n" else "") + "data: $data\n\n"
                    out.write(text.toByteArray())
                    out.flush()
                }
            }
        }
    }

    companion object {
        /** The key [start] registers unless told otherwise. */
        const val KEY = "stand-in-key"

        internal val JSON = Json { ignoreUnknownKeys = true }

        /** Starts a server on 127.0.0.1 with the share, model and account services and one account for [key]. */
        fun start(key: String = KEY): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = StandInServer(http)
            http.createContext("/") { server.dispatch(it) }
            ShareServices.install(server)
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            server.accounts[key] = Account()
            ModelServices.install(server)
            AccountService.install(server)
            http.start()
            return server
        }
    }
}
