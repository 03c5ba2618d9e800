/*
 * Drives one provider stream for the reply machine: it chooses groundings, builds the request on
 * the io context, records new user artifacts, then relays each stream event through send and
 * finishes with StreamClosed. Failures other than cancellation become StreamFailed events.
 */
package app.harp.engine

import app.harp.domain.ProviderID
import app.harp.enginecore.ConversationRetention
import app.harp.enginecore.ReplyStreamMachine
import app.harp.providerkit.ChatProvider
import app.harp.providerkit.Grounding
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

internal suspend fun openStreamBlock(
    provider: ChatProvider,
    request: ChatSession.GenerationRequest,
    session: ChatSession,
    send: (ReplyStreamMachine.Event) -> Unit,
    effect: ReplyStreamMachine.Effect.OpenStream,
) {
    try {
        // Deepseek gets no groundings unless the model is deepseek-v4-pro. Otherwise frozen
        // groundings win, and collection runs only when they are null.
        val groundings: List<Grounding> = if (provider.id == ProviderID.deepseek && request.model != "deepseek-v4-pro") {
            emptyList()
        } else {
            session.frozenGroundings(request) ?: session.collectGroundings(request, send)
        }
        // Only an untitled saved conversation streamed by the session's own provider asks for a
        // title.
        val requestTitle = session.conversation.title.isEmpty() &&
            session.retention == ConversationRetention.SAVED &&
            provider.id == session.env.provider.id
        val built = withContext(session.env.io) {
            openStreamBuiltRequest(session, request, effect, requestTitle, groundings)
        }
        built.newUserArtifacts?.let { session.recordUserArtifacts(request, it) }
        provider.stream(built.request, request.apiKey).collect(OpenStreamCollector(send))
        send(ReplyStreamMachine.Event.StreamClosed)
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates rather than turning into StreamFailed.
        throw e
    } catch (e: ProviderError) {
        send(ReplyStreamMachine.Event.StreamFailed(with(session) { e.forProvider(provider.id) }))
    } catch (e: Exception) {
        send(ReplyStreamMachine.Event.StreamFailed(ProviderError(ProviderErrorKind.NETWORK, e.message ?: "")))
    }
}
