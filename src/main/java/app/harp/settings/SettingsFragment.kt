/*
 * Drives the settings page. A SettingsMachine store owns the balance, the archive import and
 * export and the send-button switch, while most other rows write Preferences directly and then
 * send Refresh so the observed store renders again. onCreate creates the store and registers the
 * document picker; onViewCreated observes the store, sends Start with the current key, and follows
 * the account state to re-render and reload the credit. render rebuilds every section from scratch
 * on each state, and run carries out the machine's effects, launching coroutines on the fragment's
 * lifecycleScope for network and file work. The key, provider and account pages open over this
 * page through the parent fragment manager.
 */
package app.harp.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.harp.android.BuildConfig
import app.harp.android.R
import app.harp.account.AccountDetailFragment
import app.harp.chat.displayValue
import app.harp.designsystem.Haptics
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.engine.ChatEngine
import app.harp.engine.EngineResult
import app.harp.engine.Preferences
import app.harp.engine.defaultSelection
import app.harp.enginecore.ChatFontSizeMachine
import app.harp.enginecore.account.activeProfile
import app.harp.enginecore.settings.SettingsMachine
import app.harp.harpApplication
import app.harp.importing.ImportFragment
import app.harp.providerkit.SafetyCheckLevel
import app.harp.providerkit.TTSVoice
import app.harp.root.AppearanceApplier
import app.harp.settings.grouped.ArchiveImportProgressDialog
import app.harp.settings.grouped.GroupedMenu
import app.harp.settings.grouped.GroupedProfile
import app.harp.settings.grouped.GroupedRowModel
import app.harp.settings.grouped.GroupedSectionModel
import app.harp.settings.grouped.GroupedSectionView
import app.harp.settings.grouped.HarpAlertDialog
import app.harp.settings.grouped.ImagePreviewDialog
import app.harp.settings.providers.ProviderAddFragment
import app.harp.settings.providers.ProviderDetailFragment
import app.harp.settings.providers.ProviderSheetScaffold
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store
import app.harp.toast.ToastPresenter
import app.harp.toast.ToastStyle
import app.harp.update.WhatsNewDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings page: account, API key and balance, custom providers, chat defaults, appearance
 * and language, data import/export/delete, about, and the author's links. The balance card and
 * the archive operations run through the [SettingsMachine] store; every other row writes its
 * preference directly and re-renders through [SettingsMachine.Event.Refresh].
 */
class SettingsFragment : Fragment() {
    /**
     * Set by the host to take over closing; while it is null, requestClose removes this fragment
     * itself.
     */
    var onClose: (() -> Unit)? = null
    /** Invoked once every conversation has been deleted, so the host leaves the removed chat. */
    var onDeletedAll: (() -> Unit)? = null

    /**
     * Looked up through the application on every access, so it throws while the fragment is
     * detached from a context.
     */
    internal val engine: ChatEngine
        get() = requireContext().harpApplication.engine

    /**
     * Assigned in onCreate, before any view callback, render or effect can reach it.
     */
    internal lateinit var store: Store<SettingsMachine.State, SettingsMachine.Event, SettingsMachine.Effect>

    private val preferences: Preferences
        get() = engine.env.preferences

