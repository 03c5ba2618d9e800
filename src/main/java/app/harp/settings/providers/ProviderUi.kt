/*
 * Shared view builders and string mappers for the provider settings screens. The builders create
 * rounded cards, token-styled labels, headers, footnotes and a two-column grid. They all size
 * through dp and colour through color(), which resolve design values against the given Context.
 * The mappers turn provider enums, reachability and discovery results, and presets into localized
 * display text. onTextChanged attaches a watcher that reports the whole text after each edit.
 */
package app.harp.settings.providers

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.harp.designsystem.L10n
import app.harp.designsystem.R
import app.harp.designsystem.Tokens
import app.harp.enginecore.ProviderPreset
import app.harp.providerkit.AuthHeaderType
import app.harp.providerkit.ModelAvailability
import app.harp.providerkit.ModelDiscoveryError
import app.harp.providerkit.ModelDiscoveryResult
import app.harp.providerkit.ProviderProtocol
import app.harp.providerkit.ReachabilityResult

/**
 * Builds a card with 24dp corners, the grouped-card fill and a hairline separator stroke. It sets
 * no padding; padCard adds the inner spacing.
 */
internal fun providerCard(context: Context): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(context, 24f).toFloat()
        setColor(color(context, Tokens.Color.bgGroupedCard))
        // A 0.5dp stroke rounds to 1px at density 1 (0.5+0.5=1.0) and at density 2
        // (1.0+0.5=1.5→1).
        setStroke(dp(context, 0.5f), color(context, Tokens.Color.separatorList))
    }
}

internal fun providerLabel(
    context: Context,
    text: CharSequence,
    style: Tokens.TypeStyle = Tokens.Font.footnote,
    colorToken: Tokens.SemanticColor = Tokens.Color.textTertiary,
    maxLines: Int = Int.MAX_VALUE,
): TextView = TextView(context).apply {
    this.text = text
    textSize = style.sizeSp
    // The family comes from the monospaced flag. A weight of 600 or more renders bold and anything
    // lower renders normal, so a weight of 500 appears regular.
    typeface = Typeface.create(
        if (style.monospaced) "monospace" else "sans-serif",
        if (style.weight >= 600) Typeface.BOLD else Typeface.NORMAL,
    )
    setTextColor(color(context, colorToken))
    this.maxLines = maxLines
    includeFontPadding = true
}

/**
 * The 16dp side margins match the 16dp horizontal padding that padCard gives card contents, so
 * headers line up with text inside cards.
 */
internal fun providerSectionHeader(context: Context, text: CharSequence): TextView =
    providerLabel(context, text, Tokens.Font.footnote, Tokens.Color.textTertiary).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            marginStart = dp(context, 16f)
            marginEnd = dp(context, 16f)
            bottomMargin = dp(context, 8f)
        }
    }

internal fun providerFootnote(context: Context, text: CharSequence): TextView =
    providerLabel(context, text, Tokens.Font.footnote, Tokens.Color.textTertiary).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(context, 8f) }
    }

internal fun ViewGroup.padCard(context: Context): ViewGroup = apply {
    setPadding(dp(context, 16f), dp(context, 12f), dp(context, 16f), dp(context, 12f))
}

/**
 * Lays the cards out two per row, each cell 128dp tall with equal weight, with gap dp between
 * columns and between rows. For example, five cards give rows of 2, 2 and 1, and the last row gets
 * a spacer.
 */
internal fun providerGrid(context: Context, cards: List<View>, gap: Float = 8f): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        cards.chunked(2).forEachIndexed { rowIndex, rowCards ->
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    rowCards.forEach { card ->
                        addView(
                            card,
                            LinearLayout.LayoutParams(0, dp(context, 128f), 1f).apply {
                                // Only the second card in a row gets the gap as its start margin,
                                // so the row stays flush with both edges.
                                if (card !== rowCards.first()) marginStart = dp(context, gap)
                            },
                        )
                    }
                    // Pads an odd last row so its single card keeps half the width.
                    if (rowCards.size == 1) {
                        addView(
                            View(context),
                            LinearLayout.LayoutParams(0, 1, 1f).apply {
                                marginStart = dp(context, gap)
                            },
                        )
                    }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { if (rowIndex > 0) topMargin = dp(context, gap) },
            )
        }
    }

internal fun availabilityLabel(context: Context, availability: ModelAvailability): String =
    when (availability) {
        ModelAvailability.Untested -> L10n.providerStatusUntested(context)
        is ModelAvailability.Verified -> L10n.providerStatusVerified(context)
        is ModelAvailability.Failed -> L10n.providerStatusFailed(context)
    }

/**
 * Branches are tried in order: 401 and 403 map to an auth failure, a null status to a network
 * problem, 404 to not found, and any 5xx or higher to a server error. Other codes, such as 429,
 * show the code and message, for example providerKeyTestHttp(429, message).
 */
