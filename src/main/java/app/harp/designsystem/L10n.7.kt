package app.harp.designsystem

import android.content.Context

// Localized string lookups. Each function resolves one string resource against the given
// context, and some take a number to format into the string.
object L10n {
    /**
     * Each call resolves the string afresh from the passed context's resources, and nothing is
     * cached. The text therefore follows that context's configuration, and a later locale change
     * shows up on the next call. A context with its own locale override gives different text for
     * the same call. An id with no matching resource throws Resources.NotFoundException instead of
     * returning a fallback.
     */
    fun composerAttach(context: Context): String = context.getString(R.string.composer_attach)
    fun composerAttachClose(context: Context): String = context.getString(R.string.composer_attach_close)
    fun composerSend(context: Context): String = context.getString(R.string.composer_send)
    fun composerStop(context: Context): String = context.getString(R.string.composer_stop)
    fun composerRecentPhoto(context: Context): String = context.getString(R.string.composer_recent_photo)
    fun talkHint(context: Context): String = context.getString(R.string.talk_hint)
    fun sidebarSelect(context: Context): String = context.getString(R.string.sidebar_select)
    fun sidebarExitSelection(context: Context): String = context.getString(R.string.sidebar_exit_selection)
    fun settingsClose(context: Context): String = context.getString(R.string.settings_close)
    fun thinkingLevelMenu(context: Context): String = context.getString(R.string.thinking_level_menu)
    fun thinkingLevelOff(context: Context): String = context.getString(R.string.thinking_level_off)
    fun thinkingLevelLow(context: Context): String = context.getString(R.string.thinking_level_low)
    fun thinkingLevelHigh(context: Context): String = context.getString(R.string.thinking_level_high)
    fun thinkingLevelMax(context: Context): String = context.getString(R.string.thinking_level_max)
    fun composerThinkingLow(context: Context): String = context.getString(R.string.composer_thinking_low)
    fun composerThinkingHigh(context: Context): String = context.getString(R.string.composer_thinking_high)
    fun composerThinkingMax(context: Context): String = context.getString(R.string.composer_thinking_max)
    fun warningV4NonThinkingSearch(context: Context): String = context.getString(R.string.warning_v4_non_thinking_search)
    fun settingsSafetyCheck(context: Context): String = context.getString(R.string.settings_safety_check)
    fun settingsSafetyCheckLow(context: Context): String = context.getString(R.string.settings_safety_check_low)
    fun settingsSafetyCheckHigh(context: Context): String = context.getString(R.string.settings_safety_check_high)
    fun settingsSafetyCheckFooter(context: Context): String = context.getString(R.string.settings_safety_check_footer)
    fun settingsFollowAuthor(context: Context): String = context.getString(R.string.settings_follow_author)
    fun settingsFollowDouyin(context: Context): String = context.getString(R.string.settings_follow_author_douyin)
    fun settingsFollowXiaohongshu(context: Context): String = context.getString(R.string.settings_follow_author_xiaohongshu)
    fun settingsAuthorName(context: Context): String = context.getString(R.string.settings_follow_author_name)
    fun settingsAuthorRole(context: Context): String = context.getString(R.string.settings_follow_author_role)
    fun settingsFollowX(context: Context): String = context.getString(R.string.settings_follow_author_x)
    fun settingsFollowWechat(context: Context): String = context.getString(R.string.settings_follow_author_wechat)
    fun settingsWechatCopied(context: Context): String = context.getString(R.string.settings_follow_author_wechat_copied)
    fun settingsWechatQr(context: Context): String = context.getString(R.string.settings_follow_author_wechat_qr)
    fun settingsDisclaimer(context: Context): String = context.getString(R.string.settings_disclaimer)
    fun errorEmptyResponse(context: Context): String = context.getString(R.string.error_empty_response)
    /**
     * The count is passed to getString as a format argument, and getString fills it into the
     * resource text using String.format with the context's locale. One resource serves every
     * count, so 1 and 5 produce the same wording and only the number differs. If the resource has
     * no placeholder, the extra argument is dropped silently.
     */
    fun sidebarSelectedCount(context: Context, n: Int): String = context.getString(R.string.sidebar_selected_count, n)
    /**
     * Formatted the same way as sidebarSelectedCount. n is used exactly as given, so zero or a
     * negative count still produces the confirmation text with that number in it.
     */
    fun sidebarDeleteSelectedConfirm(context: Context, n: Int): String = context.getString(R.string.sidebar_delete_selected_confirm, n)
    /**
     * For example, n = 3 puts 3 at the resource's placeholder. The digits follow the context's
     * locale, not a fixed one.
     */
    fun keysCount(context: Context, n: Int): String = context.getString(R.string.keys_count, n)
    /**
     * This only returns text, so callers decide when it is shown. Calling it does not request or
     * check the permission.
     */
    fun microphoneUsageDescription(context: Context): String = context.getString(R.string.microphone_usage_description)
    fun cameraUsageDescription(context: Context): String = context.getString(R.string.camera_usage_description)
    fun photoLibraryUsageDescription(context: Context): String = context.getString(R.string.photo_library_usage_description)
    fun displayName(context: Context): String = context.getString(R.string.display_name)
    fun settingsProviders(context: Context): String = context.getString(R.string.settings_providers)
    fun providerDeepseekOfficial(context: Context): String = context.getString(R.string.provider_deepseek_official)
    fun providerConnection(context: Context): String = context.getString(R.string.provider_connection)
    fun customBaseUrl(context: Context): String = context.getString(R.string.custom_base_url)
    fun customApiKey(context: Context): String = context.getString(R.string.custom_api_key)
    fun customProtocol(context: Context): String = context.getString(R.string.custom_protocol)
    fun customTitle(context: Context): String = context.getString(R.string.custom_title)
    fun providerCustomLink(context: Context): String = context.getString(R.string.provider_custom_link)
    fun customModelOptional(context: Context): String = context.getString(R.string.custom_model_optional)
    fun customConnect(context: Context): String = context.getString(R.string.custom_connect)
    fun deepSeekKeyRequired(context: Context): String = context.getString(R.string.deepseek_key_required)
    fun providerChooseModel(context: Context): String = context.getString(R.string.provider_choose_model)
    fun providerUnavailable(context: Context): String = context.getString(R.string.provider_unavailable)
    fun providerModelUnavailable(context: Context): String = context.getString(R.string.provider_model_unavailable)
    fun providerKeys(context: Context): String = context.getString(R.string.provider_keys)
    fun providerKeyName(context: Context): String = context.getString(R.string.provider_key_name)
    fun providerKeyAdd(context: Context): String = context.getString(R.string.provider_key_add)
    fun providerModels(context: Context): String = context.getString(R.string.provider_models)
    fun providerFetchModels(context: Context): String = context.getString(R.string.provider_fetch_models)
    fun providerAddModel(context: Context): String = context.getString(R.string.provider_add_model)
    fun providerRemove(context: Context): String = context.getString(R.string.provider_remove)
    fun providerAdd(context: Context): String = context.getString(R.string.provider_add)
    fun providerAddFooter(context: Context): String = context.getString(R.string.provider_add_footer)
    fun providerPresets(context: Context): String = context.getString(R.string.provider_presets)
    fun providerDetailTitle(context: Context): String = context.getString(R.string.provider_detail_title)
    fun providerName(context: Context): String = context.getString(R.string.provider_name)
    fun providerNamePlaceholder(context: Context): String = context.getString(R.string.provider_name_placeholder)
    fun providerEnabled(context: Context): String = context.getString(R.string.provider_enabled)
    fun providerUnset(context: Context): String = context.getString(R.string.provider_unset)
    /**
     * The parameter is named count here rather than n, but the formatting is the same. Only its
     * position in the argument list matters to the resource.
     */
    fun providerModelCount(context: Context, count: Int): String = context.getString(R.string.provider_model_count, count)
    fun providerCustomName(context: Context): String = context.getString(R.string.provider_custom_name)
    fun providerCustomSubtitle(context: Context): String = context.getString(R.string.provider_custom_subtitle)
    fun providerBaseUrlPlaceholder(context: Context): String = context.getString(R.string.provider_base_url_placeholder)
    fun providerPresetLocked(context: Context): String = context.getString(R.string.provider_preset_locked)
    fun providerAdvanced(context: Context): String = context.getString(R.string.provider_advanced)
    fun providerAuth(context: Context): String = context.getString(R.string.provider_auth)
}
