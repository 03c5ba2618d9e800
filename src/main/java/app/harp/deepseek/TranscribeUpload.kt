package app.harp.deepseek

import app.harp.domain.compactJson
import app.harp.domain.get
import app.harp.domain.getString
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind

import java.io.ByteArrayOutputStream
import java.util.UUID

import kotlin.text.Charsets

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TranscribeUpload(
    private val wav: ByteArray,
    private val provider: DeepSeekProvider,
    private val apiKey: String
) {
    suspend operator fun invoke(): String {
        // A random boundary makes it very unlikely that the WAV bytes contain the delimiter.
        val str = "harp-${UUID.randomUUID()}"
        val byteArrayOutputStream = ByteArrayOutputStream()
        // The part headers end with a blank line (CRLF CRLF), after which the raw audio bytes
        // follow.
        byteArrayOutputStream.write(
            "--$str\r\nContent-Disposition: form-data; name=\"file\"; filename=\"recording.wav\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray(Charsets.UTF_8)
        )
        byteArrayOutputStream.write(this.wav)
        // The closing delimiter needs the trailing "--", or the multipart body is incomplete.
        byteArrayOutputStream.write("\r\n--$str--\r\n".toByteArray(Charsets.UTF_8))
        val build: Request = this.provider
            .newRequest(
                path = "v1/tools/asr"
            ).header(
                name = "Authorization",
                value = "Bearer ${this.apiKey}"
            ).post(
                body = byteArrayOutputStream.toByteArray().toRequestBody("multipart/form-data; boundary=$str".toMediaType())
            )
            .build()
        val providerExecute = this.provider.execute(build)
        val parsedObject = this.provider.parseObject(providerExecute)
        val element = parsedObject["text"]
        val string = element?.getString()

        // A missing "text" field, or one getString does not return, raises a protocol error
        // carrying the whole response JSON.
        return string ?: throw ProviderError(
            kind = ProviderErrorKind.PROTOCOL, 
            detail = parsedObject.compactJson()
        )
    }

}