    private lateinit var content: LinearLayout
    /**
     * The observation of the store by the current view; it is cancelled and cleared in
     * onDestroyView so a later state change does not render into a destroyed view.
     */
    private var token: ObservationToken? = null
    private lateinit var archivePicker: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The runner hands each effect to run, which may send follow-up events back through the
        // send it is given.
        store = Store(SettingsMachine.initialState, SettingsMachine, runner = ::run)
        // Registered before the fragment starts, as the result API requires; a picked file starts
        // the import, a cancelled pick sends nothing.
        archivePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { store.send(SettingsMachine.Event.ArchivePicked(it.toString())) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        val scaffold = ProviderSheetScaffold(context, L10n.settingsTitle(context)) { requestClose() }
        // The scaffold supplies the scrolling column that render fills; content is reassigned on
        // every onCreateView, so render always targets the current view.
        content = scaffold.content.apply { id = R.id.settings_import_settings_content }
        return scaffold.root.apply {
            id = R.id.settings_import_settings_root
            // The page covers what lies under it, so touches must not fall through.
            isClickable = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observe before Start so the first state Start produces is rendered.
        token = store.observe(::render)
        // Start carries the current API key, which is null when none is set;
        // refreshAfterKeysChanged sends the same event again after a key changes.
        store.send(SettingsMachine.Event.Start(engine.env.apiKey))
        val account = engine.accountService.state
        // Both collectors run only while the view is at least STARTED and start over each time it
        // returns there, so a page coming back from the background renders again and collects the
        // current profile id again.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // The account value itself is not used: the current settings state is
                    // rendered again, and the account row reads the account when it is built.
                    account.collect { render(store.state) }
                }
                // Each active profile id refreshes the account credit; no profile makes no call.
                account.map { it.activeProfile?.id }.distinctUntilChanged().collect { id ->
                    if (id != null) engine.env.onIo("harp_credit_balance") { engine.accountService.balance() }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Only the observation is cancelled here; the store lives as long as the fragment, so the
        // next onViewCreated observes the same store and sends Start again.
        token?.cancel()
        token = null
        super.onDestroyView()
    }

    /**
     * Builds the section models in page order and then replaces every view in content. The import,
     * export and delete rows get a null onClick while state.operation is not Idle, so a second
     * operation cannot start during one that is running; those three are the only rows gated this
     * way.
     */
    internal fun render(state: SettingsMachine.State) {
        // Renders can arrive from account updates before the view exists or after it is gone.
        if (view == null) return
        val context = requireContext()
        // Checked once per render, so the three data rows become enabled again on the first state
        // whose operation is Idle.
        val idle = state.operation == SettingsMachine.Operation.Idle
        val sections = buildList {
            // The account section is left out whenever no profile is active, so the page can have
            // eight or nine sections.
            accountSection()?.let(::add)
            add(keySection(state))
            add(providerSection())
            add(chatSection())
            add(appearanceSection())
            // The import row shows its progress text only during ImportingArchive. Its click
            // launches the picker registered in onCreate, whose result sends ArchivePicked.
            add(
                GroupedSectionModel(
                    title = L10n.settingsData(context),
                    rows = listOf(
                        GroupedRowModel(
                            title = L10n.settingsImportArchive(context),
                            iconRes = Icon.SettingsImport.drawable,
                            value = if (state.operation == SettingsMachine.Operation.ImportingArchive) L10n.importArchiveImporting(context) else null,
                            onClick = if (idle) { -> archivePicker.launch(ImportFragment.ARCHIVE_TYPES) } else null,
                        ),
                        GroupedRowModel(
                            title = L10n.settingsExportAll(context),
                            iconRes = Icon.SettingsExport.drawable,
                            onClick = if (idle) { -> store.send(SettingsMachine.Event.ExportPicked) } else null,
                        ),
                        GroupedRowModel(
                            title = L10n.settingsDeleteAll(context),
                            iconRes = Icon.SettingsDeleteAll.drawable,
                            destructive = true,
                            onClick = if (idle) ::confirmDeleteAll else null,
                        ),
                    ),
                ),
            )
            // Tapping the version row asks the app's update component for a manual check; the
            // row's value is the build's version name.
            add(
                GroupedSectionModel(
                    title = L10n.settingsAbout(context),
                    rows = listOf(
                        GroupedRowModel(
                            title = L10n.settingsWhatsNew(context),
                            iconRes = Icon.WhatsNew.drawable,
                            accessory = GroupedRowModel.Accessory.Chevron,
                            onClick = ::showWhatsNew,
                        ),
                        GroupedRowModel(
                            title = L10n.settingsVersion(context),
                            iconRes = Icon.SettingsVersion.drawable,
                            value = BuildConfig.VERSION_NAME,
                            onClick = { context.harpApplication.appUpdate.checkManually() },
                        ),
                    ),
                    footer = L10n.settingsNotAffiliated(context) + "\n" + L10n.settingsDisclaimer(context),
                ),
            )
            add(authorSection())
        }
        // Every render rebuilds all sections, so no view state survives between renders.
        content.removeAllViews()
        // Bottom margins go only between sections: with nine sections, indices 0 to 7 get 32dp and
        // index 8 none, so the last section sits directly on the column's own padding.
        sections.forEachIndexed { index, section ->
            content.addView(
                GroupedSectionView(context).apply { bind(section) },
                LinearLayout.LayoutParams(-1, -2).apply { if (index < sections.lastIndex) bottomMargin = dp(32f) },
            )
        }
    }

    private fun accountSection(): GroupedSectionModel? {
        // Reads the account state's current value on every render, so the row always shows the
        // latest profile name and email; no active profile returns null and drops the section.
        val profile = engine.accountService.state.value.activeProfile ?: return null
        val context = requireContext()
        return GroupedSectionModel(
            title = L10n.settingsAccount(context),
            rows = listOf(
                GroupedRowModel(
                    title = profile.name,
                    subtitle = profile.email,
                    accessory = GroupedRowModel.Accessory.Chevron,
                    onClick = { AccountDetailFragment().show(parentFragmentManager, TAG_ACCOUNT) },
                ),
            ),
        )
    }

    private fun keySection(state: SettingsMachine.State): GroupedSectionModel {
        val context = requireContext()
        // hasKey is taken from the environment rather than from the state, so removing a key hides
        // the balance rows on the next render.
        val hasKey = engine.env.apiKey != null
        // Maps the machine's balance to the row's text: Unloaded shows no value, Loading a
        // placeholder string, Loaded the fetched text, and Failed an error string, which the row
        // below also draws in the danger colour.
        val balance = when (val b = state.balance) {
            SettingsMachine.Balance.Unloaded -> null
            SettingsMachine.Balance.Loading -> getString(R.string.settings_import_balance_placeholder)
            is SettingsMachine.Balance.Loaded -> b.text
            SettingsMachine.Balance.Failed -> getString(R.string.settings_import_balance_failed)
        }
        return GroupedSectionModel(
            title = L10n.settingsApiKey(context),
            rows = buildList {
                add(
                    GroupedRowModel(
                        title = L10n.settingsChangeKey(context),
                        iconRes = Icon.SettingsChangeKey.drawable,
                        value = engine.maskedKey.ifEmpty { null },
                        accessory = GroupedRowModel.Accessory.Chevron,
                        onClick = ::openKeyManager,
                    ),
                )
                // The balance and remove-key rows exist only while a key is set. The balance row
                // has no click action and only displays the value.
                if (hasKey) {
                    add(
                        GroupedRowModel(
                            title = L10n.settingsBalance(context),
                            iconRes = Icon.SettingsBalance.drawable,
                            value = balance,
                            valueColorToken = if (state.balance == SettingsMachine.Balance.Failed) Tokens.Color.statusDanger else null,
                        ),
                    )
                    add(
                        GroupedRowModel(
                            title = L10n.settingsRemoveKey(context),
                            iconRes = Icon.SettingsRemoveKey.drawable,
                            destructive = true,
                            onClick = ::confirmRemoveKey,
                        ),
                    )
                }
            },
        )
    }

    private fun providerSection(): GroupedSectionModel {
        val context = requireContext()
        // One row for each custom provider, in the order profiles() returns, is followed by the
        // add row, so the section always has at least one row, even with no profiles.
        val profiles = context.harpApplication.providerSettings.profiles()
        return GroupedSectionModel(
            title = L10n.settingsProviders(context),
            rows = profiles.map { profile ->
                GroupedRowModel(
                    title = profile.name,
                    subtitle = profile.connection.baseUrl,
                    iconRes = Icon.Globe.drawable,
                    accessory = GroupedRowModel.Accessory.Chevron,
                    onClick = { openProvider(profile.id) },
                )
            } + GroupedRowModel(
                title = L10n.providerAdd(context),
                iconRes = Icon.Plus.drawable,
                accessory = GroupedRowModel.Accessory.Chevron,
                onClick = ::openAddProvider,
            ),
            footer = L10n.providerAddFooter(context),
        )
    }

    private fun chatSection(): GroupedSectionModel {
        val context = requireContext()
        val prefs = preferences
        // defaultSelection resolves the saved provider and model; when it returns null, the model
        // row shows no value. modelMenu resolves the current choice the same way.
        val model = engine.env.registry.defaultSelection(prefs.activeProvider, prefs.model)
        return GroupedSectionModel(
            title = L10n.settingsChat(context),
            rows = listOf(
                GroupedRowModel(
                    title = L10n.settingsModel(context),
                    iconRes = Icon.SettingsModel.drawable,
                    value = model?.model?.displayName,
                    accessory = GroupedRowModel.Accessory.UpDown,
                    menu = ::modelMenu,
                ),
                toggle(L10n.settingsThinking(context), Icon.SettingsThinking, prefs.thinking) { prefs.thinking = it },
                toggle(L10n.settingsSearch(context), Icon.SettingsSearch, prefs.webSearch) { prefs.webSearch = it },
                GroupedRowModel(
                    title = L10n.settingsSafetyCheck(context),
                    iconRes = Icon.SettingsPrivacy.drawable,
                    value = safetyTitle(prefs.safetyCheck),
                    accessory = GroupedRowModel.Accessory.UpDown,
                    menu = ::safetyCheckMenu,
                ),
                GroupedRowModel(
                    title = L10n.settingsVoice(context),
                    iconRes = Icon.SettingsVoice.drawable,
                    value = voiceTitle(prefs.voice),
                    accessory = GroupedRowModel.Accessory.UpDown,
                    menu = ::voiceMenu,
                ),
                GroupedRowModel(
                    title = L10n.settingsIndependentSendButton(context),
                    iconRes = Icon.Send.drawable,
                    accessory = GroupedRowModel.Accessory.Toggle(prefs.useIndependentSendButton),
                    onToggle = { store.send(SettingsMachine.Event.SetUseIndependentSendButton(it)) },
                ),
                toggle(L10n.settingsHaptics(context), Icon.SettingsHaptics, prefs.haptics) {
                    // The preference is written first and the application is told afterwards, so
                    // syncHapticsPreference reads the new value.
                    prefs.haptics = it
                    context.harpApplication.syncHapticsPreference()
                },
            ),
            footer = L10n.settingsSafetyCheckFooter(context),
        )
    }

    private fun appearanceSection(): GroupedSectionModel {
        val context = requireContext()
        // An empty locale list means the app follows the system language. Otherwise only the first
        // locale counts: any whose language is zh, such as zh-TW, shows as Chinese, and every
        // other one, such as fr, shows as English.
        val locales = AppCompatDelegate.getApplicationLocales()
        val language = when {
            locales.isEmpty -> R.string.settings_import_language_system
            locales[0]?.language == "zh" -> R.string.settings_import_language_chinese
            else -> R.string.settings_import_language_english
        }
        return GroupedSectionModel(
            title = L10n.settingsAppearance(context),
            rows = listOf(
                GroupedRowModel(
                    title = L10n.settingsAppearance(context),
                    iconRes = Icon.SettingsAppearance.drawable,
                    value = appearanceTitle(preferences.appearance),
                    accessory = GroupedRowModel.Accessory.UpDown,
                    menu = ::appearanceMenu,
                ),
                GroupedRowModel(
                    title = L10n.chatFontTitle(context),
                    value = preferences.chatFont.displayValue(context),
                    accessory = GroupedRowModel.Accessory.UpDown,
                    menu = ::chatFontMenu,
                ),
                GroupedRowModel(
                    title = L10n.settingsLanguage(context),
                    iconRes = Icon.SettingsLanguage.drawable,
                    value = getString(language),
                    accessory = GroupedRowModel.Accessory.Chevron,
                    onClick = ::openLanguageSettings,
                ),
            ),
            footer = L10n.settingsLanguageHint(context),
        )
    }

    private fun authorSection(): GroupedSectionModel {
        val context = requireContext()
        // Chinese builds link the author's Chinese social accounts and WeChat; the others link X
        // and Telegram.
        val chinese = resources.getBoolean(R.bool.settings_chinese_socials)
        // One resource flag chooses both the link set and the follow row below, so the profile
        // links and the row always come from the same branch.
        val links = if (chinese) {
            listOf(
                GroupedProfile.Link(R.drawable.settings_import_douyin, L10n.settingsFollowDouyin(context)) { openLink(DOUYIN_URL) },
                GroupedProfile.Link(R.drawable.settings_import_xiaohongshu, L10n.settingsFollowXiaohongshu(context)) { openLink(XIAOHONGSHU_URL) },
            )
        } else {
            listOf(GroupedProfile.Link(R.drawable.settings_import_x, L10n.settingsFollowX(context)) { openLink(X_URL) })
        }
        // In the first branch the row's button copies the id and a tap on the row shows a QR
        // image; in the second branch a tap on the row only shows a QR image.
        val row = if (chinese) {
            GroupedRowModel(
                title = L10n.settingsFollowWechat(context),
                iconRes = R.drawable.ic_wechat,
                value = WECHAT_ID,
                accessory = GroupedRowModel.Accessory.Button(Icon.Copy.drawable, L10n.settingsFollowWechat(context), ::copyWechatId),
                onClick = ::showWechatQr,
            )
        } else {
            GroupedRowModel(
                title = L10n.settingsFollowTelegram(context),
                iconRes = R.drawable.ic_telegram,
                accessory = GroupedRowModel.Accessory.Chevron,
                onClick = ::showTelegramQr,
            )
        }
        return GroupedSectionModel(
            title = L10n.settingsFollowAuthor(context),
            rows = listOf(row),
            profile = GroupedProfile(
                imageRes = R.drawable.settings_import_author_photo,
                name = L10n.settingsAuthorName(context),
                subtitle = L10n.settingsAuthorRole(context),
                links = links,
            ),
        )
    }

    /**
     * Builds a switch row whose change is written through write and then followed by Refresh, so
     * the page is rebuilt from the stored value rather than from the switch's own state.
     */
    private fun toggle(title: String, icon: Icon, on: Boolean, write: (Boolean) -> Unit) = GroupedRowModel(
        title = title,
        iconRes = icon.drawable,
        accessory = GroupedRowModel.Accessory.Toggle(on),
        onToggle = {
            write(it)
            store.send(SettingsMachine.Event.Refresh)
        },
    )

    /**
     * Carries out machine effects on the calling thread. Network and file work is launched on the
     * fragment's lifecycleScope, not on the view's, so an import or export keeps running after the
     * view is destroyed and stops only when the fragment is destroyed.
     */
    private fun run(effect: SettingsMachine.Effect, send: (SettingsMachine.Event) -> Unit) {
        when (effect) {
            is SettingsMachine.Effect.FetchBalance -> lifecycleScope.launch { fetchBalance(effect, send) }
            is SettingsMachine.Effect.PersistUseIndependentSendButton -> {
                // Unlike the other switches, this preference is written only here, in answer to
                // the machine's effect, and the save is then reported back to the machine.
                preferences.useIndependentSendButton = effect.enabled
                send(SettingsMachine.Event.IndependentSendButtonSaved)
            }
            is SettingsMachine.Effect.ShowError -> HarpAlertDialog(
                context = requireContext(),
                title = L10n.commonError(requireContext()),
                message = effect.message,
                positive = L10n.commonOk(requireContext()),
            ).show()
            is SettingsMachine.Effect.RunArchiveImport -> lifecycleScope.launch {
                // The picked document is copied on the IO dispatcher before anything else. A
                // failed copy becomes OperationFailed and no progress dialog is shown.
                when (val copied = withContext(Dispatchers.IO) { copyArchive(effect.uri) }) {
                    is EngineResult.Failure -> send(SettingsMachine.Event.OperationFailed(copied.message))
                    is EngineResult.Success -> ArchiveImportProgressDialog(requireContext(), copied.value, lifecycleScope, engine) { result ->
                        // The cache copy is only needed while the import reads it.
                        copied.value.delete()
                        // The dialog's result is forwarded to the machine as ArchiveImported with
                        // the imported value, or as OperationFailed with its message; the cache
                        // copy is deleted before either is sent.
                        send(
                            when (result) {
                                is EngineResult.Success -> SettingsMachine.Event.ArchiveImported(result.value)
                                is EngineResult.Failure -> SettingsMachine.Event.OperationFailed(result.message)
                            },
                        )
                    }.start()
                }
            }
            is SettingsMachine.Effect.ShowArchiveDone -> {
                // view is null when the effect arrives after the view is gone, in which case the
                // haptic is skipped and the toast still shows.
                view?.let { Haptics.success(it) }
                ToastPresenter.show(L10n.importArchiveDone(requireContext()), ToastStyle.SUCCESS)
            }
            // Export and sharing are suspend functions, launched here so that run returns at once.
            SettingsMachine.Effect.RunArchiveExport -> lifecycleScope.launch { exportArchive(send) }
            is SettingsMachine.Effect.ShareArchive -> lifecycleScope.launch { shareArchive(File(effect.path)) }
        }
    }

    /** Re-reads the active key and reloads its balance; called by the key manager. */
    fun refreshAfterKeysChanged() {
        // Start is sent rather than Refresh because it carries the new key, which is null after
        // the last key is removed.
        store.send(SettingsMachine.Event.Start(engine.env.apiKey))
    }

    /** Rebuilds the page with the current custom providers; called by the provider pages. */
    fun refreshAfterProvidersChanged() {
        // Refresh carries no data; the provider section reads the profiles again when render
        // rebuilds it.
        store.send(SettingsMachine.Event.Refresh)
    }

    /**
     * Also used by the key manager page; nothing changes until the destructive button is pressed,
     * after which the key is removed and Start is sent with whatever key remains.
     */
    internal fun confirmRemoveKey() {
        val context = requireContext()
        HarpAlertDialog(
            context = context,
            title = null,
            message = L10n.settingsRemoveKeyConfirm(context),
            positive = L10n.settingsRemoveKey(context),
            negative = L10n.commonCancel(context),
            destructive = true,
            onPositive = {
                engine.removeKey()
                refreshAfterKeysChanged()
            },
        ).show()
    }

    internal fun openKeyManager() {
        // The key page closes by popping the back stack, and its remove action reuses this
        // fragment's confirmation dialog, so both paths remove the key the same way.
        val page = KeyManagerFragment().apply {
            onClose = { parentFragmentManager.popBackStack() }
            onRemoveCurrentKey = { confirmRemoveKey() }
        }
        // add, not replace, keeps the settings page underneath, and the back-stack entry lets Back
        // remove the key page again.
        parentFragmentManager.beginTransaction()
            .add(android.R.id.content, page, TAG_KEYS)
            .addToBackStack(TAG_KEYS)
            .commit()
    }

    internal fun openAddProvider() {
        parentFragmentManager.beginTransaction()
            .add(android.R.id.content, ProviderAddFragment(), TAG_ADD_PROVIDER)
            .addToBackStack(TAG_ADD_PROVIDER)
            .commit()
    }

    private fun openProvider(id: String) {
        // The tag includes the provider id, so each provider page gets its own tag and back-stack
        // name.
        parentFragmentManager.beginTransaction()
            .add(android.R.id.content, ProviderDetailFragment.newInstance(id), "provider.detail.$id")
            .addToBackStack("provider.detail.$id")
            .commit()
    }

    internal fun confirmDeleteAll() {
        val context = requireContext()
        HarpAlertDialog(
            context = context,
            title = null,
            message = L10n.settingsDeleteAllConfirm(context),
            positive = L10n.settingsDeleteAll(context),
            negative = L10n.commonCancel(context),
            destructive = true,
            onPositive = {
                lifecycleScope.launch {
                    deleteAllConversations()
                    onDeletedAll?.invoke()
                    view?.let { Haptics.success(it) }
                }
            },
        ).show()
    }

    internal fun copyWechatId() {
        val context = requireContext()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        // The id is copied as plain text under the row's localized title as its label, then a
        // success toast confirms the copy.
        clipboard.setPrimaryClip(ClipData.newPlainText(L10n.settingsFollowWechat(context), WECHAT_ID))
        ToastPresenter.show(L10n.settingsWechatCopied(context), ToastStyle.SUCCESS)
    }

    /** The app's language is chosen in the system's per-app language page (Android 13+). */
    internal fun openLanguageSettings() {
        val context = requireContext()
        // Android 13 and later open this app's own language page, addressed by its package; older
        // versions open the system-wide locale settings instead.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", context.packageName, null))
        } else {
            Intent(Settings.ACTION_LOCALE_SETTINGS)
        }
        startActivity(intent)
    }

