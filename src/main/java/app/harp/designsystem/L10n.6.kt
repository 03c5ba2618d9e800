package app.harp.designsystem

import android.content.Context

// Getters that look up localized UI text by resource id from a Context, covering common
// actions, import, settings, chat font, errors, and composer labels.
class L10n {

    // ── Common ─────────────────────────────────────────────────────────────────

    fun commonOk(context: Context): String = context.getString(R.string.common_ok)
    /**
     * Each getter reads from the passed Context's resources on every call, so nothing is cached
     * and the text follows whatever locale and configuration that Context carries. An Application
     * context may not reflect a per-screen language override, so pass the nearest UI Context when
     * the text is shown.
     */
    fun commonDone(context: Context): String = context.getString(R.string.common_done)
    /**
     * The class holds no state, so any instance returns the same text for the same Context.
     */
    fun commonDelete(context: Context): String = context.getString(R.string.common_delete)
    fun commonError(context: Context): String = context.getString(R.string.common_error)

    // ── Import ─────────────────────────────────────────────────────────────────

    fun importTitle(context: Context): String = context.getString(R.string.import_title)
    /**
     * These call getString with no format arguments, so any placeholder in the stored text comes
     * back literally rather than filled in.
     */
    fun importLinkPlaceholder(context: Context): String = context.getString(R.string.import_link_placeholder)
    fun importPaste(context: Context): String = context.getString(R.string.import_paste)
    fun importFetch(context: Context): String = context.getString(R.string.import_fetch)
    fun importFetching(context: Context): String = context.getString(R.string.import_fetching)
    fun importPreview(context: Context): String = context.getString(R.string.import_preview)
    fun importConfirm(context: Context): String = context.getString(R.string.import_confirm)
    fun importArchive(context: Context): String = context.getString(R.string.import_archive)
    fun importArchiveDone(context: Context): String = context.getString(R.string.import_archive_done)
    fun importErrorInvalidLink(context: Context): String = context.getString(R.string.import_error_invalid_link)
    /**
     * When the active locale has no translation for an id, Android falls back to the default
     * values resources. If the id is missing there as well, getString throws
     * Resources.NotFoundException.
     */
    fun importErrorNotFound(context: Context): String = context.getString(R.string.import_error_not_found)
    fun importErrorGeneric(context: Context): String = context.getString(R.string.import_error_generic)
    fun importTryWeb(context: Context): String = context.getString(R.string.import_try_web)
    fun importWebLoading(context: Context): String = context.getString(R.string.import_web_loading)
    fun importHint(context: Context): String = context.getString(R.string.import_hint)

    // ── Settings ───────────────────────────────────────────────────────────────

