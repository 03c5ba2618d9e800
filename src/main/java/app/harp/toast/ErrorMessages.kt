package app.harp.toast

import android.content.Context

import app.harp.android.R
import app.harp.designsystem.L10n

/**
 * Turns the error keys the engine records (ProviderErrorKind raw values, ReplyStreamMachine display
 * codes, the Harp account keys) into localized text. A key with no text of its own, such as a
 * server's message, is returned as it is.
 */
object ErrorMessages {
    fun format(context: Context, key: String): String = when (key) {
        "unauthorized" -> L10n.errorUnauthorized(context)
        "insufficientBalance" -> L10n.errorBalance(context)
        "rateLimited" -> L10n.errorRateLimited(context)
        "network" -> L10n.errorNetwork(context)
        "interrupted" -> L10n.errorInterrupted(context)
        "empty_response" -> L10n.errorEmptyResponse(context)
        "images_unsupported" -> L10n.errorFileUnsupported(context)
        "file_unavailable" -> L10n.errorFileUnavailable(context)
        "attachment_missing" -> L10n.errorAttachmentMissing(context)
        "input_too_long" -> L10n.errorInputTooLong(context)
        "http_400" -> L10n.errorBadRequest(context)
        "http_408" -> L10n.errorUploadTimeout(context)
        "http_413" -> L10n.errorTooLarge(context)
        "http_422" -> L10n.errorInvalidParams(context)
        "http_500" -> L10n.errorServer(context)
        "http_503" -> L10n.errorOverloaded(context)
        "http_504" -> L10n.errorGatewayTimeout(context)
        "audio_too_large" -> context.getString(R.string.error_audio_too_large)
        "harp_session_ended" -> context.getString(R.string.account_error_session)
        "harp_balance_insufficient" -> context.getString(R.string.account_error_balance)
        "harp_request_failed" -> context.getString(R.string.account_error_server)
        else -> key
    }
}
