/*
 * Talks to DeepSeek over HTTP for streamed chat, key checks, file uploads, speech recognition and
 * speech synthesis, and turns transport, HTTP and parse failures into ProviderError kinds. For
 * chat, messageRequest builds the POST, stream runs it on streamClient inside a channelFlow, and
 * pump feeds the body through SSEDecoder and DeepSeekStreamInterpreter until the interpreter
 * reports stopped. One-shot calls go through execute, which bridges OkHttp's callback into a
 * suspend function. In both flows, cancelling the collector reaches awaitClose, which cancels the
 * OkHttp call; ioError then reports the aborted read as CANCELLED rather than NETWORK.
 */
package app.harp.deepseek

import app.harp.domain.FileKinds
import app.harp.domain.ProviderID
import app.harp.domain.ThinkingEffort
import app.harp.domain.compactJson
import app.harp.domain.get
import app.harp.domain.int
import app.harp.domain.string
import app.harp.domain.parseJson
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextCapabilities
import app.harp.providerkit.ModelInfo
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.SpeechProvider
import app.harp.providerkit.StreamEvent
import app.harp.providerkit.TTSVoice
import app.harp.providerkit.UploadedFile
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The DeepSeek provider: chat over the Anthropic-style messages endpoint, streamed as
 * server-sent events, plus file upload, transcription, and text-to-speech delivered as raw
 * PCM at 24 kHz.
 */
