/*
 * Stand-in model services for StandInServer: the built-in provider's API (models, streamed messages,
 * files, speech recognition and synthesis, web search and fetch) at the server's root, and an
 * OpenAI-compatible provider (models, chat/completions, responses, messages) under /compat/v1.
 * No model runs here: a reply restates the last user message for the requested model, word by word.
 */
package app.harp.stubs

import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object ModelServices {
    const val COMPAT_PREFIX = "/compat/v1"
    val BUILT_IN_MODELS = listOf("deepseek-flash", "deepseek-v4-pro")
    val COMPAT_MODELS = listOf("stand-in-chat", "stand-in-reasoner")
    const val FILES_BETA = "files-api-2025-04-14"
    const val TTS_SAMPLE_RATE = 24_000
    /** Samples of speech per character of text. */
    const val TTS_SAMPLES_PER_CHAR = 1_200
    private val VOICE_PITCH = mapOf("stella" to 240.0, "tide" to 140.0)
    private val PURPOSES = setOf("text_recognition", "rich_layout_recognition", "user_data")
    private const val ASR_MAX_BYTES = 8 * 1024 * 1024

    fun install(server: StandInServer) {
        val files = ConcurrentHashMap<String, String>()

        server.route("GET", "/models") { ex ->
            if (server.admit(ex, ex.bearer)) ex.replyJson(200, modelList(BUILT_IN_MODELS))
        }
        server.route("POST", "/anthropic/v1/messages") { ex ->
            if (!server.admit(ex, ex.header("x-api-key"))) return@route
            val body = ex.json
            val model = body.str("model")
            val fileIds = fileIds(body)
            when {
                model !in BUILT_IN_MODELS -> ex.error(404, "model not found: $model")
                fileIds.isNotEmpty() && ex.header("anthropic-beta") != FILES_BETA -> ex.error(400, "file blocks need the $FILES_BETA beta")
                fileIds.any { !files.containsKey(it) } -> ex.error(404, "file not found")
                else -> {
                    // A missing max_tokens means no cap here, while the Messages API rejects a
                    // request that lacks it. The cap counts the words of the restated text, not
                    // tokens.
                    val reply = Reply(model!!, lastUserText(body), fileIds.map { files.getValue(it) }, body.num("max_tokens"))
                    val safety = body["safety_check"]?.jsonObject?.str("level")
                    // The reply always streams, whether or not the body sets stream. The Messages
                    // API sends one JSON message unless stream is true.
                    ex.events { send ->
                        anthropicStream(
                            send, server.nextId("msg"), reply,
                            thinking = body["thinking"]?.jsonObject?.str("type") == "enabled",
                            preamble = safety?.let { "<ds_safety level=\"$it\">checked</ds_safety>Safe\n" },
                            title = body["title"]?.jsonObject?.get("enabled")?.jsonPrimitive?.content == "true",
                        )
                    }
                }
            }
        }
        server.route("POST", "/anthropic/v1/files") { ex ->
            if (!server.admit(ex, ex.header("x-api-key"))) return@route
            val file = ex.parts["file"]
            val purpose = ex.parts["purpose"]?.bytes?.decodeToString()
            when {
                ex.header("anthropic-beta") != FILES_BETA -> ex.error(400, "the files API needs the $FILES_BETA beta")
                file == null -> ex.error(400, "missing file part")
                purpose != null && purpose !in PURPOSES -> ex.error(400, "unknown purpose: $purpose")
                else -> {
                    val id = server.nextId("file")
                    val name = file.fileName ?: "upload"
                    files[id] = name
                    // The metadata has no created_at or mime_type, both of which the Anthropic
                    // files API returns.
                    ex.replyJson(200, buildJsonObject {
                        put("id", id); put("type", "file"); put("filename", name); put("size_bytes", file.bytes.size)
                        purpose?.let { put("purpose", it) }
                    })
                }
            }
        }
        server.route("POST", "/v1/tools/asr") { ex ->
            if (!server.admit(ex, ex.bearer)) return@route
            val wav = ex.parts["file"]?.bytes
            when {
                wav == null -> ex.error(400, "missing file part")
                wav.size > ASR_MAX_BYTES -> ex.error(413, "audio_too_large")
                else -> ex.replyJson(200, buildJsonObject { put("text", transcript(wav)) })
            }
        }
        server.route("POST", "/v1/tools/tts") { ex ->
            if (!server.admit(ex, ex.bearer)) return@route
            val body = ex.json
            val pitch = VOICE_PITCH[body.str("voice_id")]
            when {
                pitch == null -> ex.error(400, "unknown voice: ${body.str("voice_id")}")
                body.str("format") != "pcm" -> ex.error(400, "unsupported format: ${body.str("format")}")
                else -> ex.reply(200, speech(body.str("text").orEmpty(), pitch), "audio/pcm")
            }
        }
        server.route("POST", "/v1/tools/search") { ex ->
            if (!server.admit(ex, ex.bearer)) return@route
            val query = ex.json.str("query")?.trim().orEmpty()
            if (query.isEmpty()) return@route ex.error(400, "empty query")
            val slug = query.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }.joinToString("-")
            ex.replyJson(200, buildJsonObject {
                putJsonArray("results") {
                    for (i in 1..3) addJsonObject {
                        put("url", "https://example.com/$slug/$i")
                        put("title", "$query ($i)")
                        put("summary", "Result $i of 3 about $query.")
                        put("site_name", "example.com")
                    }
                }
            })
        }
        server.route("POST", "/v1/tools/fetch") { ex ->
            if (!server.admit(ex, ex.bearer)) return@route
            val url = ex.json.str("url").orEmpty()
            val uri = runCatching { URI(url) }.getOrNull()
            // An unusable address is reported the way the service does: a 2xx carrying an error.
            if (uri == null || uri.scheme !in setOf("http", "https") || uri.host == null) {
                return@route ex.replyJson(200, buildJsonObject { putJsonObject("error") { put("message", "cannot fetch $url") } })
            }
            ex.replyJson(200, buildJsonObject {
                put("title", "${uri.host}${uri.path.orEmpty()}")
                put("content", "The page at $url, host ${uri.host}, path ${uri.path.orEmpty().ifEmpty { "/" }}.")
            })
        }

        // An OpenAI-compatible provider: it takes the key as a bearer token or as x-api-key, not as api-key.
        fun compatKey(ex: StandInServer.Exchange) = ex.bearer ?: ex.header("x-api-key")
        fun compatReply(ex: StandInServer.Exchange, maxTokensKey: String): Reply? {
            if (!server.admit(ex, compatKey(ex))) return null
            val model = ex.json.str("model")
            if (model !in COMPAT_MODELS) {
                ex.error(404, "model not found: $model")
                return null
            }
            return Reply(model!!, lastUserText(ex.json), emptyList(), ex.json.num(maxTokensKey))
        }
        server.route("GET", "$COMPAT_PREFIX/models") { ex ->
            if (server.admit(ex, compatKey(ex))) ex.replyJson(200, modelList(COMPAT_MODELS))
        }
        server.route("POST", "$COMPAT_PREFIX/chat/completions") { ex ->
            val reply = compatReply(ex, "max_tokens") ?: return@route
            // This always streams chunks, even without stream: true in the body. The OpenAI API
            // would then answer with a single chat.completion object.
            chatCompletionEvents(ex, server.nextId("chatcmpl"), reply, reasoning = ex.json["reasoning_effort"] != null)
        }
        server.route("POST", "$COMPAT_PREFIX/responses") { ex ->
            val reply = compatReply(ex, "max_output_tokens") ?: return@route
            val id = server.nextId("resp")
            fun response(status: String) = buildJsonObject {
                put("id", id); put("model", reply.model); put("status", status)
                if (status == "incomplete") putJsonObject("incomplete_details") { put("reason", "max_output_tokens") }
            }
            ex.events { send ->
                send.event("response.created") { put("response", response("in_progress")) }
                if (ex.json["reasoning"] != null) {
                    for (piece in pieces(reply.thinking)) send.event("response.reasoning_summary_text.delta") { put("delta", piece) }
                    send.event("response.reasoning_summary_text.done") { put("text", reply.thinking) }
                }
                for (piece in pieces(reply.text)) send.event("response.output_text.delta") { put("delta", piece) }
                send.event("response.output_text.done") { put("text", reply.text) }
                if (reply.truncated) send.event("response.incomplete") { put("response", response("incomplete")) }
                else send.event("response.completed") { put("response", response("completed")) }
            }
        }
        server.route("POST", "$COMPAT_PREFIX/messages") { ex ->
            val reply = compatReply(ex, "max_tokens") ?: return@route
            ex.events { send ->
                anthropicStream(
                    send, server.nextId("msg"), reply,
                    thinking = ex.json["thinking"]?.jsonObject?.str("type") == "enabled",
                    preamble = null, title = false,
                )
            }
        }
    }

    /** The answer to one request: the last user message restated, cut at the request's token cap. */
    class Reply(val model: String, userText: String, fileNames: List<String>, maxTokens: Int?) {
        private val words = ("$model heard: $userText" + fileNames.joinToString("") { " [$it]" }).split(' ').filter { it.isNotEmpty() }
        val truncated = maxTokens != null && words.size > maxTokens
        val text = words.take(maxTokens ?: words.size).joinToString(" ")
        val thinking = "The message has ${userText.split(' ').count { it.isNotEmpty() }} words."
        val title = userText.split(' ').filter { it.isNotEmpty() }.take(5).joinToString(" ").ifEmpty { model }
    }

    /** Messages-API events: optional thinking block, a text block, the stop and the end. */
    private fun anthropicStream(
        send: (String?, String) -> Unit,
        id: String,
        reply: Reply,
        thinking: Boolean,
        preamble: String?,
        title: Boolean,
    ) {
        // The message carries only id, model and role, without the type, content, stop_reason and
        // usage fields of the Messages API's message. No later event reports usage either.
        send.event("message_start") { putJsonObject("message") { put("id", id); put("model", reply.model); put("role", "assistant") } }
        var index = 0
        if (thinking) {
            send.event("content_block_start") { put("index", index); putJsonObject("content_block") { put("type", "thinking"); put("thinking", "") } }
            for (piece in pieces(reply.thinking)) {
                send.event("content_block_delta") { put("index", index); putJsonObject("delta") { put("type", "thinking_delta"); put("thinking", piece) } }
            }
            send.event("content_block_delta") {
                // The signature is just the hash code of the thinking text, not an opaque value
                // that the service could verify later.
                put("index", index); putJsonObject("delta") { put("type", "signature_delta"); put("signature", "sig-${reply.thinking.hashCode()}") }
            }
            send.event("content_block_stop") { put("index", index) }
            index++
        }
        send.event("content_block_start") { put("index", index); putJsonObject("content_block") { put("type", "text"); put("text", "") } }
        // A safety preamble arrives split mid-tag, as the real stream may split it.
        val leading = preamble?.let { listOf(it.take(it.length / 2), it.drop(it.length / 2)) }.orEmpty()
        for (piece in leading + pieces(reply.text)) {
            send.event("content_block_delta") { put("index", index); putJsonObject("delta") { put("type", "text_delta"); put("text", piece) } }
        }
        send.event("content_block_stop") { put("index", index) }
        send.event("message_delta") {
            putJsonObject("delta") {
                put("stop_reason", if (reply.truncated) "max_tokens" else "end_turn")
                if (title) put("title", reply.title)
            }
        }
        send.event("message_stop") {}
    }

    /** Streams [reply] as chat/completions chunks: its reasoning when asked, its text, the finish and [DONE]. */
    internal fun chatCompletionEvents(ex: StandInServer.Exchange, id: String, reply: Reply, reasoning: Boolean) {
        // The chunks have no created field, and no delta carries a role. OpenAI's first chunk
        // gives role assistant in its delta.
        fun chunk(delta: JsonObject, finish: String?) = buildJsonObject {
            put("id", id); put("object", "chat.completion.chunk"); put("model", reply.model)
            putJsonArray("choices") { addJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finish) } }
        }.toString()
        ex.events { send ->
            if (reasoning) {
                for (piece in pieces(reply.thinking)) send(null, chunk(buildJsonObject { put("reasoning_content", piece) }, null))
            }
            for (piece in pieces(reply.text)) send(null, chunk(buildJsonObject { put("content", piece) }, null))
            send(null, chunk(buildJsonObject {}, if (reply.truncated) "length" else "stop"))
            send(null, "[DONE]")
        }
    }

    /** Sends an event named [type] whose JSON body carries the same type. */
    private fun ((String?, String) -> Unit).event(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        this(type, buildJsonObject { put("type", type); fill() }.toString())

    /** Text in word-sized deltas; joined they give the text back. */
    private fun pieces(text: String): List<String> =
        text.split(' ').mapIndexed { i, word -> if (i == 0) word else " $word" }.filter { it.isNotEmpty() }

    /** The last user message's text: a plain string or the text parts of its content. */
    internal fun lastUserText(body: JsonObject): String {
        val messages = (body["messages"] ?: body["input"])?.jsonArray.orEmpty()
        val content = messages.lastOrNull { (it as? JsonObject)?.str("role") == "user" }?.jsonObject?.get("content")
        return when (content) {
            is JsonPrimitive -> content.content
            is JsonArray -> content.mapNotNull { (it as? JsonObject)?.str("text") }.joinToString(" ")
            else -> ""
        }
    }

    /** Ids of the uploaded files the messages refer to. */
    private fun fileIds(body: JsonObject): List<String> =
        body["messages"]?.jsonArray.orEmpty().flatMap { message ->
            ((message as? JsonObject)?.get("content") as? JsonArray).orEmpty().mapNotNull { block ->
                val source = (block as? JsonObject)?.get("source") as? JsonObject
                if (source?.str("type") == "file") source.str("file_id") else null
            }
        }

    private fun modelList(ids: List<String>) = buildJsonObject {
        put("object", "list")
        // Each model entry has only id and object, without the created and owned_by fields of
        // OpenAI's model list.
        putJsonArray("data") { for (id in ids) addJsonObject { put("id", id); put("object", "model") } }
    }

    /** 16-bit little-endian mono PCM at 24 kHz: a tone per character, silence for spaces. */
    private fun speech(text: String, pitch: Double): ByteArray {
        val out = ByteBuffer.allocate(text.length * TTS_SAMPLES_PER_CHAR * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (c in text) {
            val frequency = pitch + (c.code % 32) * 15
            for (i in 0 until TTS_SAMPLES_PER_CHAR) {
                val sample = if (c.isWhitespace()) 0.0 else 8_000 * sin(2 * PI * frequency * i / TTS_SAMPLE_RATE)
                out.putShort(sample.toInt().toShort())
            }
        }
        return out.array()
    }

    /** What the recording holds, read from its WAV header and 16-bit samples. */
    private fun transcript(wav: ByteArray): String {
        val buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        require(wav.size >= 12 && String(wav, 0, 4) == "RIFF" && String(wav, 8, 4) == "WAVE") { "not a WAV file" }
        var rate = 0
        var pos = 12
        while (pos + 8 <= wav.size) {
            val id = String(wav, pos, 4)
            val size = buf.getInt(pos + 4)
            if (id == "fmt ") rate = buf.getInt(pos + 12)
            if (id == "data") {
                val count = minOf(size, wav.size - pos - 8) / 2
                var sum = 0.0
                for (i in 0 until count) sum += buf.getShort(pos + 8 + i * 2).toDouble().let { it * it }
                val level = if (count == 0) 0 else (100 * sqrt(sum / count) / Short.MAX_VALUE).toInt()
                val seconds = if (rate == 0) 0.0 else count.toDouble() / rate
                return if (level == 0) "(silence, %.2f s)".format(Locale.ROOT, seconds) else "(speech, %.2f s, level %d%%)".format(Locale.ROOT, seconds, level)
            }
            pos += 8 + size + (size and 1)
        }
        throw IllegalArgumentException("WAV file without data")
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.num(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
}