internal fun reachabilityLabel(context: Context, result: ReachabilityResult): String =
    when (result) {
        is ReachabilityResult.Reachable -> L10n.providerKeyTestOk(context, result.statusCode)
        is ReachabilityResult.Unreachable -> when (result.statusCode) {
            401, 403 -> L10n.providerKeyTestAuthFailed(context)
            null -> L10n.providerKeyTestNetwork(context)
            404 -> L10n.providerKeyTestNotFound(context)
            in 500..Int.MAX_VALUE -> L10n.providerKeyTestServerError(context)
            else -> {
                // With no message to show, a remaining code such as 302 falls back to the network
                // text instead of an empty HTTP line.
                if (result.message.isBlank()) {
                    L10n.providerKeyTestNetwork(context)
                } else {
                    L10n.providerKeyTestHttp(context, result.statusCode, result.message)
                }
            }
        }
    }

/**
 * AUTH_FAILED reuses the key-test auth text, so discovery and key testing report bad credentials
 * with the same wording. The other codes read their own string resources.
 */
internal fun discoveryErrorLabel(context: Context, error: ModelDiscoveryResult.Failure): String =
    when (error.code) {
        ModelDiscoveryError.NO_BASE_URL,
        -> L10n.t(context, R.string.provider_error_no_base_url)
        ModelDiscoveryError.NO_API_KEY,
        -> L10n.t(context, R.string.provider_error_no_api_key)
        ModelDiscoveryError.AUTH_FAILED,
        -> L10n.providerKeyTestAuthFailed(context)
        ModelDiscoveryError.NO_MODELS,
        -> L10n.t(context, R.string.provider_error_no_models)
        ModelDiscoveryError.REQUEST_FAILED,
        -> L10n.t(context, R.string.provider_error_request_failed)
    }

internal fun protocolName(context: Context, protocol: ProviderProtocol): String =
    when (protocol) {
        ProviderProtocol.OPENAI_CHAT -> context.getString(R.string.provider_protocol_openai_chat)
        ProviderProtocol.OPENAI_RESPONSES -> context.getString(R.string.provider_protocol_openai_responses)
        ProviderProtocol.ANTHROPIC_MESSAGES -> context.getString(R.string.provider_protocol_anthropic_messages)
    }

internal fun authHeaderLabel(context: Context, header: AuthHeaderType): String =
    when (header) {
        AuthHeaderType.AUTO -> context.getString(R.string.provider_auth_auto)
        AuthHeaderType.BEARER -> context.getString(R.string.provider_auth_bearer)
        AuthHeaderType.X_API_KEY -> context.getString(R.string.provider_auth_x_api_key)
        AuthHeaderType.API_KEY -> context.getString(R.string.provider_auth_api_key)
    }

/**
 * For AUTO, the label names the concrete header that header.resolve(protocol) selects, wrapped in
 * the auto-with-header format string. An explicit choice shows only its own label.
 */
internal fun authName(context: Context, header: AuthHeaderType, protocol: ProviderProtocol): String =
    if (header == AuthHeaderType.AUTO) {
        context.getString(
            R.string.provider_auth_auto_with_header,
            authHeaderLabel(context, header.resolve(protocol)),
        )
    } else {
        authHeaderLabel(context, header)
    }

/**
 * Known preset ids map to localized names. Any other id, including "custom", falls through to the
 * custom provider name.
 */
internal fun presetName(context: Context, preset: ProviderPreset): String =
    when (preset.id) {
        "openai" -> context.getString(R.string.provider_preset_openai)
        "openrouter" -> context.getString(R.string.provider_preset_openrouter)
        "anthropic" -> context.getString(R.string.provider_preset_anthropic)
        "google" -> context.getString(R.string.provider_preset_google)
        "groq" -> context.getString(R.string.provider_preset_groq)
        "siliconflow" -> context.getString(R.string.provider_preset_siliconflow)
        "deepseek-compat" -> context.getString(R.string.provider_preset_deepseek_compat)
        "moonshot-global" -> context.getString(R.string.provider_preset_moonshot_global)
        "moonshot-cn" -> context.getString(R.string.provider_preset_moonshot_cn)
        "zhipuai" -> context.getString(R.string.provider_preset_zhipuai)
        "mistral" -> context.getString(R.string.provider_preset_mistral)
        "together" -> context.getString(R.string.provider_preset_together)
        else -> L10n.providerCustomName(context)
    }

internal fun presetSubtitle(context: Context, preset: ProviderPreset): String =
    if (preset.id == "custom") {
        L10n.providerCustomSubtitle(context)
    } else {
        preset.baseUrl.removePrefix("https://").removeSuffix("/v1")
    }

/**
 * Resolves the token's colour resource through the context, so the result follows the context's
 * resources.
 */
internal fun color(context: Context, token: Tokens.SemanticColor): Int =
    ContextCompat.getColor(context, token.res)

/**
 * Adding 0.5 before truncating rounds to the nearest pixel. For example, 12dp at density 2.625
 * gives 31.5+0.5=32px.
 */
internal fun dp(context: Context, value: Float): Int =
    (value * context.resources.displayMetrics.density + 0.5f).toInt()

/**
 * Reports through afterTextChanged, so the listener sees the complete text after each change,
 * programmatic setText included. A null Editable becomes an empty string. The watcher is returned
 * so a caller can later pass it to removeTextChangedListener.
 */
internal fun EditText.onTextChanged(listener: (String) -> Unit): TextWatcher =
    object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = listener(s?.toString().orEmpty())
    }.also { addTextChangedListener(it) }
