/*
 * Builds the sign-in screen as three pages stacked in one scrolling frame and switches between
 * them from the sign-in machine's state. The host installs a handler with setOnEvent and passes
 * each new state to render; taps and keyboard actions become events sent to that handler. render
 * maps in-flight and failed states back to the form they came from, stores it in shownForm, and
 * shows only that form's page, with its error line and busy labels. The code field is cleared only
 * when a new challenge id arrives, so re-rendering the same challenge keeps what the user typed.
 */
package app.harp.onboarding

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import app.harp.account.accountButton
import app.harp.account.accountDp
import app.harp.account.accountField
import app.harp.account.accountLabel
import app.harp.account.textResource
import app.harp.android.R
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.enginecore.account.AccountSignInMachine.Event
import app.harp.enginecore.account.AccountSignInMachine.State

/**
 * The sign-in screen: the method choice (Google or email), the email page and the code page.
 * It draws an [State] and reports the user's actions as [Event]s; OnboardingFragment runs the
 * machine.
 */
class OnboardingView(context: Context) : FrameLayout(context) {
    /**
     * Starts as a no-op, so any tap made before setOnEvent is called is dropped.
     */
    private var onEvent: (Event) -> Unit = {}

    /**
     * These are property initializers declared above init, so the pages already exist when init
     * fills them; declared below init they would still be null there.
     */
    private val welcome = page(R.id.onboarding_welcome)
    private val emailPage = page(R.id.onboarding_email_page)
    private val codePage = page(R.id.onboarding_code_page)

    private val methodError: TextView
    private val google: HarpButton
    private val email: HarpButton

    private val emailField: AppCompatEditText
    private val emailError: TextView
    private val sendCode: HarpButton

    private val codeSent: TextView
    private val codeField: AppCompatEditText
    private val codeError: TextView
    private val verify: HarpButton
    private val resend: HarpButton

    /**
     * Starts at ChoosingMethod, so a first render whose state falls to the else branch in render
     * shows the method page.
     */
    private var shownForm: State.Form = State.ChoosingMethod

    /** The challenge the code field was last cleared for. */
    private var shownChallenge: String? = null

