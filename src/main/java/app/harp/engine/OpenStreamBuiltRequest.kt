/*
 * Builds the stream request by delegating to session.buildRequest with the effect's foldImported
 * flag; openStreamBlock calls it on the session's io context.
 */
package app.harp.engine

import app.harp.enginecore.ReplyStreamMachine
import app.harp.providerkit.Grounding

internal suspend fun openStreamBuiltRequest(
    session: ChatSession,
    request: ChatSession.GenerationRequest,
    effect: ReplyStreamMachine.Effect.OpenStream,
    requestTitle: Boolean,
    groundings: List<Grounding>,
): ChatSession.BuiltRequest = session.buildRequest(request, effect.foldImported, requestTitle, groundings)
