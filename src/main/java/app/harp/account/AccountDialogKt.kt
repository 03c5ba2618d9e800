/*
 * Helpers that build account dialog layouts in code. Each add-helper creates a view, styles it
 * from design tokens, appends it to the receiving LinearLayout with full-width, wrap-height params
 * and an 8 dp top margin, and returns it for more setup. accountDp converts dp to pixels with
 * rounding, and textResource maps each account issue to a message string.
 */
package app.harp.account

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import app.harp.android.R
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.enginecore.account.AccountIssue

/**
 * Adding 0.5 before truncating rounds positive values to the nearest pixel: 5 dp at density 1.5 is
 * 7.5, plus 0.5 gives 8.0, so 8 px.
 */
fun View.accountDp(dp: Float): Int =
    (dp * resources.displayMetrics.density + 0.5f).toInt()

fun LinearLayout.accountLabel(
    value: CharSequence,
    style: Tokens.TypeStyle = Tokens.Font.callout,
    color: Tokens.SemanticColor = Tokens.Color.textPrimary,
): TextView = TextView(context).apply {
    this.text = value
    applyHarpType(style)
    // The token's color resource is resolved to a fixed color once, when the view is created.
    setTextColor(ContextCompat.getColor(context, color.res))
}.also { addView(it, it.accountRowParams()) }

fun LinearLayout.accountButton(
    title: String,
    kind: HarpButtonKind = HarpButtonKind.Plain,
    click: () -> Unit,
): HarpButton = HarpButton.make(
    context = context,
    title = title,
    kind = kind,
    onClick = click,
).also {
    // Row spacing is measured against the containing layout, not the button.
    addView(it, accountRowParams())
}

fun LinearLayout.accountField(
    label: String,
    type: Int,
    initial: String = "",
): AppCompatEditText = AppCompatEditText(context).apply {
    // The label serves as both hint and content description, so accessibility services can still
    // name the field once text is typed.
    this.hint = label
    contentDescription = label
    this.inputType = type
    isSingleLine = true
    minimumHeight = accountDp(52f)
    applyHarpType(Tokens.Font.body)
    setTextColor(ContextCompat.getColor(context, Tokens.Color.textPrimary.res))
    setHintTextColor(ContextCompat.getColor(context, Tokens.Color.textSecondary.res))
    setText(initial)
    // Autofill is turned off for these fields.
    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
}.also { addView(it, it.accountRowParams()) }

fun View.accountRowParams(): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = accountDp(8f) }

@StringRes
fun AccountIssue.textResource(): Int = when (this) {
    AccountIssue.NETWORK -> R.string.error_network
    AccountIssue.SERVER -> R.string.account_error_server
    AccountIssue.STORAGE -> R.string.account_error_storage
    AccountIssue.SESSION_ENDED -> R.string.account_error_session
    AccountIssue.INVALID_EMAIL -> R.string.account_error_email
    AccountIssue.INVALID_CODE -> R.string.account_error_code
    AccountIssue.CODE_EXPIRED -> R.string.account_error_expired
    AccountIssue.TRY_LATER -> R.string.error_rate_limited
    AccountIssue.GOOGLE -> R.string.account_error_google
    AccountIssue.RECAPTCHA -> R.string.account_error_captcha
    AccountIssue.CANCELLED -> R.string.account_cancel
    AccountIssue.SYNC -> R.string.account_error_sync
}
