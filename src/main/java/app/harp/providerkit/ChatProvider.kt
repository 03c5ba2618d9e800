/*
 * Contract for a chat backend: it exposes its id, model list and context limits, checks an API
 * key, streams replies as events, and uploads files.
 */
package app.harp.providerkit

import app.harp.domain.ProviderID
import kotlinx.coroutines.flow.Flow

interface ChatProvider {
    val id: ProviderID
    val models: List<ModelInfo>
    val capabilities: ContextCapabilities
    suspend fun verify(apiKey: String)
    fun stream(request: ChatRequest, apiKey: String): Flow<StreamEvent>
    @Throws(ProviderError::class)
    suspend fun upload(data: ByteArray, fileName: String, mimeType: String, apiKey: String): UploadedFile
    fun artifacts(data: ByteArray, replacingTextWith: String): ByteArray? = null
}