    fun settingsTitle(context: Context): String = context.getString(R.string.settings_title)
    fun settingsAccount(context: Context): String = context.getString(R.string.settings_account)
    fun settingsApiKey(context: Context): String = context.getString(R.string.settings_api_key)
    fun settingsChangeKey(context: Context): String = context.getString(R.string.settings_change_key)
    fun settingsRemoveKey(context: Context): String = context.getString(R.string.settings_remove_key)
    fun settingsRemoveKeyConfirm(context: Context): String = context.getString(R.string.settings_remove_key_confirm)
    fun settingsBalance(context: Context): String = context.getString(R.string.settings_balance)
    fun settingsModel(context: Context): String = context.getString(R.string.settings_model)
    fun settingsThinking(context: Context): String = context.getString(R.string.settings_thinking)
    fun settingsSearch(context: Context): String = context.getString(R.string.settings_search)
    fun settingsIndependentSendButton(context: Context): String = context.getString(R.string.settings_independent_send_button)
    fun settingsChat(context: Context): String = context.getString(R.string.settings_chat)
    /**
     * The chat font getters sit among the settings entries but use their own chat_font_ resource
     * prefix, so a rename has to change both the getter and that key.
     */
    fun chatFontTitle(context: Context): String = context.getString(R.string.chat_font_title)
    fun chatFontFollowSystem(context: Context): String = context.getString(R.string.chat_font_follow_system)
    fun chatFontStandard(context: Context): String = context.getString(R.string.chat_font_standard)
    fun chatFontPreviewUser(context: Context): String = context.getString(R.string.chat_font_preview_user)
    fun chatFontPreviewFirst(context: Context): String = context.getString(R.string.chat_font_preview_first)
    fun chatFontPreviewSecond(context: Context): String = context.getString(R.string.chat_font_preview_second)
    fun chatFontSampleLetter(context: Context): String = context.getString(R.string.chat_font_sample_letter)
    fun settingsVoice(context: Context): String = context.getString(R.string.settings_voice)
    fun settingsAppearance(context: Context): String = context.getString(R.string.settings_appearance)
    fun settingsAppearanceSystem(context: Context): String = context.getString(R.string.settings_appearance_system)
    fun settingsAppearanceLight(context: Context): String = context.getString(R.string.settings_appearance_light)
    fun settingsAppearanceDark(context: Context): String = context.getString(R.string.settings_appearance_dark)
    fun settingsLanguage(context: Context): String = context.getString(R.string.settings_language)
    fun settingsLanguageHint(context: Context): String = context.getString(R.string.settings_language_hint)
    fun settingsHaptics(context: Context): String = context.getString(R.string.settings_haptics)
    fun settingsData(context: Context): String = context.getString(R.string.settings_data)
    fun settingsImportArchive(context: Context): String = context.getString(R.string.settings_import_archive)
    fun settingsExportAll(context: Context): String = context.getString(R.string.settings_export_all)
    fun settingsDeleteAll(context: Context): String = context.getString(R.string.settings_delete_all)
    fun settingsDeleteAllConfirm(context: Context): String = context.getString(R.string.settings_delete_all_confirm)
    fun settingsAbout(context: Context): String = context.getString(R.string.settings_about)
    fun settingsWhatsNew(context: Context): String = context.getString(R.string.settings_whats_new)
    fun settingsVersion(context: Context): String = context.getString(R.string.settings_version)
    fun settingsLicenses(context: Context): String = context.getString(R.string.settings_licenses)
    fun settingsNotAffiliated(context: Context): String = context.getString(R.string.settings_not_affiliated)

    // ── Error messages ─────────────────────────────────────────────────────────

    fun errorUnauthorized(context: Context): String = context.getString(R.string.error_unauthorized)
    /**
     * Error getters return fixed text only; the conditions that select one are not encoded here.
     */
    fun errorBadRequest(context: Context): String = context.getString(R.string.error_bad_request)
    fun errorFileUnavailable(context: Context): String = context.getString(R.string.error_file_unavailable)
    fun errorAttachmentMissing(context: Context): String = context.getString(R.string.error_attachment_missing)
    fun errorInputTooLong(context: Context): String = context.getString(R.string.error_input_too_long)
    fun errorUploadTimeout(context: Context): String = context.getString(R.string.error_upload_timeout)
    fun errorTooLarge(context: Context): String = context.getString(R.string.error_too_large)
    fun errorInvalidParams(context: Context): String = context.getString(R.string.error_invalid_params)
    fun errorServer(context: Context): String = context.getString(R.string.error_server)
    fun errorOverloaded(context: Context): String = context.getString(R.string.error_overloaded)
    fun errorGatewayTimeout(context: Context): String = context.getString(R.string.error_gateway_timeout)
    fun errorBalance(context: Context): String = context.getString(R.string.error_balance)
    fun errorRateLimited(context: Context): String = context.getString(R.string.error_rate_limited)
    fun errorNetwork(context: Context): String = context.getString(R.string.error_network)
    fun errorInterrupted(context: Context): String = context.getString(R.string.error_interrupted)
    fun errorMicDenied(context: Context): String = context.getString(R.string.error_mic_denied)

    // ── Scrolling ──────────────────────────────────────────────────────────────

    fun scrollToBottom(context: Context): String = context.getString(R.string.scroll_to_bottom)

    // ── Model picker ───────────────────────────────────────────────────────────

    fun modelMenuTitle(context: Context): String = context.getString(R.string.model_menu_title)

    // ── Message interactions ───────────────────────────────────────────────────

    fun messageModify(context: Context): String = context.getString(R.string.message_modify)
    fun messageSelectTextTitle(context: Context): String = context.getString(R.string.message_select_text_title)

    // ── Composer ───────────────────────────────────────────────────────────────

    fun composerPlaceholderTalk(context: Context): String = context.getString(R.string.composer_placeholder_talk)
    fun composerDisclaimer(context: Context): String = context.getString(R.string.composer_disclaimer)

}