class DeepSeekProvider(
    baseURL: String = configuredBaseUrl(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ChatProvider, SpeechProvider {
    /**
     * Parsed once at construction, so a malformed base address fails here, because toHttpUrl
     * throws on it, and not on the first request.
     */
    private val baseURL: HttpUrl = baseURL.toHttpUrl()
    /**
     * The base client, with 60-second timeouts; uploadClient and streamClient are derived through
     * newBuilder, so all three share its connection pool and differ only in the timeouts they
     * override.
     */
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(60))
            .readTimeout(Duration.ofSeconds(60))
            .writeTimeout(Duration.ofSeconds(60))
            .build()

    // Longer read and write timeouts for uploads.
    private val uploadClient: OkHttpClient =
        client
            .newBuilder()
            .readTimeout(Duration.ofSeconds(240))
            .writeTimeout(Duration.ofSeconds(240))
            .build()

    // Longer read timeout for the streamed reply.
    private val streamClient: OkHttpClient = client.newBuilder().readTimeout(Duration.ofSeconds(600)).build()

    override val id: ProviderID = ProviderID.deepseek

    override val capabilities: ContextCapabilities =
        ContextCapabilities(acceptsAssistantWithoutReasoning = true, reasoningRequiredForToolTurns = false, supportsPrefixContinuation = true, maxContextTokens = 1_000_000)

    /**
     * The same list as the companion's SUPPORTED_MODELS.
     */
    override val models: List<ModelInfo> = SUPPORTED_MODELS

    /**
     * When decode yields null, the ?. chain returns null without calling replacingText or encoded.
     */
    override fun artifacts(data: ByteArray, replacingTextWith: String): ByteArray? =
        DeepSeekArtifacts.decode(data)?.replacingText(replacingTextWith)?.encoded()

    /** Confirm the key with an authorized `GET models`; a failing reply surfaces as a [ProviderError]. */
    override suspend fun verify(apiKey: String) {
        // The reply body is discarded and only success matters; a 401, for example, leaves through
        // httpError as UNAUTHORIZED.
        execute(newRequest("models").header("Authorization", "Bearer $apiKey").get().build())
    }

    // --- ChatProvider ----------------------------------------------------------

    override fun stream(request: ChatRequest, apiKey: String): Flow<StreamEvent> =
        channelFlow {
            // Building the request serializes the chat body, so it runs on ioDispatcher; the call
            // is only created here and is not yet executed.
            val call = withContext(ioDispatcher) { streamClient.newCall(messageRequest(request, apiKey)) }
            // call.execute blocks, so pump runs on Dispatchers.IO as a child of the channelFlow
            // scope and ends when that scope is cancelled.
            launch(Dispatchers.IO) { pump(call) }
            // Keeps the flow open until pump closes the channel; on early cancellation,
            // call.cancel() aborts the blocking read, which pump then reports through ioError.
            awaitClose { call.cancel() }
        }

    /**
     * Reads the event stream and closes the channel exactly once: with no cause after a terminal
     * event, otherwise with a ProviderError.
     */
    private suspend fun ProducerScope<StreamEvent>.pump(call: Call) {
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    // peekBody buffers at most MAX_ERROR_BODY bytes, so a large error page is not
                    // read in full before httpError extracts its message.
                    throw httpError(response.code, response.peekBody(MAX_ERROR_BODY).string())
                }
                val contentType = response.header("Content-Type").orEmpty()
                // A success that is not an event stream: surface its body as a protocol error.
                if (!contentType.contains("text/event-stream")) {
                    // Unlike the error path above, this reads the whole body into the message.
                    throw ProviderError(ProviderErrorKind.PROTOCOL, response.body.string(), status = response.code)
                }
                // The decoder carries partial lines between chunks and the interpreter carries
                // reply state, so both must live for the whole response.
                val decoder = SSEDecoder()
                val interpreter = DeepSeekStreamInterpreter()
                var finished = false

                val source = response.body.source()
                val buffer = ByteArray(8192)
                while (true) {
                    // A read of -1 means end of body and leaves the loop.
                    val read = source.read(buffer).takeIf { it != -1 } ?: break
                    if (read == 0) continue
                    // A full 8192-byte read passes the buffer itself; a 300-byte read passes a
                    // 300-byte copy, so the decoder never sees stale bytes past the read.
                    val bytes = if (read == buffer.size) buffer else buffer.copyOf(read)
                    for (raw in decoder.push(bytes)) {
                        for (event in interpreter.consume(raw.event, raw.data)) send(event)
                        // Once the interpreter reports stopped, the remaining events from this
                        // chunk are not consumed, and the outer loop ends too.
                        if (interpreter.stopped) {
                            finished = true
                            break
                        }
                    }
                    // Stopping here means the use block closes the response without draining the
                    // rest of the body.
                    if (finished) break
                }
                // A server that closes without a terminal event still gets its terminator.
                if (!finished) {
                    // End of body without a terminal event: events still held by the decoder are
                    // passed through the interpreter before finishing.
                    for (raw in decoder.end()) {
                        for (event in interpreter.consume(raw.event, raw.data)) send(event)
                    }
                    // finish may emit closing events; finished then takes the interpreter's
                    // stopped flag, which decides between a clean close and INTERRUPTED.
                    for (event in interpreter.finish()) send(event)
                    finished = interpreter.stopped
                }
                // A stream that never terminated is an interruption, not a clean ending.
                close(if (finished) null else ProviderError(ProviderErrorKind.INTERRUPTED, ""))
            }
        } catch (e: IOException) {
            // Covers both network failures and the abort caused by call.cancel() in awaitClose;
            // ioError tells them apart.
            close(ioError(call, e))
        } catch (e: ProviderError) {
            // HTTP and protocol errors thrown above reach the collector as the flow's failure.
            close(e)
        }
    }

    // --- SpeechProvider --------------------------------------------------------

    override suspend fun upload(data: ByteArray, fileName: String, mimeType: String, apiKey: String): UploadedFile =
        withContext(ioDispatcher) { uploadBody(data, fileName, mimeType, apiKey) }

    // Audio over the upload cap fails before any IO.
    override suspend fun transcribe(wav: ByteArray, apiKey: String): String {
        // The cap is 8 MiB (8 × 1024 × 1024 bytes); a 9,000,000-byte recording throws with no
        // status and no request made.
        if (wav.size > ASR_MAX_UPLOAD_BYTES) {
            throw ProviderError(ProviderErrorKind.PROTOCOL, ASR_AUDIO_TOO_LARGE)
        }
        return transcribeUpload(wav, apiKey)
    }

    /**
     * Moves the blocking multipart build and the upload onto ioDispatcher.
     */
    private suspend fun transcribeUpload(wav: ByteArray, apiKey: String): String =
        withContext(ioDispatcher) { transcribeUploadBody(wav, apiKey) }

    /**
     * Builds the multipart body by hand: an optional purpose part, then the file part, then the
     * closing delimiter.
     */
    private suspend fun uploadBody(data: ByteArray, fileName: String, mimeType: String, apiKey: String): UploadedFile {
        // A random boundary per request, so it is unlikely to occur inside the file bytes.
        val boundary = "harp-${UUID.randomUUID()}"
        val out = ByteArrayOutputStream()
        // The purpose part is omitted when purpose returns null; report.pdf, for example, sends
        // rich_layout_recognition.
        purpose(mimeType, fileName)?.let {
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"purpose\"\r\n\r\n$it\r\n".toByteArray())
        }
        // Quotes are removed so the name cannot end the quoted filename parameter early: a"b.txt
        // is sent as ab.txt.
        val safeName = fileName.replace("\"", "")
        out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\nContent-Type: $mimeType\r\n\r\n".toByteArray())
        out.write(data)
        // The final boundary ends in two dashes, which closes the multipart body.
        out.write("\r\n--$boundary--\r\n".toByteArray())
        val request =
            newRequest("anthropic/v1/files")
                .header("x-api-key", apiKey)
                .header("anthropic-beta", FILES_BETA)
                .post(out.toByteArray().toRequestBody("multipart/form-data; boundary=$boundary".toMediaType()))
                .build()
        // Uses uploadClient for its 240-second read and write timeouts; a reply that is not JSON
        // becomes a PROTOCOL error through parseObject.
        val parsed = parseObject(execute(request, uploadClient))
        // Without an id the upload cannot be referenced, so the whole reply becomes the error
        // message.
        val id = parsed["id"]?.string ?: throw ProviderError(ProviderErrorKind.PROTOCOL, parsed.compactJson())
        // A reply without filename or size_bytes keeps the local name and length.
        return UploadedFile(id = id, name = parsed["filename"]?.string ?: fileName, size = parsed["size_bytes"]?.int ?: data.size)
    }

    /**
     * Same multipart layout as uploadBody, but with a fixed file name and audio type, no purpose
     * part, and bearer authorization instead of x-api-key.
     */
    private suspend fun transcribeUploadBody(wav: ByteArray, apiKey: String): String {
        val boundary = "harp-${UUID.randomUUID()}"
        val out = ByteArrayOutputStream()
        out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"recording.wav\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray())
        out.write(wav)
        out.write("\r\n--$boundary--\r\n".toByteArray())
        val request =
            newRequest("v1/tools/asr")
                .header("Authorization", "Bearer $apiKey")
                .post(out.toByteArray().toRequestBody("multipart/form-data; boundary=$boundary".toMediaType()))
                .build()
        // Uses the default client, so the 60-second timeouts apply to the transcription.
        val parsed = parseObject(execute(request))
        // A missing or non-string "text" field raises a protocol error carrying the whole
        // response JSON.
        return parsed["text"]?.string ?: throw ProviderError(ProviderErrorKind.PROTOCOL, parsed.compactJson())
    }

    /**
     * Matches the raw PCM format that synthesize requests.
     */
    override val ttsSampleRate: Double = 24000.0

    /**
     * The request is built inside channelFlow, so nothing is sent until the flow is collected.
     */
    override fun synthesize(text: String, voice: TTSVoice, apiKey: String): Flow<ByteArray> =
        channelFlow {
            val body =
                buildJsonObject {
                    put("text", text)
                    put("voice_id", voice.wireName)
                    put("format", "pcm")
                    put("filter_markdown", true)
                }
            val request =
                newRequest("v1/tools/tts")
                    .header("Authorization", "Bearer $apiKey")
                    .post(body.compactJson().toRequestBody(JSON_MEDIA_TYPE))
                    .build()
            // The default client's 60-second read timeout bounds each read of the audio stream.
            val call = client.newCall(request)
            // Blocking reads run on Dispatchers.IO as a child of the flow, as in stream.
            launch(Dispatchers.IO) { pumpAudio(call) }
            awaitClose { call.cancel() }
        }

    /**
     * Repacks the audio body into 9600-byte arrays and closes the channel with no cause at end of
     * body, or with a ProviderError.
     */
    private suspend fun ProducerScope<ByteArray>.pumpAudio(call: Call) {
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    // The whole error body goes to httpError, unlike pump, which caps it with
                    // peekBody.
                    throw httpError(response.code, response.body.string())
                }
                // Raw PCM, sent in fixed-size packets; the last one may be shorter.
                val source = response.body.source()
                var buffer = ByteArray(9600)
                var filled = 0
                while (true) {
                    // Reads only into the unfilled tail, so partial reads add up: reads of 4000
                    // and 5600 bytes fill one packet.
                    val read = source.read(buffer, filled, buffer.size - filled).takeIf { it != -1 } ?: break
                    if (read == 0) continue
                    filled += read
                    if (filled == buffer.size) {
                        send(buffer)
                        // The sent array now belongs to the collector, so a fresh one is allocated
                        // instead of overwriting it.
                        buffer = ByteArray(9600)
                        filled = 0
                    }
                }
                // The remainder goes out trimmed: 1000 bytes left over are sent as a 1000-byte
                // array.
                if (filled > 0) send(buffer.copyOf(filled))
                // A close with no cause ends the flow normally.
                close()
            }
        } catch (e: IOException) {
            close(ioError(call, e))
        } catch (e: ProviderError) {
            close(e)
        }
    }

    // --- Wire helpers ----------------------------------------------------------

    /** The streaming messages request: the chat request translated onto DeepSeek's wire shapes. */
    internal fun messageRequest(request: ChatRequest, apiKey: String): Request {
        // DeepSeekRequestBuilder translates the chat request into the JSON body; needsFilesBeta
        // below inspects that same body.
        val body = DeepSeekRequestBuilder.body(request)
        val builder =
            newRequest("anthropic/v1/messages")
                .header("x-api-key", apiKey)
                .header("Accept", "text/event-stream")
                .post(body.compactJson().toRequestBody(JSON_MEDIA_TYPE))
        // The Files beta header goes out only when the body needs it.
        if (DeepSeekRequestBuilder.needsFilesBeta(body)) {
            // Adds the same beta value that uploads send.
            builder.header("anthropic-beta", FILES_BETA)
        }
        return builder.build()
    }

    private fun newRequest(path: String): Request.Builder {
        val url = baseURL.newBuilder().addPathSegments(path).build()
        return Request.Builder().url(url)
    }

    /** Enqueue the call, cancel it with the coroutine, and return the whole reply body. */
    private suspend fun execute(request: Request, client: OkHttpClient = this.client): String {
        val call = client.newCall(request)
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            // The callback runs on OkHttp's own threads, not on ioDispatcher; each branch resumes
            // the continuation only once.
            call.enqueue(
                object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        val body =
                            try {
                                // use closes the response after reading, for error statuses as
                                // well as for success.
                                response.use { it.body.string() }
                            } catch (e: IOException) {
                                // Returns so the continuation is not resumed a second time below.
                                continuation.resumeWithException(ioError(call, e))
                                return
                            }
                        // Any status from 200 to 299 counts as success; the others go through
                        // httpError.
                        if (response.isSuccessful) {
                            continuation.resume(body)
                        } else {
                            continuation.resumeWithException(httpError(response.code, body))
                        }
                    }

                    // Also fires when invokeOnCancellation cancels the call, which ioError reports
                    // as CANCELLED.
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(ioError(call, e))
                    }
                },
            )
        }
    }

    /**
     * A cancelled call gives CANCELLED with an empty message; any other failure gives NETWORK with
     * the exception's message, or empty text when it has none.
     */
    private fun ioError(call: Call, e: IOException): ProviderError =
        if (call.isCanceled()) ProviderError(ProviderErrorKind.CANCELLED, "") else ProviderError(ProviderErrorKind.NETWORK, e.message.orEmpty())

    /**
     * Returns any JSON element; text that is not JSON becomes a PROTOCOL error carrying the raw
     * text.
     */
    private fun parseObject(text: String): JsonElement =
        try {
            parseJson(text)
        } catch (e: SerializationException) {
            throw ProviderError(ProviderErrorKind.PROTOCOL, text)
        }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.deepseek.com"
        /** System property that points the built-in provider (and its web tools) at another host. */
        const val BASE_URL_PROPERTY = "harp.deepseek.baseUrl"

        /** The built-in provider's address: the [BASE_URL_PROPERTY] setting, else [DEFAULT_BASE_URL]. */
        fun configuredBaseUrl(): String = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL
        /**
         * Sent as the anthropic-beta header on uploads and on message requests that need it.
         */
        const val FILES_BETA = "files-api-2025-04-14"
        const val ASR_AUDIO_TOO_LARGE = "audio_too_large"
        /**
         * Checked by transcribe before any multipart build or network call.
         */
        const val ASR_MAX_UPLOAD_BYTES = 8_388_608

        /** Bound on a reply body buffered for an error message. */
        private const val MAX_ERROR_BODY = 64_000L
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()

        @Suppress("MagicNumber")
        val SUPPORTED_MODELS: List<ModelInfo> =
            listOf(
                ModelInfo("deepseek-flash", "DeepSeek Flash", ThinkingEffort.entries.toList(), maxContextTokens = 1_000_000),
                ModelInfo("deepseek-v4-pro", "DeepSeek V4 Pro", ThinkingEffort.entries.toList(), acceptsImages = false, maxContextTokens = 1_000_000),
            )

        /**
         * The Files API purpose for a file: none for vision images, text recognition for OCR
         * images, layout recognition for PDF and Office documents, user data otherwise.
         */
        internal fun purpose(mimeType: String, fileName: String): String? {
            // Vision images are checked first, so an image counted as both vision and OCR gets no
            // purpose.
            if (FileKinds.isVisionImage(mimeType, fileName)) return null
            if (FileKinds.isOcrImage(mimeType, fileName)) return "text_recognition"
            // Only the last extension counts, in any case: Slides.PPTX gives pptx, and a name with
            // no dot gives an empty string, so user_data.
            return when (fileName.substringAfterLast('.', "").lowercase()) {
                "pdf", "doc", "docx", "ppt", "pptx" -> "rich_layout_recognition"
                else -> "user_data"
            }
        }

        /** An HTTP failure's user-facing detail: DeepSeek's `error.message` when present. */
        internal fun httpError(status: Int, body: String): ProviderError {
            // A body that is not JSON, or that has no error.message string, gives null here, and
            // the raw body becomes the message.
            val detail =
                try {
                    parseJson(body)["error"]?.get("message")?.string
                } catch (e: SerializationException) {
                    null
                }
            val message = detail ?: body
            // 401, 402 and 429 get their own kinds; any other status, such as 500, becomes HTTP,
            // and all of them keep the status code.
            return when (status) {
                401 -> ProviderError(ProviderErrorKind.UNAUTHORIZED, message, status)
                402 -> ProviderError(ProviderErrorKind.INSUFFICIENT_BALANCE, message, status)
                429 -> ProviderError(ProviderErrorKind.RATE_LIMITED, message, status)
                else -> ProviderError(ProviderErrorKind.HTTP, message, status)
            }
        }
    }
}