    internal fun showWechatQr() {
        ImagePreviewDialog(requireContext(), R.drawable.settings_wechat_qr, L10n.settingsWechatQr(requireContext())).show()
    }

    internal fun showTelegramQr() {
        ImagePreviewDialog(requireContext(), R.drawable.settings_telegram_qr, L10n.settingsTelegramQr(requireContext())).show()
    }

    internal fun showWhatsNew() {
        // lateinit lets the dialog's close callback refer to the dialog while it is still being
        // built.
        lateinit var dialog: WhatsNewDialog
        dialog = WhatsNewDialog(requireContext()) { dialog.dismiss() }
        dialog.show()
    }

    /** One item per entry, [current] checked; a pick is written by [choose] and the page rebuilt. */
    private fun <T> choiceMenu(title: String, entries: List<T>, current: T, titleOf: (T) -> String, choose: (T) -> Unit) =
        GroupedMenu(
            title,
            entries.map { entry ->
                GroupedMenu.Item(titleOf(entry), entry == current) {
                    // choose writes the value before Refresh, so the rebuilt page already shows
                    // the pick; an entry is checked when it equals the current value.
                    choose(entry)
                    store.send(SettingsMachine.Event.Refresh)
                }
            },
        )

    internal fun appearanceMenu(): GroupedMenu =
        choiceMenu(L10n.settingsAppearance(requireContext()), Preferences.Appearance.entries, preferences.appearance, ::appearanceTitle) {
            // The appearance is stored first, then applied, and choiceMenu sends Refresh
            // afterwards.
            preferences.appearance = it
            AppearanceApplier.apply(it)
        }

