package app.harp.deepseek

import app.harp.domain.compactJson
import app.harp.domain.get
import app.harp.domain.getInt
import app.harp.domain.getString
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.UploadedFile

import java.io.ByteArrayOutputStream
import java.util.UUID

import kotlin.text.Charsets

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class UploadCoroutine(
    private val mimeType: String,
    private val fileName: String,
    private val data: ByteArray,
    private val provider: DeepSeekProvider,
    private val apiKey: String
) {
    suspend operator fun invoke(): UploadedFile {
        val str = "harp-${UUID.randomUUID()}"
        val byteArrayOutputStream = ByteArrayOutputStream()
        val purpose = DeepSeekProvider.purpose(
            mimeType = this.mimeType, fileName = this.fileName
        )
        // The purpose part is written only when purpose() returns a value; otherwise the body
        // holds only the file part.
        if (purpose != null) {
            byteArrayOutputStream.write(
                "--$str\r\nContent-Disposition: form-data; name=\"purpose\"\r\n\r\n$purpose\r\n".toByteArray(
                    Charsets.UTF_8
                )
            )
        }
        // Quotes are stripped so the name cannot close the quoted filename early; for example,
        // `a"b.pdf` becomes `ab.pdf`.
        val replace = this.fileName.replace("\"", "")
        byteArrayOutputStream.write(
            "--$str\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$replace\"\r\nContent-Type: ${this.mimeType}\r\n\r\n".toByteArray(
                Charsets.UTF_8
            )
        )
        byteArrayOutputStream.write(this.data)
        byteArrayOutputStream.write("\r\n--$str--\r\n".toByteArray(Charsets.UTF_8))
        val build = this.provider.newRequest(
            path = "anthropic/v1/files"
        ).header(
            name = "x-api-key", value = this.apiKey
        ).header(
            name = "anthropic-beta", value = "files-api-2025-04-14"
        ).post(
            byteArrayOutputStream.toByteArray().toRequestBody("multipart/form-data; boundary=$str".toMediaType())
        ).build()
        // The upload is sent through uploadClient rather than the provider's default client.
        val providerExecute = this.provider.execute(
            request = build, client = this.provider.uploadClient
        )
        val parsedObject = this.provider.parseObject(providerExecute)
        val element = parsedObject["id"]
        val string = element?.getString()

        // Without an id the uploaded file cannot be referenced, so a missing id is a protocol
        // error carrying the response JSON.
        val id = string ?: throw ProviderError(
            kind = ProviderErrorKind.PROTOCOL,
            detail = parsedObject.compactJson()
        )
        val element2 = parsedObject["filename"]
        var string2 = element2?.getString()

        // If the response omits the name, the local fileName is used.
        if (string2 == null) {
            string2 = this.fileName
        }
        val element3 = parsedObject["size_bytes"]
        var int = element3?.getInt()

        // If the response omits size_bytes, the local length is used; for example, a 1024-byte
        // array gives 1024.
        if (int == null) {
            int = this.data.size
        }
        return UploadedFile(
            id = id,
            name = string2,
            byteSize = int,
        )
    }

}
