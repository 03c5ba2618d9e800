/*
 * Runs the email-code and Google sign-in screen. Input events from the view go to a store driven
 * by the shared account machine, and each state it produces is rendered and copied into a flow. A
 * coroutine watches that flow and feeds one-second ticks until the code's resend deadline. Effects
 * the machine asks for run as coroutines tied to the view's lifecycle, and each ends by sending
 * one result event back into the store. The screen forces night mode and dark system bars, and
 * restores the app's appearance when its view is torn down.
 */
package app.harp.onboarding

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.harp.account.GoogleCredentialHelper
import app.harp.account.SilentRecaptchaRunner
import app.harp.android.R
import app.harp.designsystem.AppAppearance
import app.harp.engine.account.HarpAccountException
import app.harp.engine.account.HarpAccountService
import app.harp.enginecore.account.AccountIssue
import app.harp.enginecore.account.AccountSignInMachine
import app.harp.enginecore.account.AccountSignInMachine.Effect
import app.harp.enginecore.account.AccountSignInMachine.Event
import app.harp.enginecore.account.AccountSignInMachine.State
import app.harp.harpApplication
import app.harp.statekit.Store
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Onboarding screen. The sign-in flow lives in the shared account machine;
 * this fragment supplies the Android view and runs the machine's effects.
 */
class OnboardingFragment : Fragment() {
    /**
     * Set in onViewCreated, so handleBack must not be called before the view exists.
     */
    private lateinit var store: Store<State, Event, Effect>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Onboarding is always shown in night mode.
        val darkConfig = Configuration(requireContext().resources.configuration)
        // The two infix calls group left to right: clear the night bits of uiMode, then set
        // NIGHT_YES, leaving other mode bits as they were.
        darkConfig.uiMode = darkConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
            Configuration.UI_MODE_NIGHT_YES
        val darkContext = ContextThemeWrapper(
            requireContext().createConfigurationContext(darkConfig),
            R.style.Theme_Harp,
        )
        return OnboardingView(darkContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast holds because onCreateView always returns an OnboardingView.
        val onboardingView = view as OnboardingView
        val recaptcha = SilentRecaptchaRunner(onboardingView)
        store = Store(
            State.ChoosingMethod,
            AccountSignInMachine,
            0,
        ) { effect, send -> runEffect(effect, send, recaptcha) }
        // Seeded with the current state so the ticker has a value before the first observe
        // callback.
        val snapshots = MutableStateFlow(store.state)
        onboardingView.setOnEvent(store::send)
        store.observe { state ->
            onboardingView.render(state)
            snapshots.value = state
        }
        // collectLatest cancels the running loop whenever the deadline changes, and a null
        // deadline (no code pending) leaves no loop running.
        viewLifecycleOwner.lifecycleScope.launch {
            // Tick once a second until the resend deadline of the current OTP challenge.
            snapshots
                .map { (it.editableForm as? State.AwaitingOtpCode)?.challenge?.resendAt }
                .distinctUntilChanged()
                .collectLatest { deadline ->
                    deadline ?: return@collectLatest
                    while (true) {
                        val now = signInNow()
                        store.send(Event.Tick(now))
                        // The tick for the deadline itself is sent before stopping. With deadline
                        // 105 and now 100, ticks go out at 100 through 105, six in all.
                        if (now >= deadline) break
                        delay(1_000)
                    }
                }
        }
        // Light icons, so the bars stay readable on the dark screen.
        WindowInsetsControllerCompat(requireActivity().window, view).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }

    internal fun handleBack() {
        when (store.state.editableForm) {
            // Moves the task to the background instead of finishing the activity.
            State.ChoosingMethod -> requireActivity().moveTaskToBack(true)
            is State.EnteringEmail -> store.send(Event.BackToMethods)
            is State.AwaitingOtpCode -> store.send(Event.ChangeEmail)
            // States without a form, such as a sign-in in progress, ignore back.
            null -> Unit
        }
    }

    private fun runEffect(
        effect: Effect,
        send: (Event) -> Unit,
        recaptcha: SilentRecaptchaRunner,
    ) {
        // Each effect gets its own coroutine. If the view is destroyed first, the coroutine is
        // cancelled and no result event is sent.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                send(
                    when (effect) {
                        Effect.AcquireCaptcha -> when (val captcha = recaptcha.acquire()) {
                            is SilentRecaptchaRunner.Result.Token -> Event.Captcha(captcha.value)
                            SilentRecaptchaRunner.Result.Unavailable -> Event.Captcha(null)
                            SilentRecaptchaRunner.Result.Failed -> Event.Failure(AccountIssue.RECAPTCHA)
                        }
                        is Effect.StartOtp -> {
                            // Only the first locale counts. Any language other than Chinese gets
                            // English.
                            val language = if (resources.configuration.locales[0].language == "zh") {
                                "zh"
                            } else {
                                "en"
                            }
                            val sent = accounts.startEmail(effect.email, effect.token, language)
                            // The reply time is taken from the same monotonic clock as the ticks,
                            // so the machine can compare cooldown and expiry against Tick values.
                            Event.OtpSent(
                                sent.challengeId,
                                signInNow(),
                                sent.cooldownSeconds,
                                sent.expiresInSeconds,
                            )
                        }
                        is Effect.VerifyOtp -> {
                            accounts.verifyEmail(
                                effect.challenge.id,
                                effect.challenge.email,
                                effect.code,
                                Build.MODEL,
                                "1.0.19",
                            )
                            Event.SignedIn
                        }
                        Effect.Google -> when (val token = GoogleCredentialHelper.request(requireActivity())) {
                            is GoogleCredentialHelper.Result.Failed -> Event.Failure(token.issue)
                            is GoogleCredentialHelper.Result.Token -> {
                                accounts.google(token.idToken, Build.MODEL, "1.0.19")
                                Event.SignedIn
                            }
                        }
                    },
                )
            } catch (error: HarpAccountException) {
                send(Event.Failure(error.issue()))
            }
        }
    }

    override fun onDestroyView() {
        // Called before super, while the activity is still available, to undo the forced dark
        // bars.
        AppAppearance.apply(requireActivity().window)
        super.onDestroyView()
    }

    /**
     * Resolved on every access through the context, so it works only while the fragment is
     * attached.
     */
    private val accounts: HarpAccountService
        get() = requireContext().harpApplication.engine
            .accountService
}

/**
 * The editable form of an [AccountSignInMachine] state, or `null` when the state has none.
 */
val AccountSignInMachine.State.editableForm: AccountSignInMachine.State.Form?
    get() = when (this) {
        is AccountSignInMachine.State.Form -> this
        // A failed sign-in keeps the typed fields, so a retry restores them.
        is AccountSignInMachine.State.Failed -> form
        else -> null
    }

/**
 * Monotonic clock in whole seconds. `SystemClock.elapsedRealtime` is time since boot, so it is unaffected
 * by wall-clock or timezone changes. Not system time -- nothing should be dated from this.
 */
fun signInNow(): Long = SystemClock.elapsedRealtime() / 1000
