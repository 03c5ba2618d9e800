package app.harp.settings

import app.harp.deepseek.DeepSeekProvider
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the built-in provider's account balance for the settings balance card. The host is the
 * built-in provider's (its base-address property, else its default).
 */
object BalanceClient {
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

    /**
     * Returns the balance as display text, one "amount currency" per currency joined by " · ", or
     * null on any failure (network, refused key, unexpected body).
     */
    suspend fun fetch(apiKey: String): String? = withContext(Dispatchers.IO) {
        val base = DeepSeekProvider.configuredBaseUrl()
        try {
            val request = Request.Builder()
                .url(base.trimEnd('/') + "/user/balance")
                .header("Authorization", "Bearer $apiKey")
                .header("Accept", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val infos = Json.parseToJsonElement(response.body.string()).jsonObject["balance_infos"]?.jsonArray
                    ?: return@withContext null
                infos.joinToString(" · ") { info ->
                    val fields = info.jsonObject
                    "${fields.getValue("total_balance").jsonPrimitive.content} ${fields.getValue("currency").jsonPrimitive.content}"
                }.ifEmpty { null }
            }
        } catch (_: IOException) {
            null
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalArgumentException) {
            // Also covers an address or key the request cannot carry, a JSON value of the wrong kind and a missing field.
            null
        } catch (_: NoSuchElementException) {
            null
        }
    }
}