    /** Follow System, then each size; a pick goes through ChatFontSizeMachine, which persists it. */
    internal fun chatFontMenu(): GroupedMenu {
        val context = requireContext()
        val current = preferences.chatFont
        // A short-lived store seeded with the current font setting; its Persist effect writes each
        // resulting state to preferences, so the picks are saved through the machine and not by
        // this menu.
        val font = Store(current, ChatFontSizeMachine) { effect, _ ->
            when (effect) {
                is ChatFontSizeMachine.Effect.Persist -> preferences.chatFont = effect.state
            }
        }
        // The follow-system item is checked from current.followsSystem; picking it sends only
        // FollowSystemChanged(true) and keeps whatever size the state holds.
        val system = GroupedMenu.Item(L10n.chatFontFollowSystem(context), current.followsSystem) {
            font.send(ChatFontSizeMachine.Event.FollowSystemChanged(true))
            store.send(SettingsMachine.Event.Refresh)
        }
        return GroupedMenu(
            L10n.chatFontTitle(context),
            listOf(system) + ChatFontSizeMachine.Size.entries.map { size ->
                val manual = ChatFontSizeMachine.State.Manual(size)
                // A size item is checked only when the current state equals Manual of that size,
                // so no size is checked while following the system.
                GroupedMenu.Item(manual.displayValue(context), current == manual) {
                    // A size pick turns following off before selecting the size, in that order,
                    // and both changes go through the machine.
                    font.send(ChatFontSizeMachine.Event.FollowSystemChanged(false))
                    font.send(ChatFontSizeMachine.Event.SizeSelected(size))
                    store.send(SettingsMachine.Event.Refresh)
                }
            },
        )
    }

