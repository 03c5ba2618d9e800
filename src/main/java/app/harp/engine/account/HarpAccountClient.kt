/*
 * Talks to a remote account service over HTTP for sign-in, sessions, devices, billing, sync and
 * the model catalog. Each endpoint call builds a URL under the base URL plus "v1", adds a bearer
 * header when a token is given, and runs the request through OkHttp inside a suspending call. Most
 * endpoints then unwrap a JSON envelope with ok, data, error and traceId fields into the typed
 * result. Amounts, timestamps and tokens are checked after decoding, so malformed data fails with
 * HarpAccountException.InvalidResponse, while a well-formed server error becomes
 * HarpAccountException.Http.
 */
package app.harp.engine.account

import java.time.DateTimeException
import java.time.Instant
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HarpAccountClient(
    baseUrl: String = "https://api.example",
    http: OkHttpClient = OkHttpClient(),
) {
    /**
     * toHttpUrl throws IllegalArgumentException for a malformed base URL, so a bad baseUrl fails
     * when the client is constructed.
     */
    private val base = baseUrl.toHttpUrl()
    internal val modelBaseUrl: String = base.newBuilder()
        .addPathSegment("v1")
        .build()
        .toString()
    /**
     * Keeps the caller's client settings but turns off redirects and connection retries, so a 3xx
     * reply reaches envelope as it is and a failed POST is not sent again automatically.
     */
    private val http = http.newBuilder()
        .followRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Unknown response keys are skipped, so the server can add fields without breaking decoding
     * here.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun verifyGooglePurchase(
        token: String?,
        productId: String,
        purchaseToken: String,
    ): HarpPurchase {
        // With a null token the request is sent without an Authorization header.
        val purchase = post<HarpPurchase>(
            path = "billing/google/verify",
            token = token,
            payload = buildJsonObject {
                put("productId", productId)
                put("purchaseToken", purchaseToken)
            },
        )
        requireMicroUnits(purchase.creditMicro)
        requireMicroUnits(purchase.balanceMicro)
        return purchase
    }

    suspend fun startEmail(email: String, recaptchaToken: String?, locale: String) = post<HarpOtpChallenge>(
        path = "auth/email/start",
        payload = buildJsonObject {
            put("email", email)
            put("locale", locale)
            // A null reCAPTCHA token leaves the key out of the body entirely rather than sending a
            // JSON null.
            recaptchaToken?.let { put("recaptchaToken", it) }
        },
    )

    /**
     * The device fields are written first and the challenge fields after them, then validated
     * checks the returned session before the caller sees it.
     */
    suspend fun verifyEmail(challengeId: String, email: String, code: String, device: HarpDeviceInfo) = validated(
        post(
            path = "auth/email/verify",
            payload = deviceBody(device) {
                put("challengeId", challengeId)
                put("email", email)
                put("code", code)
            },
        ),
    )

    suspend fun google(idToken: String, device: HarpDeviceInfo) = validated(
        post(
            path = "auth/google",
            payload = deviceBody(device) { put("idToken", idToken) },
        ),
    )

    suspend fun refresh(refreshToken: String, requestId: String) = validated(
        post(
            path = "auth/refresh",
            payload = buildJsonObject {
                put("refreshToken", refreshToken)
                put("requestId", requestId)
            },
        ),
    )

    /**
     * Logout sends no bearer header and identifies the session only by the refresh token in the
     * body.
     */
    suspend fun logout(refreshToken: String) = post<HarpStatus>(
        path = "auth/logout",
        payload = buildJsonObject { put("refreshToken", refreshToken) },
    )

    /**
     * A successful decode still fails unless the balance is an integer string and the session
     * expiry parses as an Instant.
     */
    internal suspend fun account(token: String?) = get<HarpAccount>("account", token).also {
        requireMicroUnits(it.user.creditBalanceMicro)
        requireTimestamp(it.session.expiresAt)
    }

    suspend fun devices(token: String?) = get<HarpDevices>("account/devices", token)

    suspend fun revoke(token: String?, id: String): HarpStatus {
        // The URL set by request is replaced by the devices URL plus id as one encoded segment, so
        // an id containing "/" is escaped and does not add path levels.
        val request = bearer(
            request("account/devices").url(
                requestUrl("account/devices").newBuilder().addPathSegment(id).build(),
            ),
            token,
        ).delete().build()
        return envelope(request)
    }

    suspend fun deleteAccount(token: String?): HarpStatus {
        val request = bearer(request("account"), token).delete().build()
        return envelope(request)
    }

    /**
     * Calls without a token, and a single bad creditMicro in any product rejects the whole list.
     */
    suspend fun products() = get<HarpProducts>("billing/products").also {
        it.products.forEach { product -> requireMicroUnits(product.creditMicro) }
    }

    suspend fun balance(token: String?) = get<HarpBalance>("billing/balance", token).also {
        requireMicroUnits(it.balanceMicro)
    }

    suspend fun ledger(token: String?, limit: Int = 50, cursor: String? = null) =
        get<HarpLedger>(
            path = "billing/ledger",
            token = token,
            query = buildMap {
                // The limit goes as a string query parameter, and a null cursor leaves out the
                // cursor parameter so the first page is requested.
                put("limit", limit.toString())
                cursor?.let { put("cursor", it) }
            },
        ).also { ledger ->
            requireMicroUnits(ledger.balanceMicro)
            // Each entry is checked in turn, so one malformed entry makes the whole page throw
            // InvalidResponse.
            ledger.entries.forEach { entry ->
                requireMicroUnits(entry.deltaMicro)
                requireMicroUnits(entry.balanceAfterMicro)
                requireTimestamp(entry.createdAt)
            }
        }

    /**
     * The batch is serialized with the same Json instance used for decoding and sent as the
     * request body.
     */
    suspend fun push(token: String?, batch: HarpSyncBatch) = post<HarpSyncPush>("sync/push", token, json.encodeToJsonElement(batch).jsonObject)

    suspend fun pull(token: String?, afterSeq: String, limit: Int = 200) =
        get<HarpSyncPull>("sync/pull", token, mapOf("afterSeq" to afterSeq, "limit" to limit.toString()))

    /**
     * The catalog is read as plain {"data":[{"id":...}]} without the envelope, and any non-2xx
     * status is treated as an invalid response.
     */
    suspend fun modelIds(): List<String> {
        val response = execute(request("models").build())
        if (response.status !in 200..299) throw HarpAccountException.InvalidResponse()
        // distinct keeps the first occurrence of each id, so ["a","b","a"] becomes ["a","b"].
        return decode<ModelCatalog>(response.body).data.map { it.id }.distinct()
    }

    private suspend inline fun <reified T> post(path: String, token: String? = null, payload: JsonObject): T =
        envelope(bearer(request(path), token).post(payload.toString().toRequestBody(JSON)).build())

    private suspend inline fun <reified T> get(path: String, token: String? = null, query: Map<String, String> = emptyMap()): T {
        // addQueryParameter encodes each key and value, so cursor tokens with reserved characters
        // arrive intact.
        val url = requestUrl(path).newBuilder().apply {
            query.forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        return envelope(bearer(request(path).url(url), token).build())
    }

    private fun deviceBody(device: HarpDeviceInfo, fields: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            // Later puts replace earlier ones, so any key set in fields overrides a device field
            // of the same name.
            json.encodeToJsonElement(device).jsonObject.forEach { (key, value) -> put(key, value) }
            fields()
        }

    /**
     * addPathSegments splits on "/", so "billing/ledger" becomes base/v1/billing/ledger.
     */
    private fun requestUrl(path: String) =
        base.newBuilder().addPathSegment("v1").addPathSegments(path).build()

    private fun request(path: String) =
        Request.Builder().url(requestUrl(path)).header("Accept", "application/json")

    private fun bearer(builder: Request.Builder, token: String?) = builder.apply {
        token?.let { header("Authorization", "Bearer $it") }
    }

    private suspend inline fun <reified T> envelope(request: Request): T {
        val response = execute(request)
        // A body that is not a JSON object, such as an HTML error page, is reported as
        // InvalidResponse before the status is considered.
        val raw = decode<JsonObject>(response.body)
        val envelope = try {
            json.decodeFromJsonElement<Envelope>(raw)
        } catch (e: SerializationException) {
            throw HarpAccountException.InvalidResponse()
        }
        val data = envelope.data
        val error = envelope.error
        // A blank traceId rejects the reply even when everything else signals success.
        if (envelope.traceId.isBlank()) throw HarpAccountException.InvalidResponse()
        // Success needs all four conditions, and an "error" key in the body, even set to null,
        // blocks it.
        if (response.status in 200..299 && envelope.ok && data is JsonObject && "error" !in raw) {
            return try {
                json.decodeFromJsonElement<T>(data)
            } catch (e: SerializationException) {
                throw HarpAccountException.InvalidResponse()
            }
        }
        // Only a non-2xx status with ok false, no "data" key and a non-null error reaches Http;
        // for example, 404 with {"ok":false,"error":{...},"traceId":"t1"} throws Http(404, error,
        // "t1"), while 200 with ok false throws InvalidResponse.
        if (response.status in 200..299 || envelope.ok || "data" in raw || error == null) {
            throw HarpAccountException.InvalidResponse()
        }
        throw HarpAccountException.Http(response.status, error, envelope.traceId)
    }

    private inline fun <reified T> decode(body: String): T =
        try {
            json.decodeFromString<T>(body)
        } catch (e: SerializationException) {
            throw HarpAccountException.InvalidResponse()
        }

    private fun validated(auth: HarpAuth): HarpAuth {
        requireMicroUnits(auth.user.creditBalanceMicro)
        requireTimestamp(auth.session.expiresAt)
        requireTimestamp(auth.session.refreshExpiresAt)
        // Both tokens must be non-blank, because a session without them cannot be used or
        // refreshed.
        if (auth.session.accessToken.isBlank() || auth.session.refreshToken.isBlank()) {
            throw HarpAccountException.InvalidResponse()
        }
        return auth
    }

    private fun requireMicroUnits(value: String) {
        // matches needs the whole string to match, so "-1500" passes but "1.5", "+3" and "" fail.
        if (!MICRO_UNITS.matches(value)) throw HarpAccountException.InvalidResponse()
    }

    private fun requireTimestamp(value: String) {
        try {
            // Only the parse result matters; text that Instant.parse rejects becomes
            // InvalidResponse with the parse error kept as its cause.
            Instant.parse(value)
        } catch (error: DateTimeException) {
            throw HarpAccountException.InvalidResponse(error)
        }
    }

    private suspend fun execute(request: Request): HttpResponse =
        suspendCancellableCoroutine { continuation ->
            val call = http.newCall(request)
            // The cancellation handler is registered before enqueue, so it is already in place
            // when the call starts.
            continuation.invokeOnCancellation(CallCanceller(call))
            // Transport and body-read failures reach the caller as HarpAccountException.Network.
            call.enqueue(ResponseCallback(continuation))
        }

    @Serializable
    private data class CatalogModel(val id: String)

    @Serializable
    private data class ModelCatalog(val data: List<CatalogModel>)

    /**
     * ok and traceId are required, while data and error default to null, so either key may be
     * absent and envelope checks the raw object for them.
     */
    @Serializable
    private data class Envelope(
        val ok: Boolean,
        val data: JsonElement? = null,
        val error: HarpApiError? = null,
        val traceId: String,
    )

    /**
     * Holds the status code and the full body read as text, which decode then parses.
     */
    internal data class HttpResponse(val status: Int, val body: String)

    companion object {
        // Optionally signed whole-number amounts in micro units.
        private val MICRO_UNITS = "-?[0-9]+".toRegex()
        private val JSON = "application/json".toMediaType()
    }
}