    init {
        id = R.id.onboarding_root
        setBackgroundColor(ContextCompat.getColor(context, Tokens.Color.bgPrimary.res))
        val pages = FrameLayout(context)
        pages.addView(welcome)
        pages.addView(emailPage)
        pages.addView(codePage)
        // All three pages share one FrameLayout inside the ScrollView. isFillViewport stretches
        // the content to at least the viewport height, so a short page still fills the screen.
        // render keeps exactly one page visible.
        addView(ScrollView(context).apply {
            isFillViewport = true
            addView(pages, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Method choice.
        welcome.gravity = Gravity.CENTER_HORIZONTAL
        welcome.addView(ImageView(context).apply {
            id = R.id.onboarding_hero
            setImageResource(R.drawable.onboarding_hero)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            // The hero mark is decorative, so screen readers skip it.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(accountDp(Tokens.Brand.heroMarkSize), accountDp(Tokens.Brand.heroMarkSize)))
        welcome.accountLabel(context.getString(R.string.onboarding_wordmark), Tokens.Font.title).gravity = Gravity.CENTER
        welcome.accountLabel(context.getString(R.string.account_welcome_subtitle), color = Tokens.Color.textSecondary)
            .gravity = Gravity.CENTER
        feature(Icon.Brain, L10n.onboardingFeatureThinkingTitle(context), L10n.onboardingFeatureThinkingDetail(context))
        feature(Icon.Globe, L10n.onboardingFeatureSearchTitle(context), L10n.onboardingFeatureSearchDetail(context))
        feature(Icon.ImportIcon, L10n.onboardingFeatureImportTitle(context), L10n.onboardingFeatureImportDetail(context))
        methodError = welcome.errorLabel(R.id.onboarding_error)
        google = welcome.accountButton(context.getString(R.string.account_google), HarpButtonKind.Prominent) {
            onEvent(Event.Google)
        }.tall(R.id.onboarding_google)
        email = welcome.accountButton(context.getString(R.string.account_continue), HarpButtonKind.Standard) {
            onEvent(Event.ContinueWithEmail)
        }.tall(R.id.onboarding_email)
        welcome.accountLabel(context.getString(R.string.account_local_data_note), Tokens.Font.footnote, Tokens.Color.textTertiary).apply {
            id = R.id.onboarding_footnote
            gravity = Gravity.CENTER
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.onboarding_arrow_up_right, 0)
        }

        // Email.
        back(emailPage, R.id.onboarding_email_back) { onEvent(Event.BackToMethods) }
        emailPage.accountLabel(context.getString(R.string.account_sign_in), Tokens.Font.title)
        emailPage.accountLabel(context.getString(R.string.account_email_instructions), color = Tokens.Color.textSecondary)
        emailField = emailPage.accountField(
            context.getString(R.string.account_email),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        ).apply {
            id = R.id.onboarding_email_field
            imeOptions = EditorInfo.IME_ACTION_SEND
            // The keyboard's send action does the same as the Send code button; returning true
            // marks the action as handled.
            setOnEditorActionListener { _, _, _ -> sendEmail(); true }
        }
        emailError = emailPage.errorLabel(R.id.onboarding_email_error)
        sendCode = emailPage.accountButton(context.getString(R.string.account_send_code), HarpButtonKind.Prominent) {
            sendEmail()
        }.tall(R.id.onboarding_send_code)

        // Code.
        back(codePage, R.id.onboarding_code_back) { onEvent(Event.ChangeEmail) }
        codePage.accountLabel(context.getString(R.string.account_enter_code), Tokens.Font.title)
        // Starts empty; render fills it with the challenge's email address each time the code page
        // is shown.
        codeSent = codePage.accountLabel("", color = Tokens.Color.textSecondary)
        codePage.accountLabel(context.getString(R.string.account_check_spam), Tokens.Font.footnote, Tokens.Color.textTertiary)
        codeField = codePage.accountField(context.getString(R.string.account_code), InputType.TYPE_CLASS_NUMBER).apply {
            id = R.id.onboarding_code_field
            imeOptions = EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, _, _ -> sendCode(); true }
        }
        codeError = codePage.errorLabel(R.id.onboarding_code_error)
        verify = codePage.accountButton(context.getString(R.string.account_verify), HarpButtonKind.Prominent) {
            sendCode()
        }.tall(R.id.onboarding_verify)
        resend = codePage.accountButton(context.getString(R.string.account_resend)) {
            // Resend carries the value of signInNow() taken at the moment of the tap.
            onEvent(Event.Resend(signInNow()))
        }.apply { id = R.id.onboarding_resend }
        codePage.accountButton(context.getString(R.string.account_change_email)) {
            onEvent(Event.ChangeEmail)
        }.id = R.id.onboarding_change_email
    }

    fun setOnEvent(handler: (Event) -> Unit) {
        onEvent = handler
    }

    fun render(state: State) {
        // Uses the state's editable form first. Otherwise in-flight states fall back to the form
        // they carry. For example, RequestingOtp with previous EnteringEmail keeps the email page
        // up while the request runs, and SigningInWithGoogle maps to the method page.
        val form = state.editableForm
            ?: when (state) {
                is State.AcquiringRecaptcha -> state.previous
                is State.RequestingOtp -> state.previous
                is State.VerifyingOtp -> state.form
                State.SigningInWithGoogle -> State.ChoosingMethod
                // Completed keeps the page it was reached from until the fragment goes.
                else -> shownForm
            }
        shownForm = form
        // Each page's error line shows only the failure of the form it belongs to.
        val error = (state as? State.Failed)?.issue?.let { context.getString(it.textResource()) }
        // Busy is true for every state that is neither a Form nor Failed, such as RequestingOtp or
        // SigningInWithGoogle. Failed counts as idle, so the inputs come back enabled and the user
        // can retry.
        val busy = state !is State.Form && state !is State.Failed
        welcome.isVisible = form == State.ChoosingMethod
        emailPage.isVisible = form is State.EnteringEmail
        codePage.isVisible = form is State.AwaitingOtpCode
        when (form) {
            State.ChoosingMethod -> {
                methodError.show(error)
                // The Google button shows the signing-in title during Google sign-in and also on
                // Completed, so the label does not flip back before the screen goes away.
                val signingIn = state == State.SigningInWithGoogle || state == State.Completed
                google.setTitle(context.getString(if (signingIn) R.string.account_signing_in else R.string.account_google))
                google.isEnabled = !busy
                email.isEnabled = !busy
            }
            is State.EnteringEmail -> {
                // The field is written only when its text differs from the state. Text the user
                // typed and the machine echoed back therefore does not reset the cursor. After a
                // real replacement, setSelection moves the cursor to the end.
                if (emailField.text?.toString() != form.email) {
                    emailField.setText(form.email)
                    emailField.setSelection(form.email.length)
                }
                emailError.show(error)
                emailField.isEnabled = !busy
                sendCode.setTitle(context.getString(if (busy) R.string.account_sending_code else R.string.account_send_code))
                sendCode.isEnabled = !busy
            }
            is State.AwaitingOtpCode -> {
                // Compares challenge ids, not the whole form, so a new challenge (for example
                // after Resend) empties the field, while a plain re-render leaves the typed digits
                // alone.
                if (shownChallenge != form.challenge.id) {
                    shownChallenge = form.challenge.id
                    codeField.setText("")
                }
                codeSent.text = context.getString(R.string.account_code_sent, form.challenge.email)
                codeError.show(error)
                codeField.isEnabled = !busy
                val verifying = state is State.VerifyingOtp || state == State.Completed
                verify.setTitle(context.getString(if (verifying) R.string.account_signing_in else R.string.account_verify))
                verify.isEnabled = !busy
                // The wait is resendAt minus now. With resendAt 130 and now 100, wait is 30: the
                // title shows the countdown text with 30 and the button stays disabled. At 0 or
                // below, the plain resend title is shown and the button is enabled unless busy.
                // The countdown only moves when render is called again with a newer now.
                val wait = form.challenge.resendAt - form.now
                resend.setTitle(
                    if (wait > 0) context.getString(R.string.account_resend_in, wait.toInt())
                    else context.getString(R.string.account_resend),
                )
                resend.isEnabled = !busy && wait <= 0
            }
        }
    }

    /**
     * A null field text becomes an empty string, so the Email event always carries a string.
     */
    private fun sendEmail() {
        onEvent(Event.Email(emailField.text?.toString().orEmpty()))
    }

    /**
     * Shared by the Verify button and the keyboard's done action, so both send the same Verify
     * event, with signInNow() taken at that moment.
     */
    private fun sendCode() {
        onEvent(Event.Verify(codeField.text?.toString().orEmpty(), signInNow()))
    }

    /**
     * Each page is a vertical column with 24dp padding on every side and full width. Its
     * visibility is left to render.
     */
    private fun page(pageId: Int): LinearLayout = LinearLayout(context).apply {
        id = pageId
        orientation = LinearLayout.VERTICAL
        val padding = accountDp(24f)
        setPadding(padding, padding, padding, padding)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * The back button is the first child of its page, so it sits at the top. It shows only an
     * icon, so the cancel string gives screen readers a label.
     */
    private fun back(page: LinearLayout, backId: Int, action: () -> Unit) {
        page.addView(
            HarpButton.make(context, icon = Icon.ChevronLeft, kind = HarpButtonKind.Plain, onClick = action).apply {
                id = backId
                contentDescription = context.getString(R.string.account_cancel)
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Each feature row is read by screen readers as one item through its combined description. The
     * text column hides its descendants from accessibility, so the title and detail are not read a
     * second time. The column's weight of 1 gives it all the width left after the icon and its
     * 12dp margin.
     */
    private fun feature(icon: Icon, title: String, detail: String) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            contentDescription = context.getString(R.string.onboarding_feature_row_accessibility, title, detail)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        val size = accountDp(Tokens.Onboarding.featureIconSize)
        row.addView(ImageView(context).apply {
            setImageResource(icon.drawable)
            setColorFilter(ContextCompat.getColor(context, Tokens.Color.textPrimary.res))
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(size, size).apply { marginEnd = accountDp(12f) })
        val text = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        text.accountLabel(title, Tokens.Font.headline)
        text.accountLabel(detail, Tokens.Font.footnote, Tokens.Color.textSecondary)
        row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        welcome.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = accountDp(16f) })
    }

    /**
     * Error labels start empty and hidden; show() reveals them when render passes a message.
     */
    private fun LinearLayout.errorLabel(labelId: Int): TextView =
        accountLabel("", Tokens.Font.footnote, Tokens.Color.statusDanger).apply {
            id = labelId
            isVisible = false
        }

    /**
     * Passing null clears the text and hides the label. Any non-null string, even an empty one,
     * makes it visible.
     */
    private fun TextView.show(text: String?) {
        this.text = text.orEmpty()
        isVisible = text != null
    }

    /**
     * Sets the id and the minimum height, then returns the same button so the caller can assign it
     * in one expression.
     */
    private fun HarpButton.tall(buttonId: Int): HarpButton = apply {
        id = buttonId
        minimumHeight = accountDp(Tokens.Onboarding.buttonHeight)
    }
}