    internal fun voiceMenu(): GroupedMenu =
        choiceMenu(L10n.settingsVoice(requireContext()), TTSVoice.entries, preferences.voice, ::voiceTitle) { preferences.voice = it }

    internal fun safetyCheckMenu(): GroupedMenu =
        choiceMenu(L10n.settingsSafetyCheck(requireContext()), SafetyCheckLevel.entries, preferences.safetyCheck, ::safetyTitle) {
            preferences.safetyCheck = it
        }

    /** Models of every available provider, grouped under their provider's name. */
    private fun modelMenu(): GroupedMenu {
        val prefs = preferences
        val current = engine.env.registry.defaultSelection(prefs.activeProvider, prefs.model)
        // Each item carries its provider's name for grouping, and a pick writes the provider and
        // the model together so the two never disagree.
        return GroupedMenu(
            L10n.settingsModel(requireContext()),
            engine.env.registry.availableModels().map { choice ->
                GroupedMenu.Item(choice.model.displayName, choice == current, choice.providerName) {
                    prefs.activeProvider = choice.providerId
                    prefs.model = choice.model.id
                    store.send(SettingsMachine.Event.Refresh)
                }
            },
        )
    }

    /**
     * The when has no else branch, so a new Appearance value does not compile until it is given a
     * title here.
     */
    private fun appearanceTitle(appearance: Preferences.Appearance): String = when (appearance) {
        Preferences.Appearance.SYSTEM -> L10n.settingsAppearanceSystem(requireContext())
        Preferences.Appearance.LIGHT -> L10n.settingsAppearanceLight(requireContext())
        Preferences.Appearance.DARK -> L10n.settingsAppearanceDark(requireContext())
    }

    private fun safetyTitle(level: SafetyCheckLevel): String = when (level) {
        SafetyCheckLevel.LOW -> L10n.settingsSafetyCheckLow(requireContext())
        SafetyCheckLevel.HIGH -> L10n.settingsSafetyCheckHigh(requireContext())
    }

    /** Voice names are proper names, shown as they are written on the wire, capitalised. */
    private fun voiceTitle(voice: TTSVoice): String = voice.wireName.replaceFirstChar { it.uppercaseChar() }

    private fun openLink(url: String) {
        // The URL is opened through any app that handles ACTION_VIEW for it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Moves the export into the cache folder the FileProvider shares and offers it to other apps.
     */
    private suspend fun shareArchive(file: File) {
        val context = requireContext()
        // The export goes into cacheDir/exports, the folder shared through the FileProvider; when
        // the file is already there under its own name, it stays where it is and nothing is
        // copied.
        val shared = File(File(context.cacheDir, "exports").apply { mkdirs() }, file.name)
        if (file != shared) {
            withContext(Dispatchers.IO) {
                // Copying and then deleting moves the file even across directories; overwrite
                // replaces an earlier export with the same name.
                file.copyTo(shared, overwrite = true)
                file.delete()
            }
        }
        // The authority is packageName.fileprovider, and the read grant on the intent lets the
        // chosen app open the content URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", shared)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, L10n.settingsExportAll(context)))
    }

    /**
     * Returns right after onClose, so a host that handles closing is not also followed by this
     * fragment removing itself.
     */
    private fun requestClose() {
        // A set onClose handles closing entirely. Otherwise the fragment removes itself.
        onClose?.let {
            it()
            return
        }
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    /**
     * Rounds half up: 32dp at density 2.625 gives 84.0 + 0.5 = 84.5, which is truncated to 84
     * pixels.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        // These tags also serve as back-stack names when the account, key and add-provider pages
        // are opened.
        const val TAG_ACCOUNT = "settings.account"
        const val TAG_KEYS = "settings.keys"
        const val TAG_ADD_PROVIDER = "settings.provider.add"

        // Placeholders: the author's accounts are not part of the sources, so the links open the
        // services' front pages and the copied WeChat id is a stand-in.
        const val WECHAT_ID = "harp-author"
        const val X_URL = "https://x.com/"
        const val DOUYIN_URL = "https://www.douyin.com/"
        const val XIAOHONGSHU_URL = "https://www.xiaohongshu.com/"
    }
}
