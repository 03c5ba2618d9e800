/*
 * Turns fixed Android string resources into the app's user-facing text, and keeps a table that
 * ties the dotted keys used on the iOS side to the matching Android resource names. The table has
 * two read paths: androidName looks up one key and throws on a miss, while getIosKeyToAndroidName
 * hands out the whole table. Everything else is a one-line accessor that asks the given Context
 * for a fixed R.string id, either plain through getString or with format arguments such as counts,
 * names and status codes. The greeting overload that takes a key is the one place where a runtime
 * string picks the resource, through a when table. The per-string accessors never consult the
 * table, so the two are kept in step by hand.
 */
package app.harp.designsystem

import android.content.Context

/**
 * App-localized strings.
 *
 * The upstream iOS localization keys are kept verbatim here and each one is mapped to its Android
 * string resource name.
 */
object L10n {
    /**
     * Keys are matched whole and exactly, so "composer.placeholder" and
     * "composer.placeholder.temporary" are two unrelated entries, not a parent and a child. Most
     * values follow one pattern: dots become underscores and each inner capital becomes an
     * underscore plus lower case, as "provider.auth.xApiKey" gives provider_auth_x_api_key. But
     * "settings.followAuthor.telegramQR" gives telegram_qr, and the keys starting with NS or CF
     * lose their leading part, so no rule can replace the table. Values are plain text that the
     * compiler does not check. Some targets, such as chat_font_step and provider_key_test, have no
     * named accessor below.
     */
    private val iosKeyToAndroidName = mapOf(
        "onboarding.title" to "onboarding_title",
        "onboarding.subtitle" to "onboarding_subtitle",
        "onboarding.keyPlaceholder" to "onboarding_key_placeholder",
        "onboarding.getKey" to "onboarding_get_key",
        "onboarding.continue" to "onboarding_continue",
        "onboarding.validating" to "onboarding_validating",
        "onboarding.error.rejected" to "onboarding_error_rejected",
        "onboarding.error.network" to "onboarding_error_network",
        "onboarding.error.empty" to "onboarding_error_empty",
        "onboarding.footnote" to "onboarding_footnote",

        "chat.newChat" to "chat_new_chat",
        "chat.loading" to "chat_loading",
        "chat.loadFailed" to "chat_load_failed",
        "sidebar.loadFailed" to "sidebar_load_failed",

        "whatsNew.eyebrow" to "whats_new_eyebrow",
        "whatsNew.headline" to "whats_new_headline",
        "whatsNew.lead" to "whats_new_lead",
        "whatsNew.hero.title" to "whats_new_hero_title",
        "whatsNew.hero.body" to "whats_new_hero_body",
        "whatsNew.accountUpgrade.title" to "whats_new_account_upgrade_title",
        "whatsNew.accountUpgrade.body" to "whats_new_account_upgrade_body",
        "whatsNew.greetings.title" to "whats_new_greetings_title",
        "whatsNew.greetings.body" to "whats_new_greetings_body",
        "whatsNew.accountPolish.title" to "whats_new_account_polish_title",
        "whatsNew.accountPolish.body" to "whats_new_account_polish_body",
        "whatsNew.historyList.title" to "whats_new_history_list_title",
        "whatsNew.historyList.body" to "whats_new_history_list_body",
        "whatsNew.historyManage.title" to "whats_new_history_manage_title",
        "whatsNew.historyManage.body" to "whats_new_history_manage_body",
        "whatsNew.accountSync.title" to "whats_new_account_sync_title",
        "whatsNew.accountSync.body" to "whats_new_account_sync_body",
        "whatsNew.longHistory.title" to "whats_new_long_history_title",
        "whatsNew.longHistory.body" to "whats_new_long_history_body",
        "whatsNew.context.title" to "whats_new_context_title",
        "whatsNew.context.body" to "whats_new_context_body",
        "whatsNew.waitingDraft.title" to "whats_new_waiting_draft_title",
        "whatsNew.waitingDraft.body" to "whats_new_waiting_draft_body",
        "whatsNew.artworkDisclosure" to "whats_new_artwork_disclosure",
        "whatsNew.history.title" to "whats_new_history_title",
        "whatsNew.history.body" to "whats_new_history_body",
        "whatsNew.position.title" to "whats_new_position_title",
        "whatsNew.position.body" to "whats_new_position_body",
        "whatsNew.attachments.title" to "whats_new_attachments_title",
        "whatsNew.attachments.body" to "whats_new_attachments_body",
        "whatsNew.attachments.naming.title" to "whats_new_attachments_naming_title",
        "whatsNew.attachments.naming.body" to "whats_new_attachments_naming_body",
        "whatsNew.reliability.title" to "whats_new_reliability_title",
        "whatsNew.reliability.body" to "whats_new_reliability_body",
        "whatsNew.providers.title" to "whats_new_providers_title",
        "whatsNew.providers.body" to "whats_new_providers_body",
        "whatsNew.more" to "whats_new_more",
        "whatsNew.files.title" to "whats_new_files_title",
        "whatsNew.files.body" to "whats_new_files_body",
        "whatsNew.iwork.title" to "whats_new_iwork_title",
        "whatsNew.iwork.body" to "whats_new_iwork_body",
        "whatsNew.models.title" to "whats_new_models_title",
        "whatsNew.models.body" to "whats_new_models_body",
        "whatsNew.enter.title" to "whats_new_enter_title",
        "whatsNew.enter.body" to "whats_new_enter_body",
        "whatsNew.fontSize.title" to "whats_new_font_size_title",
        "whatsNew.fontSize.body" to "whats_new_font_size_body",
        "whatsNew.thanks" to "whats_new_thanks",
        "whatsNew.continue" to "whats_new_continue",

        "model.subtitle.flash" to "model_subtitle_flash",
        "model.subtitle.v4Pro" to "model_subtitle_v4_pro",
        "chat.temporary.title" to "chat_temporary_title",
        "chat.temporary.subtitle" to "chat_temporary_subtitle",
        "chat.temporary.turnOn" to "chat_temporary_turn_on",
        "chat.temporary.turnOff" to "chat_temporary_turn_off",
        "composer.placeholder.temporary" to "composer_placeholder_temporary",
        "chat.emptyGreeting" to "chat_empty_greeting",
        "chat.suggestion.1" to "chat_suggestion_1",
        "chat.suggestion.2" to "chat_suggestion_2",
        "chat.suggestion.3" to "chat_suggestion_3",
        "chat.suggestion.4" to "chat_suggestion_4",

        "composer.placeholder" to "composer_placeholder",
        "composer.thinking" to "composer_thinking",
        "composer.search" to "composer_search",
        "composer.camera" to "composer_camera",
        "composer.photos" to "composer_photos",
        "composer.files" to "composer_files",
        "composer.recording" to "composer_recording",
        "composer.transcribing" to "composer_transcribing",

        "message.copy" to "message_copy",
        "message.copied" to "message_copied",
        "message.readAloud" to "message_read_aloud",
        "message.stopReading" to "message_stop_reading",
        "message.regenerate" to "message_regenerate",
        "message.edit" to "message_edit",
        "message.continue" to "message_continue",
        "message.select" to "message_select",
        "message.share" to "message_share",
        "message.history" to "message_history",
        "message.history.original" to "message_history_original",
        "message.history.originalShort" to "message_history_original_short",
        "message.history.version" to "message_history_version",
        "message.history.current" to "message_history_current",
        "message.history.currentVersion" to "message_history_current_version",
        "message.history.use" to "message_history_use",
        "message.history.useVersion" to "message_history_use_version",
        "message.history.alreadyCurrent" to "message_history_already_current",
        "message.history.pullToUse" to "message_history_pull_to_use",
        "message.history.releaseToUse" to "message_history_release_to_use",
        "message.history.scrubber" to "message_history_scrubber",
        "message.history.listView" to "message_history_list_view",
        "message.history.cardView" to "message_history_card_view",
        "message.history.noText" to "message_history_no_text",
        "message.history.selectAll" to "message_history_select_all",
        "message.history.deselectAll" to "message_history_deselect_all",
        "message.history.deleteSelected" to "message_history_delete_selected",
        "message.history.deleteOneConfirm" to "message_history_delete_one_confirm",
        "message.history.deleteManyConfirm" to "message_history_delete_many_confirm",
        "message.history.deleteOne" to "message_history_delete_one",
        "message.thinking" to "message_thinking",
        "message.thought" to "message_thought",
        "message.thoughtNoTime" to "message_thought_no_time",
        "message.searching" to "message_searching",
        "message.searched" to "message_searched",
        "message.readingLink" to "message_reading_link",

        "import.archiveImporting" to "import_archive_importing",
        "import.archiveHint" to "import_archive_hint",
        "settings.followAuthor.telegram" to "settings_follow_author_telegram",
        "settings.followAuthor.telegramQR" to "settings_follow_author_telegram_qr",
        "import.archive.title" to "import_archive_title",
        "import.archive.badge" to "import_archive_badge",
        "import.archive.subtitle" to "import_archive_subtitle",
        "import.archive.choose" to "import_archive_choose",
        "import.link.title" to "import_link_title",
        "import.link.subtitle" to "import_link_subtitle",
        "import.guide.title" to "import_guide_title",
        "import.guide.step1" to "import_guide_step1",
        "import.guide.step2" to "import_guide_step2",
        "import.guide.step3" to "import_guide_step3",
        "import.guide.step4" to "import_guide_step4",
        "import.guide.mock.settings" to "import_guide_mock_settings",
        "import.guide.mock.account" to "import_guide_mock_account",
        "import.guide.mock.data" to "import_guide_mock_data",
        "import.guide.mock.improve" to "import_guide_mock_improve",
        "import.guide.mock.shared" to "import_guide_mock_shared",
        "import.guide.mock.export" to "import_guide_mock_export",
        "import.guide.mock.reexport" to "import_guide_mock_reexport",
        "import.guide.mock.copyLink" to "import_guide_mock_copy_link",
        "import.guide.mock.file" to "import_guide_mock_file",
        "attach.imagesUnsupported" to "attach_images_unsupported",
        "message.compactingContext" to "message_compacting_context",
        "context.length.menu" to "context_length_menu",
        "context.length.compact" to "context_length_compact",
        "context.length.standard" to "context_length_standard",
        "context.length.full" to "context_length_full",
        "context.length.compact.detail" to "context_length_compact_detail",
        "context.length.standard.detail" to "context_length_standard_detail",
        "context.length.full.detail" to "context_length_full_detail",
        "message.readLink" to "message_read_link",
        "message.stopped" to "message_stopped",
        "message.failed" to "message_failed",
        "message.refused" to "message_refused",
        "message.aiGenerated" to "message_ai_generated",
        "message.imported" to "message_imported",
        "message.importedBanner" to "message_imported_banner",
        "message.importedArchive" to "message_imported_archive",
        "message.sources" to "message_sources",
        "message.retry" to "message_retry",
        "message.editTitle" to "message_edit_title",
        "message.save" to "message_save",

        "sidebar.search" to "sidebar_search",
        "sidebar.today" to "sidebar_today",
        "sidebar.yesterday" to "sidebar_yesterday",
        "sidebar.week" to "sidebar_week",
        "sidebar.month" to "sidebar_month",
        "sidebar.older" to "sidebar_older",
        "sidebar.pinned" to "sidebar_pinned",
        "sidebar.import" to "sidebar_import",
        "sidebar.settings" to "sidebar_settings",
        "sidebar.rename" to "sidebar_rename",
        "sidebar.pin" to "sidebar_pin",
        "sidebar.unpin" to "sidebar_unpin",
        "sidebar.delete" to "sidebar_delete",
        "sidebar.export" to "sidebar_export",
        "sidebar.deleteConfirm" to "sidebar_delete_confirm",
        "sidebar.noResults" to "sidebar_no_results",
        "sidebar.untitled" to "sidebar_untitled",

        "project.section" to "project_section",
        "project.move" to "project_move",
        "project.new" to "project_new",
        "project.newMenu" to "project_new_menu",
        "project.edit" to "project_edit",
        "project.delete" to "project_delete",
        "project.actions" to "project_actions",
        "project.name" to "project_name",
        "project.namePlaceholder" to "project_name_placeholder",
        "project.instructions" to "project_instructions",
        "project.instructionsOptional" to "project_instructions_optional",
        "project.instructionsPlaceholder" to "project_instructions_placeholder",
        "project.instructionsHint" to "project_instructions_hint",
        "project.nameRequired" to "project_name_required",
        "project.saveFailed" to "project_save_failed",
        "project.save" to "project_save",
        "project.saving" to "project_saving",
        "project.newChat" to "project_new_chat",
        "project.conversations" to "project_conversations",
        "project.conversationCount" to "project_conversation_count",
        "project.empty.title" to "project_empty_title",
        "project.empty.body" to "project_empty_body",
        "project.deleteConfirm" to "project_delete_confirm",
        "project.deleteKeepsChats" to "project_delete_keeps_chats",
        "project.moveTo" to "project_move_to",
        "project.choose" to "project_choose",
        "project.removeConversation" to "project_remove_conversation",
        "project.mainList" to "project_main_list",

        "common.close" to "common_close",
        "common.cancel" to "common_cancel",
        "common.ok" to "common_ok",
        "common.done" to "common_done",
        "common.delete" to "common_delete",
        "common.error" to "common_error",

        "import.title" to "import_title",
        "import.linkPlaceholder" to "import_link_placeholder",
        "import.paste" to "import_paste",
        "import.fetch" to "import_fetch",
        "import.fetching" to "import_fetching",
        "import.preview" to "import_preview",
        "import.confirm" to "import_confirm",
        "import.archive" to "import_archive",
        "import.archiveDone" to "import_archive_done",
        "import.error.invalidLink" to "import_error_invalid_link",
        "import.error.notFound" to "import_error_not_found",
        "import.error.generic" to "import_error_generic",
        "import.tryWeb" to "import_try_web",
        "import.webLoading" to "import_web_loading",
        "import.hint" to "import_hint",

        "settings.title" to "settings_title",
        "settings.account" to "settings_account",
        "settings.apiKey" to "settings_api_key",
        "settings.changeKey" to "settings_change_key",
        "settings.removeKey" to "settings_remove_key",
        "settings.removeKeyConfirm" to "settings_remove_key_confirm",
        "settings.balance" to "settings_balance",
        "settings.model" to "settings_model",
        "settings.thinking" to "settings_thinking",
        "settings.search" to "settings_search",
        "settings.chat" to "settings_chat",
        "chatFont.title" to "chat_font_title",
        "chatFont.followSystem" to "chat_font_follow_system",
        "chatFont.standard" to "chat_font_standard",
        "chatFont.previewUser" to "chat_font_preview_user",
        "chatFont.previewFirst" to "chat_font_preview_first",
        "chatFont.previewSecond" to "chat_font_preview_second",
        "chatFont.sampleLetter" to "chat_font_sample_letter",
        "chatFont.step" to "chat_font_step",
        "settings.voice" to "settings_voice",
        "settings.appearance" to "settings_appearance",
        "settings.appearance.system" to "settings_appearance_system",
        "settings.appearance.light" to "settings_appearance_light",
        "settings.appearance.dark" to "settings_appearance_dark",
        "settings.language" to "settings_language",
        "settings.languageHint" to "settings_language_hint",
        "settings.haptics" to "settings_haptics",
        "settings.data" to "settings_data",
        "settings.importArchive" to "settings_import_archive",
        "settings.exportAll" to "settings_export_all",
        "settings.deleteAll" to "settings_delete_all",
        "settings.deleteAllConfirm" to "settings_delete_all_confirm",
        "settings.about" to "settings_about",
        "settings.whatsNew" to "settings_whats_new",
        "settings.version" to "settings_version",
        "settings.licenses" to "settings_licenses",
        "settings.notAffiliated" to "settings_not_affiliated",

        "error.unauthorized" to "error_unauthorized",
        "error.badRequest" to "error_bad_request",
        "error.fileUnavailable" to "error_file_unavailable",
        "error.attachmentMissing" to "error_attachment_missing",
        "error.inputTooLong" to "error_input_too_long",
        "error.uploadTimeout" to "error_upload_timeout",
        "error.tooLarge" to "error_too_large",
        "error.invalidParams" to "error_invalid_params",
        "error.server" to "error_server",
        "error.overloaded" to "error_overloaded",
        "error.gatewayTimeout" to "error_gateway_timeout",
        "error.balance" to "error_balance",
        "error.rateLimited" to "error_rate_limited",
        "error.network" to "error_network",
        "error.interrupted" to "error_interrupted",
        "error.micDenied" to "error_mic_denied",

        "scroll.toBottom" to "scroll_to_bottom",

        "model.menuTitle" to "model_menu_title",

        "onboarding.feature.thinking.title" to "onboarding_feature_thinking_title",
        "onboarding.feature.thinking.detail" to "onboarding_feature_thinking_detail",
        "onboarding.feature.search.title" to "onboarding_feature_search_title",
        "onboarding.feature.search.detail" to "onboarding_feature_search_detail",
        "onboarding.feature.import.title" to "onboarding_feature_import_title",
        "onboarding.feature.import.detail" to "onboarding_feature_import_detail",

        "chat.suggestion.1.detail" to "chat_suggestion_1_detail",
        "chat.suggestion.2.detail" to "chat_suggestion_2_detail",
        "chat.suggestion.3.detail" to "chat_suggestion_3_detail",
        "chat.suggestion.4.detail" to "chat_suggestion_4_detail",

        "onboarding.tagline" to "onboarding_tagline",
        "onboarding.getStarted" to "onboarding_get_started",
        "onboarding.key.title" to "onboarding_key_title",
        "common.back" to "common_back",

        "composer.holdToTalk" to "composer_hold_to_talk",
        "composer.voiceMode" to "composer_voice_mode",
        "composer.keyboardMode" to "composer_keyboard_mode",
        "talk.releaseToSend" to "talk_release_to_send",
        "talk.releaseToCancel" to "talk_release_to_cancel",

        "message.modify" to "message_modify",
        "message.selectTextTitle" to "message_select_text_title",

        "composer.placeholderTalk" to "composer_placeholder_talk",
        "composer.disclaimer" to "composer_disclaimer",
        "composer.attach" to "composer_attach",
        "composer.attachClose" to "composer_attach_close",
        "composer.send" to "composer_send",
        "composer.stop" to "composer_stop",
        "composer.recentPhoto" to "composer_recent_photo",

        "talk.hint" to "talk_hint",

        "sidebar.select" to "sidebar_select",
        "sidebar.selectedCount" to "sidebar_selected_count",
        "sidebar.deleteSelectedConfirm" to "sidebar_delete_selected_confirm",

        "sidebar.exitSelection" to "sidebar_exit_selection",

        "settings.close" to "settings_close",

        "chat.openSidebar" to "chat_open_sidebar",

        "keys.title" to "keys_title",
        "keys.saved" to "keys_saved",
        "keys.add" to "keys_add",
        "keys.use" to "keys_use",
        "keys.delete" to "keys_delete",
        "keys.deleteConfirm" to "keys_delete_confirm",
        "keys.footer" to "keys_footer",
        "keys.count" to "keys_count",

        "talk.tooShort" to "talk_too_short",

        "thinking.level.menu" to "thinking_level_menu",
        "thinking.level.off" to "thinking_level_off",
        "thinking.level.low" to "thinking_level_low",
        "thinking.level.high" to "thinking_level_high",
        "thinking.level.max" to "thinking_level_max",
        "composer.thinking.low" to "composer_thinking_low",
        "composer.thinking.high" to "composer_thinking_high",
        "composer.thinking.max" to "composer_thinking_max",
        "warning.v4NonThinkingSearch" to "warning_v4_non_thinking_search",
        "settings.safetyCheck" to "settings_safety_check",
        "settings.safetyCheck.low" to "settings_safety_check_low",
        "settings.safetyCheck.high" to "settings_safety_check_high",
        "settings.safetyCheck.footer" to "settings_safety_check_footer",
        "settings.followAuthor" to "settings_follow_author",
        "settings.followAuthor.douyin" to "settings_follow_author_douyin",
        "settings.followAuthor.xiaohongshu" to "settings_follow_author_xiaohongshu",
        "settings.followAuthor.name" to "settings_follow_author_name",
        "settings.followAuthor.role" to "settings_follow_author_role",
        "settings.followAuthor.x" to "settings_follow_author_x",
        "settings.followAuthor.wechat" to "settings_follow_author_wechat",
        "settings.followAuthor.wechatCopied" to "settings_follow_author_wechat_copied",
        "settings.followAuthor.wechatQR" to "settings_follow_author_wechat_qr",
        "settings.disclaimer" to "settings_disclaimer",
        "error.emptyResponse" to "error_empty_response",
        "NSMicrophoneUsageDescription" to "microphone_usage_description",
        "NSCameraUsageDescription" to "camera_usage_description",
        "NSPhotoLibraryUsageDescription" to "photo_library_usage_description",
        "settings.providers" to "settings_providers",
        "custom.title" to "custom_title",
        "custom.baseUrl" to "custom_base_url",
        "custom.apiKey" to "custom_api_key",
        "custom.protocol" to "custom_protocol",
        "custom.modelOptional" to "custom_model_optional",
        "custom.connect" to "custom_connect",
        "provider.customLink" to "provider_custom_link",
        "provider.customSubtitle" to "provider_custom_subtitle",
        "provider.deepseekOfficial" to "provider_deepseek_official",
        "provider.add" to "provider_add",
        "provider.addFooter" to "provider_add_footer",
        "provider.presets" to "provider_presets",
        "provider.detailTitle" to "provider_detail_title",
        "provider.connection" to "provider_connection",
        "provider.protocol.openaiChat" to "provider_protocol_openai_chat",
        "provider.protocol.openaiResponses" to "provider_protocol_openai_responses",
        "provider.protocol.anthropicMessages" to "provider_protocol_anthropic_messages",
        "provider.auth.auto" to "provider_auth_auto",
        "provider.auth.bearer" to "provider_auth_bearer",
        "provider.auth.xApiKey" to "provider_auth_x_api_key",
        "provider.auth.apiKey" to "provider_auth_api_key",
        "provider.keys" to "provider_keys",
        "provider.key.add" to "provider_key_add",
        "provider.key.edit" to "provider_key_edit",
        "provider.key.name" to "provider_key_name",
        "provider.key.test" to "provider_key_test",
        "provider.key.testing" to "provider_key_testing",
        "provider.models" to "provider_models",
        "provider.fetchModels" to "provider_fetch_models",
        "provider.addModel" to "provider_add_model",
        "provider.remove" to "provider_remove",
        "deepseek.keyRequired" to "deepseek_key_required",
        "provider.chooseModel" to "provider_choose_model",
        "provider.unavailable" to "provider_unavailable",
        "provider.modelUnavailable" to "provider_model_unavailable",
        "whatsNew.projects.title" to "whats_new_projects_title",
        "whatsNew.projects.body" to "whats_new_projects_body",
        "whatsNew.keepAlive.title" to "whats_new_keep_alive_title",
        "whatsNew.keepAlive.body" to "whats_new_keep_alive_body",
        "whatsNew.v4Pro.title" to "whats_new_v4_pro_title",
        "whatsNew.v4Pro.body" to "whats_new_v4_pro_body",
        "whatsNew.batchMove.title" to "whats_new_batch_move_title",
        "whatsNew.batchMove.body" to "whats_new_batch_move_body",

        "CFBundleDisplayName" to "display_name",
    )

    /**
     * Every accessor reads from the Context passed in on each call and holds no state of its own. A
     * result therefore reflects the locale and configuration of that Context. A string kept past a
     * configuration change keeps the old language, so look it up again instead of storing it.
     */
    /**
     * getString throws Resources.NotFoundException when id is not a string resource. Passing a
     * layout or drawable id compiles but fails at runtime.
     */
    fun t(context: Context, id: Int): String = context.getString(id)

    /**
     * The spread operator passes args through as the format arguments, which are applied with the
     * context's locale. Placeholders in the resource must match them in count and type. Too few
     * arguments, or one of the wrong type, throws at format time. Extra arguments are silently
     * ignored.
     */
    fun f(context: Context, id: Int, vararg args: Any): String = context.getString(id, *args)

    /**
     * getValue throws NoSuchElementException for a key with no entry in iosKeyToAndroidName,
     * unless that map was built with a default. Unlike get, it never returns null, so only pass
     * keys the map is known to hold.
     */
    fun androidName(iosKey: String): String = iosKeyToAndroidName.getValue(iosKey)

    /**
     * Each named accessor below wraps exactly one fixed resource, so a renamed or removed key
     * shows up as a compile error here rather than at the call site. They return plain text:
     * getString drops any styling markup in the resource.
     */
    fun onboardingTitle(context: Context): String = context.getString(R.string.onboarding_title)

    /**
     * The table maps "onboarding.subtitle" to this same resource, but only as text. Renaming
     * onboarding_subtitle breaks this line at compile time, while the table entry silently goes
     * stale.
     */
    fun onboardingSubtitle(context: Context): String = context.getString(R.string.onboarding_subtitle)

    /**
     * The table key "onboarding.keyPlaceholder" shows the usual conversion: the dot becomes an
     * underscore and the capital P becomes _p, giving onboarding_key_placeholder.
     */
    fun onboardingKeyPlaceholder(context: Context): String = context.getString(R.string.onboarding_key_placeholder)

    /**
     * The table key is "onboarding.getKey". Like the other onboarding strings it takes no format
     * arguments, so it returns the stored text as it is.
     */
    fun onboardingGetKey(context: Context): String = context.getString(R.string.onboarding_get_key)

    /**
     * onboarding_continue is its own resource, separate from message_continue and
     * whats_new_continue, so each continue label is translated on its own.
     */
    fun onboardingContinue(context: Context): String = context.getString(R.string.onboarding_continue)

    /**
     * The table pairs "onboarding.validating" with this name. The key and the name differ only in
     * the separator, a dot against an underscore.
     */
    fun onboardingValidating(context: Context): String = context.getString(R.string.onboarding_validating)

    /**
     * This is one of three onboarding error strings: rejected, network and empty. Each is a fixed
     * resource with no argument, so no server detail or status code is formatted into it.
     */
    fun onboardingErrorRejected(context: Context): String = context.getString(R.string.onboarding_error_rejected)

    /**
     * This reads onboarding_error_network, not the shared error_network resource behind
     * errorNetwork, so the two network messages can carry different wording.
     */
    fun onboardingErrorNetwork(context: Context): String = context.getString(R.string.onboarding_error_network)

    /**
     * Each of the three dotted parts of "onboarding.error.empty" becomes one underscore-separated
     * part of onboarding_error_empty.
     */
    fun onboardingErrorEmpty(context: Context): String = context.getString(R.string.onboarding_error_empty)

    /**
     * Listed as "onboarding.footnote", the last entry of the table's first onboarding block. Later
     * onboarding keys such as "onboarding.tagline" and "onboarding.feature.thinking.title" sit in
     * separate blocks further down.
     */
    fun onboardingFootnote(context: Context): String = context.getString(R.string.onboarding_footnote)

    /**
     * chat_new_chat is a different resource from project_new_chat, read by projectNewChat, so the
     * two new-chat labels are separate translations.
     */
    fun chatNewChat(context: Context): String = context.getString(R.string.chat_new_chat)

    /**
     * A fixed label with no argument, so it cannot name what is loading.
     */
    fun chatLoading(context: Context): String = context.getString(R.string.chat_loading)

    /**
     * chat_load_failed and sidebar_load_failed are distinct resources, although their table keys
     * "chat.loadFailed" and "sidebar.loadFailed" share the loadFailed suffix.
     */
    fun chatLoadFailed(context: Context): String = context.getString(R.string.chat_load_failed)

    /**
     * This is the only sidebar key placed among the chat keys in the table. The other sidebar
     * entries come later, in their own block.
     */
    fun sidebarLoadFailed(context: Context): String = context.getString(R.string.sidebar_load_failed)

    /**
     * The whats-new accessors mostly come in Title and Body pairs that share a stem. When adding
     * an entry, add both halves so the two strings stay matched. The exceptions stand alone:
     * Eyebrow, Headline, Lead, More and ArtworkDisclosure.
     */
    fun whatsNewEyebrow(context: Context): String = context.getString(R.string.whats_new_eyebrow)

    /**
     * The table key is "whatsNew.headline". The whatsNew prefix becomes whats_new_ in every
     * resource name of this group.
     */
    fun whatsNewHeadline(context: Context): String = context.getString(R.string.whats_new_headline)

    /**
     * A standalone lead string mapped from "whatsNew.lead". Neither the table nor the accessors
     * have a Title or Body variant for it.
     */
    fun whatsNewLead(context: Context): String = context.getString(R.string.whats_new_lead)

    /**
     * The title half of the hero note, with table key "whatsNew.hero.title". The body on the next
     * line reads whats_new_hero_body, which has the same stem.
     */
    fun whatsNewHeroTitle(context: Context): String = context.getString(R.string.whats_new_hero_title)

    /**
     * Both halves of the hero note have their own table entries, so androidName resolves
     * "whatsNew.hero.body" apart from the title. Dropping one half from the table makes
     * androidName throw for that half alone.
     */
    fun whatsNewHeroBody(context: Context): String = context.getString(R.string.whats_new_hero_body)

    /**
     * The key "whatsNew.accountUpgrade.title" splits accountUpgrade into account_upgrade, giving
     * whats_new_account_upgrade_title.
     */
    fun whatsNewAccountUpgradeTitle(context: Context): String = context.getString(R.string.whats_new_account_upgrade_title)

    /**
     * The body text of the account upgrade note. Each half is its own resource, so editing the
     * body leaves the title untouched.
     */
    fun whatsNewAccountUpgradeBody(context: Context): String = context.getString(R.string.whats_new_account_upgrade_body)

    /**
     * Mapped from "whatsNew.greetings.title". This note reads a different resource from the
     * greeting strings that chatEmptyGreeting picks by key.
     */
    fun whatsNewGreetingsTitle(context: Context): String = context.getString(R.string.whats_new_greetings_title)

    /**
     * Reads whats_new_greetings_body. Like every whats-new string, it takes no count or name
     * argument.
     */
    fun whatsNewGreetingsBody(context: Context): String = context.getString(R.string.whats_new_greetings_body)

    /**
     * whats_new_account_polish_title is a different resource from whats_new_polish_title, read by
     * whatsNewPolishTitle further down. Both names contain polish, but they point at separate
     * text.
     */
    fun whatsNewAccountPolishTitle(context: Context): String = context.getString(R.string.whats_new_account_polish_title)

    /**
     * The account polish body, listed under the table key "whatsNew.accountPolish.body".
     * whatsNewPolishBody below does not share this resource.
     */
    fun whatsNewAccountPolishBody(context: Context): String = context.getString(R.string.whats_new_account_polish_body)

    /**
     * The history list note, with key "whatsNew.historyList.title". It is separate from the plain
     * history, history manage and long history notes, each of which has its own stem.
     */
    fun whatsNewHistoryListTitle(context: Context): String = context.getString(R.string.whats_new_history_list_title)

    /**
     * In whats_new_history_list_body the camel-case historyList becomes history_list.
     */
    fun whatsNewHistoryListBody(context: Context): String = context.getString(R.string.whats_new_history_list_body)

    /**
     * The key "whatsNew.historyManage.title" gives history_manage. The manage note follows the
     * list note in both the table and the accessors.
     */
    fun whatsNewHistoryManageTitle(context: Context): String = context.getString(R.string.whats_new_history_manage_title)

    /**
     * The body for the history manage note. Removing this accessor would not remove its table
     * entry, because the two lists are edited separately.
     */
    fun whatsNewHistoryManageBody(context: Context): String = context.getString(R.string.whats_new_history_manage_body)

    /**
     * The key "whatsNew.accountSync.title" maps to whats_new_account_sync_title.
     */
    fun whatsNewAccountSyncTitle(context: Context): String = context.getString(R.string.whats_new_account_sync_title)

    /**
     * The account sync body. After this pair the accessors leave the table order, adding notes
     * such as budget weight that the table does not list.
     */
    fun whatsNewAccountSyncBody(context: Context): String = context.getString(R.string.whats_new_account_sync_body)

    /**
     * No table key points at whats_new_budget_weight_title, so androidName cannot reach it. In
     * this file it is read only through this accessor.
     */
    fun whatsNewBudgetWeightTitle(context: Context): String = context.getString(R.string.whats_new_budget_weight_title)

    /**
     * Like its title, whats_new_budget_weight_body has no table entry.
     */
    fun whatsNewBudgetWeightBody(context: Context): String = context.getString(R.string.whats_new_budget_weight_body)

    /**
     * The batch compaction note. Neither whats_new_batch_compaction_title nor its body appears
     * among the table's values.
     */
    fun whatsNewBatchCompactionTitle(context: Context): String = context.getString(R.string.whats_new_batch_compaction_title)

    /**
     * The body half of the batch compaction note, absent from the table like its title.
     */
    fun whatsNewBatchCompactionBody(context: Context): String = context.getString(R.string.whats_new_batch_compaction_body)

    /**
     * whats_new_limit_error_title is not in the table. It is a whats-new heading, distinct from
     * the error_ resources read by the error getters.
     */
    fun whatsNewLimitErrorTitle(context: Context): String = context.getString(R.string.whats_new_limit_error_title)

    /**
     * The limit error body, which is also absent from the table.
     */
    fun whatsNewLimitErrorBody(context: Context): String = context.getString(R.string.whats_new_limit_error_body)

    /**
     * No table key resolves to whats_new_math_title.
     */
    fun whatsNewMathTitle(context: Context): String = context.getString(R.string.whats_new_math_title)

    /**
     * The math note body, which can be reached only through this accessor, not through
     * androidName.
     */
    fun whatsNewMathBody(context: Context): String = context.getString(R.string.whats_new_math_body)

    /**
     * whats_new_attachment_preview_title, with singular attachment, is a different resource from
     * whats_new_attachments_title, read by whatsNewAttachmentsTitle. Only the plural one is in the
     * table.
     */
    fun whatsNewAttachmentPreviewTitle(context: Context): String = context.getString(R.string.whats_new_attachment_preview_title)

    /**
     * The attachment preview body, which is not in the table.
     */
    fun whatsNewAttachmentPreviewBody(context: Context): String = context.getString(R.string.whats_new_attachment_preview_body)

    /**
     * The first of three camera notes: plain, permission and cancel. None of their six resources
     * is in the table.
     */
    fun whatsNewCameraTitle(context: Context): String = context.getString(R.string.whats_new_camera_title)

    /**
     * The camera note body. It is distinct from camera_usage_description, the table target of
     * "NSCameraUsageDescription".
     */
    fun whatsNewCameraBody(context: Context): String = context.getString(R.string.whats_new_camera_body)

    /**
     * The camera permission note title, whats_new_camera_permission_title.
     */
    fun whatsNewCameraPermissionTitle(context: Context): String = context.getString(R.string.whats_new_camera_permission_title)

    /**
     * The camera permission body. This note text is separate from the usage description string
     * read by cameraUsageDescription.
     */
    fun whatsNewCameraPermissionBody(context: Context): String = context.getString(R.string.whats_new_camera_permission_body)

    /**
     * The camera cancel note title, whats_new_camera_cancel_title.
     */
    fun whatsNewCameraCancelTitle(context: Context): String = context.getString(R.string.whats_new_camera_cancel_title)

    /**
     * The camera cancel body. It is the last of the notes missing from the table before the listed
     * ones resume.
     */
    fun whatsNewCameraCancelBody(context: Context): String = context.getString(R.string.whats_new_camera_cancel_body)

    /**
     * Table-listed notes resume here: "whatsNew.longHistory.title" maps to
     * whats_new_long_history_title.
     */
    fun whatsNewLongHistoryTitle(context: Context): String = context.getString(R.string.whats_new_long_history_title)

    /**
     * The long history body. It is distinct from the plain history, history list and history
     * manage notes.
     */
    fun whatsNewLongHistoryBody(context: Context): String = context.getString(R.string.whats_new_long_history_body)

    /**
     * The key is "whatsNew.context.title". This note is separate from the context_length_
     * resources used by the context length menu accessors.
     */
    fun whatsNewContextTitle(context: Context): String = context.getString(R.string.whats_new_context_title)

    /**
     * The context note body, whats_new_context_body, listed right after its title in the table.
     */
    fun whatsNewContextBody(context: Context): String = context.getString(R.string.whats_new_context_body)

    /**
     * In the key "whatsNew.waitingDraft.title", waitingDraft becomes waiting_draft.
     */
    fun whatsNewWaitingDraftTitle(context: Context): String = context.getString(R.string.whats_new_waiting_draft_title)

    /**
     * The waiting draft body. The table lists it directly after the title, so the pair stays
     * adjacent in both places.
     */
    fun whatsNewWaitingDraftBody(context: Context): String = context.getString(R.string.whats_new_waiting_draft_body)

    /**
     * A standalone disclosure string with no Title or Body partner, listed as
     * "whatsNew.artworkDisclosure".
     */
    fun whatsNewArtworkDisclosure(context: Context): String = context.getString(R.string.whats_new_artwork_disclosure)

    /**
     * The plain history note, with key "whatsNew.history.title". Its stem is the shortest of the
     * four history stems, and it is not the history_list or long_history resource.
     */
    fun whatsNewHistoryTitle(context: Context): String = context.getString(R.string.whats_new_history_title)

    /**
     * The history body, whats_new_history_body, from the key "whatsNew.history.body".
     */
    fun whatsNewHistoryBody(context: Context): String = context.getString(R.string.whats_new_history_body)

    /**
     * The key "whatsNew.position.title" maps to whats_new_position_title.
     */
    fun whatsNewPositionTitle(context: Context): String = context.getString(R.string.whats_new_position_title)

    /**
     * The position body. Like the rest of this group, it takes no arguments.
     */
    fun whatsNewPositionBody(context: Context): String = context.getString(R.string.whats_new_position_body)

    /**
     * The plural attachments note, with key "whatsNew.attachments.title". The naming note below
     * nests one level deeper under the same stem.
     */
    fun whatsNewAttachmentsTitle(context: Context): String = context.getString(R.string.whats_new_attachments_title)

    /**
     * The attachments body, whats_new_attachments_body.
     */
    fun whatsNewAttachmentsBody(context: Context): String = context.getString(R.string.whats_new_attachments_body)

    /**
     * The four-part key "whatsNew.attachments.naming.title" gives
     * whats_new_attachments_naming_title, one underscore per dot.
     */
    fun whatsNewAttachmentsNamingTitle(context: Context): String = context.getString(R.string.whats_new_attachments_naming_title)

    /**
     * The naming body. It shares the attachments_ part of its name with the note above, but it is
     * a separate resource.
     */
    fun whatsNewAttachmentsNamingBody(context: Context): String = context.getString(R.string.whats_new_attachments_naming_body)

    /**
     * The key "whatsNew.reliability.title" is a one-word stem, so the name needs no inner split.
     */
    fun whatsNewReliabilityTitle(context: Context): String = context.getString(R.string.whats_new_reliability_title)

    /**
     * The reliability body, listed as "whatsNew.reliability.body".
     */
    fun whatsNewReliabilityBody(context: Context): String = context.getString(R.string.whats_new_reliability_body)

    /**
     * whats_new_providers_title is a whats-new heading, separate from settings_providers, which
     * settingsProviders reads.
     */
    fun whatsNewProvidersTitle(context: Context): String = context.getString(R.string.whats_new_providers_title)

    /**
     * The providers note body. It is separate from every provider_ resource used by the provider
     * screens.
     */
    fun whatsNewProvidersBody(context: Context): String = context.getString(R.string.whats_new_providers_body)

    /**
     * A standalone string mapped from "whatsNew.more", with no Title or Body partner.
     */
    fun whatsNewMore(context: Context): String = context.getString(R.string.whats_new_more)

    /**
     * The key is "whatsNew.files.title". This note is distinct from composer_files and from the
     * file error strings.
     */
    fun whatsNewFilesTitle(context: Context): String = context.getString(R.string.whats_new_files_title)

    /**
     * The files body, whats_new_files_body.
     */
    fun whatsNewFilesBody(context: Context): String = context.getString(R.string.whats_new_files_body)

    // Functions that look up localized strings for the "what's new" notes, chat, provider models,
    // onboarding and suggestions.
    /**
     * Each lookup reads the resources of the Context passed in, so the language follows that
     * Context's configuration at call time. Nothing is cached, so calling again after a locale
     * change returns the new text. Each note has a matching title and body function.
     */
    fun whatsNewIWorkTitle(context: Context): String = context.getString(R.string.whats_new_iwork_title)
    /**
     * The body key "whatsNew.iwork.body" is all lower case, so the name has no split inside iwork,
     * even though the accessors spell it IWork.
     */
    fun whatsNewIWorkBody(context: Context): String = context.getString(R.string.whats_new_iwork_body)
    /**
     * The models note title. It is separate from the provider_models_ and model_ resources read
     * elsewhere.
     */
    fun whatsNewModelsTitle(context: Context): String = context.getString(R.string.whats_new_models_title)
    /**
     * The models body, from the key "whatsNew.models.body".
     */
    fun whatsNewModelsBody(context: Context): String = context.getString(R.string.whats_new_models_body)
    /**
     * The key "whatsNew.enter.title" maps to whats_new_enter_title.
     */
    fun whatsNewEnterTitle(context: Context): String = context.getString(R.string.whats_new_enter_title)
    /**
     * The enter body, whats_new_enter_body.
     */
    fun whatsNewEnterBody(context: Context): String = context.getString(R.string.whats_new_enter_body)
    /**
     * The key "whatsNew.fontSize.title" gives font_size. This note is separate from the chat_font_
     * strings read by the chat font getters.
     */
    fun whatsNewFontSizeTitle(context: Context): String = context.getString(R.string.whats_new_font_size_title)
    /**
     * The font size body, listed right after its title in the table.
     */
    fun whatsNewFontSizeBody(context: Context): String = context.getString(R.string.whats_new_font_size_body)
    /**
     * The auto read note is not in the table. It is distinct from the chat_auto_read_aloud strings
     * read further down.
     */
    fun whatsNewAutoReadTitle(context: Context): String = context.getString(R.string.whats_new_auto_read_title)
    /**
     * The auto read body, which also has no table entry.
     */
    fun whatsNewAutoReadBody(context: Context): String = context.getString(R.string.whats_new_auto_read_body)
    /**
     * whats_new_polish_title has no table entry, unlike the similarly named account polish note
     * above.
     */
    fun whatsNewPolishTitle(context: Context): String = context.getString(R.string.whats_new_polish_title)
    /**
     * The polish body, reachable only through this accessor.
     */
    fun whatsNewPolishBody(context: Context): String = context.getString(R.string.whats_new_polish_body)
    /**
     * The model bar note, whats_new_model_bar_title, which is not in the table.
     */
    fun whatsNewModelBarTitle(context: Context): String = context.getString(R.string.whats_new_model_bar_title)
    /**
     * The model bar body, which is also not in the table.
     */
    fun whatsNewModelBarBody(context: Context): String = context.getString(R.string.whats_new_model_bar_body)
    /**
     * The fetch keys note is not listed in the table. It is separate from the provider_fetch_
     * strings.
     */
    fun whatsNewFetchKeysTitle(context: Context): String = context.getString(R.string.whats_new_fetch_keys_title)
    /**
     * The fetch keys body, with no table entry.
     */
    fun whatsNewFetchKeysBody(context: Context): String = context.getString(R.string.whats_new_fetch_keys_body)
    /**
     * The projects note, listed as "whatsNew.projects.title" near the end of the table rather than
     * with the other whatsNew keys.
     */
    fun whatsNewProjectsTitle(context: Context): String = context.getString(R.string.whats_new_projects_title)
    /**
     * The projects body. It is separate from the project_ strings used on the project screens.
     */
    fun whatsNewProjectsBody(context: Context): String = context.getString(R.string.whats_new_projects_body)
    /**
     * keepAlive in "whatsNew.keepAlive.title" becomes keep_alive.
     */
    fun whatsNewKeepAliveTitle(context: Context): String = context.getString(R.string.whats_new_keep_alive_title)
    /**
     * The keep alive body, listed in the table's late whatsNew block.
     */
    fun whatsNewKeepAliveBody(context: Context): String = context.getString(R.string.whats_new_keep_alive_body)
    /**
     * In "whatsNew.v4Pro.title" the capital P splits but the digit does not, giving
     * whats_new_v4_pro_title.
     */
    fun whatsNewV4ProTitle(context: Context): String = context.getString(R.string.whats_new_v4_pro_title)
    /**
     * The v4 pro body. It is distinct from model_subtitle_v4_pro, read by modelSubtitleV4Pro.
     */
    fun whatsNewV4ProBody(context: Context): String = context.getString(R.string.whats_new_v4_pro_body)
    /**
     * batchMove becomes batch_move. This is a different note from the batch compaction one above.
     */
    fun whatsNewBatchMoveTitle(context: Context): String = context.getString(R.string.whats_new_batch_move_title)
    /**
     * The last whats-new pair here. The table lists batch move just before the display name entry.
     */
    fun whatsNewBatchMoveBody(context: Context): String = context.getString(R.string.whats_new_batch_move_body)

    /**
     * The auto read aloud label, its on and off states, and the two toggle actions are separate
     * strings, so each can be translated on its own.
     */
    fun chatAutoReadAloud(context: Context): String = context.getString(R.string.chat_auto_read_aloud)
    /**
     * chat_auto_read_aloud_on and the other four auto read aloud resources have no table entries,
     * so androidName cannot resolve them.
     */
    fun chatAutoReadAloudOn(context: Context): String = context.getString(R.string.chat_auto_read_aloud_on)
    /**
     * The off state label. It is separate from the turn_off action resource two lines below.
     */
    fun chatAutoReadAloudOff(context: Context): String = context.getString(R.string.chat_auto_read_aloud_off)
    /**
     * Reads the turn_on action resource. Unlike chatTemporaryTurnOn, its resource is not in the
     * table.
     */
    fun chatAutoReadAloudTurnOn(context: Context): String = context.getString(R.string.chat_auto_read_aloud_turn_on)
    /**
     * The turn_off action, paired with the turn_on action above. Choosing between the two is left
     * to the caller, since nothing here holds the state.
     */
    fun chatAutoReadAloudTurnOff(context: Context): String = context.getString(R.string.chat_auto_read_aloud_turn_off)

    /**
     * provider_key_delete has no table entry, unlike provider_key_add and provider_key_edit, which
     * the table lists under "provider.key.add" and "provider.key.edit".
     */
    fun providerKeyDelete(context: Context): String = context.getString(R.string.provider_key_delete)
    /**
     * The count is passed as a format argument, so the resource must hold one placeholder that
     * accepts an Int. getString is used here, not getQuantityString, so the same sentence is used
     * for every count.
     */
    fun providerModelsDeleteSelectedConfirm(context: Context, count: Int): String =
        context.getString(R.string.provider_models_delete_selected_confirm, count)
    /**
     * The name is passed as a format argument and inserted as given. Only the resource text is
     * parsed as a format string, so a "%" inside the name is not treated as a placeholder.
     */
    fun providerModelsDeleteOneConfirm(context: Context, name: String): String =
        context.getString(R.string.provider_models_delete_one_confirm, name)

    /**
     * error_file_unsupported is not in the table, while the nearby error_file_unavailable is
     * listed as "error.fileUnavailable". The two are separate resources.
     */
    fun errorFileUnsupported(context: Context): String = context.getString(R.string.error_file_unsupported)

    /**
     * Listed as "whatsNew.thanks". It belongs to the whats_new_ group, though it sits apart from
     * the other whats-new accessors.
     */
    fun whatsNewThanks(context: Context): String = context.getString(R.string.whats_new_thanks)
    /**
     * whats_new_continue is distinct from onboarding_continue and message_continue.
     */
    fun whatsNewContinue(context: Context): String = context.getString(R.string.whats_new_continue)
    /**
     * The table key is "model.subtitle.flash". The subtitle is fixed, with no model name formatted
     * into it.
     */
    fun modelSubtitleFlash(context: Context): String = context.getString(R.string.model_subtitle_flash)
    /**
     * The key "model.subtitle.v4Pro" maps to model_subtitle_v4_pro, splitting only at the capital
     * P.
     */
    fun modelSubtitleV4Pro(context: Context): String = context.getString(R.string.model_subtitle_v4_pro)

    /**
     * The temporary chat title, with key "chat.temporary.title".
     */
    fun chatTemporaryTitle(context: Context): String = context.getString(R.string.chat_temporary_title)
    /**
     * The key is "chat.temporary.subtitle". It takes no argument, so it cannot mention the current
     * chat.
     */
    fun chatTemporarySubtitle(context: Context): String = context.getString(R.string.chat_temporary_subtitle)
    /**
     * In "chat.temporary.turnOn", turnOn becomes turn_on.
     */
    fun chatTemporaryTurnOn(context: Context): String = context.getString(R.string.chat_temporary_turn_on)
    /**
     * The turn-off label. Both turn labels are separate resources, and the caller picks one, since
     * nothing here tracks whether the mode is on.
     */
    fun chatTemporaryTurnOff(context: Context): String = context.getString(R.string.chat_temporary_turn_off)
    /**
     * The key "composer.placeholder.temporary" is matched whole, so it is independent of the
     * separate "composer.placeholder" entry that composerPlaceholder reads.
     */
    fun composerPlaceholderTemporary(context: Context): String = context.getString(R.string.composer_placeholder_temporary)
    /**
     * The overload without a key always returns the one generic greeting and never throws.
     */
    fun chatEmptyGreeting(context: Context): String = context.getString(R.string.chat_empty_greeting)
    /**
     * Maps a greeting key to its string resource. Keys are matched exactly and case-sensitively,
     * so a key like "morning.Ready" or one with stray spaces falls to the else branch, which
     * throws IllegalStateException through error() instead of returning a fallback. Every key a
     * caller can pass needs a branch here, and removing a branch turns that key into a crash when
     * the greeting is shown. This function does not choose between the weekday, weekend and
     * time-of-day keys; it only resolves the key it is given.
     */
    fun chatEmptyGreeting(context: Context, key: String): String = context.getString(
        when (key) {
            "morning.firstThought" -> R.string.chat_empty_greeting_morning_first_thought
            "morning.freshStart" -> R.string.chat_empty_greeting_morning_fresh_start
            "morning.brewAndThink" -> R.string.chat_empty_greeting_morning_brew_and_think
            "morning.ready" -> R.string.chat_empty_greeting_morning_ready
            "afternoon.spark" -> R.string.chat_empty_greeting_afternoon_spark
            "afternoon.workingOn" -> R.string.chat_empty_greeting_afternoon_working_on
            "afternoon.pace" -> R.string.chat_empty_greeting_afternoon_pace
            "afternoon.pickUp" -> R.string.chat_empty_greeting_afternoon_pick_up
            "evening.curious" -> R.string.chat_empty_greeting_evening_curious
            "evening.next" -> R.string.chat_empty_greeting_evening_next
            "evening.wrapUp" -> R.string.chat_empty_greeting_evening_wrap_up
            "evening.unwind" -> R.string.chat_empty_greeting_evening_unwind
            "night.lateSpark" -> R.string.chat_empty_greeting_night_late_spark
            "night.company" -> R.string.chat_empty_greeting_night_company
            "night.quiet" -> R.string.chat_empty_greeting_night_quiet
            "morning.monday" -> R.string.chat_empty_greeting_morning_monday
            "morning.tuesday" -> R.string.chat_empty_greeting_morning_tuesday
            "morning.wednesday" -> R.string.chat_empty_greeting_morning_wednesday
            "morning.thursday" -> R.string.chat_empty_greeting_morning_thursday
            "morning.friday1" -> R.string.chat_empty_greeting_morning_friday_1
            "morning.friday2" -> R.string.chat_empty_greeting_morning_friday_2
            "morning.saturday" -> R.string.chat_empty_greeting_morning_saturday
            "morning.sunday1" -> R.string.chat_empty_greeting_morning_sunday_1
            "morning.sunday2" -> R.string.chat_empty_greeting_morning_sunday_2
            "morning.weekend1" -> R.string.chat_empty_greeting_morning_weekend_1
            "morning.weekend2" -> R.string.chat_empty_greeting_morning_weekend_2
            else -> error("Unknown empty greeting key: $key")
        },
    )
    /**
     * The suggestion number is part of each name, 1 to 4, and each suggestion has a Detail partner
     * below. A fifth would need its own resource, table key and accessor, because nothing here
     * takes an index.
     */
    fun chatSuggestion1(context: Context): String = context.getString(R.string.chat_suggestion_1)
    /**
     * The key is "chat.suggestion.2", with chat_suggestion_2_detail as its detail string.
     */
    fun chatSuggestion2(context: Context): String = context.getString(R.string.chat_suggestion_2)
    /**
     * The third suggestion, chat_suggestion_3, with key "chat.suggestion.3".
     */
    fun chatSuggestion3(context: Context): String = context.getString(R.string.chat_suggestion_3)
    /**
     * The fourth and last numbered suggestion. There is no chat_suggestion_5 resource.
     */
    fun chatSuggestion4(context: Context): String = context.getString(R.string.chat_suggestion_4)

    /**
     * Onboarding features come in Title and Detail pairs, not Title and Body. The key is
     * "onboarding.feature.thinking.title".
     */
    fun onboardingFeatureThinkingTitle(context: Context): String = context.getString(R.string.onboarding_feature_thinking_title)
    /**
     * The detail half of the thinking feature, with key "onboarding.feature.thinking.detail".
     */
    fun onboardingFeatureThinkingDetail(context: Context): String = context.getString(R.string.onboarding_feature_thinking_detail)
    /**
     * The search feature title. It is separate from composer_search, settings_search and
     * sidebar_search.
     */
    fun onboardingFeatureSearchTitle(context: Context): String = context.getString(R.string.onboarding_feature_search_title)
    /**
     * The search feature detail, onboarding_feature_search_detail.
     */
    fun onboardingFeatureSearchDetail(context: Context): String = context.getString(R.string.onboarding_feature_search_detail)
    /**
     * The import feature title, onboarding_feature_import_title. It is distinct from the import_
     * resources used on the import screens.
     */
    fun onboardingFeatureImportTitle(context: Context): String = context.getString(R.string.onboarding_feature_import_title)
    /**
     * The import feature detail, the last of the three feature pairs.
     */
    fun onboardingFeatureImportDetail(context: Context): String = context.getString(R.string.onboarding_feature_import_detail)
    /**
     * The detail for suggestion 1. The table key "chat.suggestion.1.detail" adds .detail to the
     * suggestion's own key and gives chat_suggestion_1_detail.
     */
    fun chatSuggestion1Detail(context: Context): String = context.getString(R.string.chat_suggestion_1_detail)
    /**
     * The detail for suggestion 2, chat_suggestion_2_detail.
     */
    fun chatSuggestion2Detail(context: Context): String = context.getString(R.string.chat_suggestion_2_detail)
    /**
     * The detail for suggestion 3. The fourth detail follows just below the group comment.
     */
    fun chatSuggestion3Detail(context: Context): String = context.getString(R.string.chat_suggestion_3_detail)

    // Methods that each look up a localized string resource for chat, composer,
    // message, context length and import screens.
    /**
     * Every method resolves its string on each call against the passed context and keeps nothing.
     * The language therefore follows that context's current configuration. Callers that hold on to
     * a returned string keep the old language after a locale change, until they call again.
     */
    fun chatSuggestion4Detail(context: Context): String = context.getString(R.string.chat_suggestion_4_detail)
    /**
     * The key is "onboarding.tagline", listed in a later onboarding block of the table than
     * onboardingTitle.
     */
    fun onboardingTagline(context: Context): String = context.getString(R.string.onboarding_tagline)
    /**
     * In "onboarding.getStarted", getStarted becomes get_started.
     */
    fun onboardingGetStarted(context: Context): String = context.getString(R.string.onboarding_get_started)
    /**
     * "onboarding.key.title" and "onboarding.keyPlaceholder" both give names that start with
     * onboarding_key_, one through a dot and one through a capital letter.
     */
    fun onboardingKeyTitle(context: Context): String = context.getString(R.string.onboarding_key_title)
    /**
     * "common.back" is listed apart from the other common keys in the table, but it keeps the
     * common_ prefix.
     */
    fun commonBack(context: Context): String = context.getString(R.string.common_back)
    /**
     * In "composer.holdToTalk", holdToTalk splits into hold_to_talk at each capital.
     */
    fun composerHoldToTalk(context: Context): String = context.getString(R.string.composer_hold_to_talk)
    /**
     * Voice mode and keyboard mode are two separate labels. The caller picks one for the current
     * input mode.
     */
    fun composerVoiceMode(context: Context): String = context.getString(R.string.composer_voice_mode)
    /**
     * The keyboard mode label, from "composer.keyboardMode".
     */
    fun composerKeyboardMode(context: Context): String = context.getString(R.string.composer_keyboard_mode)
    /**
     * "talk.releaseToSend" and "talk.releaseToCancel" are read as two resources, one for each
     * outcome of releasing.
     */
    fun talkReleaseToSend(context: Context): String = context.getString(R.string.talk_release_to_send)
    /**
     * The cancel outcome, talk_release_to_cancel.
     */
    fun talkReleaseToCancel(context: Context): String = context.getString(R.string.talk_release_to_cancel)
    /**
     * The key is "chat.openSidebar". It is a fixed label with no argument.
     */
    fun chatOpenSidebar(context: Context): String = context.getString(R.string.chat_open_sidebar)
    /**
     * The keys_ accessors read keys_ resources, which are separate from the provider_key_ strings
     * used on the provider screens.
     */
    fun keysTitle(context: Context): String = context.getString(R.string.keys_title)
    /**
     * The saved label, from "keys.saved".
     */
    fun keysSaved(context: Context): String = context.getString(R.string.keys_saved)
    /**
     * keys_add is separate from provider_key_add and provider_add.
     */
    fun keysAdd(context: Context): String = context.getString(R.string.keys_add)
    /**
     * The use label, from "keys.use".
     */
    fun keysUse(context: Context): String = context.getString(R.string.keys_use)
    /**
     * keys_delete is separate from common_delete, sidebar_delete and provider_key_delete.
     */
    fun keysDelete(context: Context): String = context.getString(R.string.keys_delete)
    /**
     * It takes no key name, so the confirmation cannot name the key being deleted.
     */
    fun keysDeleteConfirm(context: Context): String = context.getString(R.string.keys_delete_confirm)
    /**
     * The footer text, from "keys.footer". It is fixed, with no count; keysCount formats the
     * number.
     */
    fun keysFooter(context: Context): String = context.getString(R.string.keys_footer)
    /**
     * The key is "talk.tooShort". No recorded duration is formatted into it.
     */
    fun talkTooShort(context: Context): String = context.getString(R.string.talk_too_short)
    /**
     * The plain composer placeholder. composerPlaceholderTemporary and composerPlaceholderTalk
     * read their own resources.
     */
    fun composerPlaceholder(context: Context): String = context.getString(R.string.composer_placeholder)
    /**
     * composer_thinking. The low, high and max variants are read by the composerThinking accessors
     * further down, and there is no off variant.
     */
    fun composerThinking(context: Context): String = context.getString(R.string.composer_thinking)
    /**
     * composer_search is separate from settings_search and sidebar_search.
     */
    fun composerSearch(context: Context): String = context.getString(R.string.composer_search)
    /**
     * composer_camera is a label separate from the camera usage description and the camera
     * whats-new notes.
     */
    fun composerCamera(context: Context): String = context.getString(R.string.composer_camera)
    /**
     * The photos label, from "composer.photos".
     */
    fun composerPhotos(context: Context): String = context.getString(R.string.composer_photos)
    /**
     * composer_files is separate from whats_new_files_title.
     */
    fun composerFiles(context: Context): String = context.getString(R.string.composer_files)
    /**
     * Recording and transcribing are two fixed status labels. Neither carries a duration or a
     * progress value.
     */
    fun composerRecording(context: Context): String = context.getString(R.string.composer_recording)
    /**
     * The transcribing label, composer_transcribing.
     */
    fun composerTranscribing(context: Context): String = context.getString(R.string.composer_transcribing)
    /**
     * Copy and copied are separate resources, one for the action and one for the result.
     */
    fun messageCopy(context: Context): String = context.getString(R.string.message_copy)
    /**
     * The copied confirmation, message_copied.
     */
    fun messageCopied(context: Context): String = context.getString(R.string.message_copied)
    /**
     * Read aloud and stop reading are two labels, and the caller chooses one by playback state.
     */
    fun messageReadAloud(context: Context): String = context.getString(R.string.message_read_aloud)
    /**
     * The stop reading label, message_stop_reading.
     */
    fun messageStopReading(context: Context): String = context.getString(R.string.message_stop_reading)
    /**
     * The regenerate label, from "message.regenerate".
     */
    fun messageRegenerate(context: Context): String = context.getString(R.string.message_regenerate)
    /**
     * message_edit. messageEditTitle and messageModify read other resources.
     */
    fun messageEdit(context: Context): String = context.getString(R.string.message_edit)
    /**
     * message_continue is separate from onboarding_continue and whats_new_continue.
     */
    fun messageContinue(context: Context): String = context.getString(R.string.message_continue)
    /**
     * message_select. The selection title comes from message_select_text_title, through
     * messageSelectTextTitle.
     */
    fun messageSelect(context: Context): String = context.getString(R.string.message_select)
    /**
     * The share label, from "message.share".
     */
    fun messageShare(context: Context): String = context.getString(R.string.message_share)
    /**
     * message_history heads the history group, and the variants below share the message_history_
     * prefix.
     */
    fun messageHistory(context: Context): String = context.getString(R.string.message_history)
    /**
     * Original and original short are two lengths of the same label, each its own resource.
     */
    fun messageHistoryOriginal(context: Context): String = context.getString(R.string.message_history_original)
    /**
     * The key "message.history.originalShort" maps to message_history_original_short.
     */
    fun messageHistoryOriginalShort(context: Context): String = context.getString(R.string.message_history_original_short)
    /**
     * The number is passed as a format argument, so the resource string decides where it appears
     * and how it is formatted. This uses the locale of the given context. If the string has no
     * placeholder, the number is silently dropped.
     */
    fun messageHistoryVersion(context: Context, number: Int): String = context.getString(R.string.message_history_version, number)
    /**
     * Current and current version are separate fixed strings. Neither takes the number that
     * messageHistoryVersion formats.
     */
    fun messageHistoryCurrent(context: Context): String = context.getString(R.string.message_history_current)
    /**
     * The current version label, with no argument.
     */
    fun messageHistoryCurrentVersion(context: Context): String = context.getString(R.string.message_history_current_version)
    /**
     * Use and use version are likewise fixed, with no number argument.
     */
    fun messageHistoryUse(context: Context): String = context.getString(R.string.message_history_use)
    /**
     * The use version label, from "message.history.useVersion".
     */
    fun messageHistoryUseVersion(context: Context): String = context.getString(R.string.message_history_use_version)
    /**
     * The already current label, from "message.history.alreadyCurrent".
     */
    fun messageHistoryAlreadyCurrent(context: Context): String = context.getString(R.string.message_history_already_current)
    /**
     * Pull to use and release to use are two prompts, one for each stage of the gesture. The
     * caller chooses which one to show.
     */
    fun messageHistoryPullToUse(context: Context): String = context.getString(R.string.message_history_pull_to_use)
    /**
     * The release prompt, message_history_release_to_use.
     */
    fun messageHistoryReleaseToUse(context: Context): String = context.getString(R.string.message_history_release_to_use)
    /**
     * The scrubber label, from "message.history.scrubber".
     */
    fun messageHistoryScrubber(context: Context): String = context.getString(R.string.message_history_scrubber)
    /**
     * List view and card view are two labels for two layouts, and the caller shows one.
     */
    fun messageHistoryListView(context: Context): String = context.getString(R.string.message_history_list_view)
    /**
     * The card view label, message_history_card_view.
     */
    fun messageHistoryCardView(context: Context): String = context.getString(R.string.message_history_card_view)
    /**
     * Text for a version with no text, from "message.history.noText".
     */
    fun messageHistoryNoText(context: Context): String = context.getString(R.string.message_history_no_text)
    /**
     * Select all and deselect all are separate resources, so a toggle reads whichever fits its
     * current state.
     */
    fun messageHistorySelectAll(context: Context): String = context.getString(R.string.message_history_select_all)
    /**
     * The deselect all label, message_history_deselect_all.
     */
    fun messageHistoryDeselectAll(context: Context): String = context.getString(R.string.message_history_deselect_all)
    /**
     * The count fills a format placeholder through getString, not getQuantityString. Every count
     * therefore gets the same wording, with no plural category chosen, so 1 and 5 read alike apart
     * from the number.
     */
    fun messageHistoryDeleteSelected(context: Context, count: Int): String = context.getString(R.string.message_history_delete_selected, count)
    /**
     * This is the single-item counterpart of messageHistoryDeleteManyConfirm. It takes no count,
     * so its resource should have no placeholder.
     */
    fun messageHistoryDeleteOneConfirm(context: Context): String = context.getString(R.string.message_history_delete_one_confirm)
    /**
     * This takes the same non-plural format path as the delete-selected label. The single-item
     * case has its own strings, messageHistoryDeleteOneConfirm and messageHistoryDeleteOne, which
     * take no count, so callers choose between the one and many variants themselves.
     */
    fun messageHistoryDeleteManyConfirm(context: Context, count: Int): String = context.getString(R.string.message_history_delete_many_confirm, count)
    /**
     * The single-item delete label. The counted form is messageHistoryDeleteSelected.
     */
    fun messageHistoryDeleteOne(context: Context): String = context.getString(R.string.message_history_delete_one)
    /**
     * Thinking and thought are separate resources for the in-progress and finished states.
     */
    fun messageThinking(context: Context): String = context.getString(R.string.message_thinking)
    /**
     * It takes no duration argument. messageThoughtNoTime is a second, fixed variant.
     */
    fun messageThought(context: Context): String = context.getString(R.string.message_thought)
    /**
     * The variant with no time, from "message.thoughtNoTime".
     */
    fun messageThoughtNoTime(context: Context): String = context.getString(R.string.message_thought_no_time)
    /**
     * Searching and searched mirror thinking and thought, with one label for each state.
     */
    fun messageSearching(context: Context): String = context.getString(R.string.message_searching)
    /**
     * The finished search label, message_searched.
     */
    fun messageSearched(context: Context): String = context.getString(R.string.message_searched)
    /**
     * message_compacting_context is separate from the context length labels that follow.
     */
    fun messageCompactingContext(context: Context): String = context.getString(R.string.message_compacting_context)
    /**
     * The heading for the context length options. Each of the three options below has a Detail
     * string.
     */
    fun contextLengthMenu(context: Context): String = context.getString(R.string.context_length_menu)
    /**
     * The compact, standard and full labels pair with the Detail variants below. Adding a context
     * length option means adding both a label and a detail string, or the menu entry will have no
     * description.
     */
    fun contextLengthCompact(context: Context): String = context.getString(R.string.context_length_compact)
    /**
     * The standard option label, with its detail in contextLengthStandardDetail.
     */
    fun contextLengthStandard(context: Context): String = context.getString(R.string.context_length_standard)
    /**
     * The full option label, the last of the three options.
     */
    fun contextLengthFull(context: Context): String = context.getString(R.string.context_length_full)
    /**
     * The detail for compact. The key "context.length.compact.detail" adds .detail to the option
     * key.
     */
    fun contextLengthCompactDetail(context: Context): String = context.getString(R.string.context_length_compact_detail)
    /**
     * The detail for standard, context_length_standard_detail.
     */
    fun contextLengthStandardDetail(context: Context): String = context.getString(R.string.context_length_standard_detail)
    /**
     * The detail for full, context_length_full_detail.
     */
    fun contextLengthFullDetail(context: Context): String = context.getString(R.string.context_length_full_detail)
    /**
     * A translation missing in the current locale falls back to the default resources. A resource
     * missing entirely fails the build, because R.string ids are generated at compile time.
     */
    fun attachImagesUnsupported(context: Context): String = context.getString(R.string.attach_images_unsupported)
    /**
     * The import archive group, with table key "import.archive.title". It is separate from the
     * single import_archive resource that importArchive reads.
     */
    fun importArchiveTitle(context: Context): String = context.getString(R.string.import_archive_title)
    /**
     * The badge label, from "import.archive.badge".
     */
    fun importArchiveBadge(context: Context): String = context.getString(R.string.import_archive_badge)
    /**
     * The subtitle, from "import.archive.subtitle".
     */
    fun importArchiveSubtitle(context: Context): String = context.getString(R.string.import_archive_subtitle)
    /**
     * The choose action, from "import.archive.choose".
     */
    fun importArchiveChoose(context: Context): String = context.getString(R.string.import_archive_choose)
    /**
     * The link import title. The text for the link field itself comes from
     * import_link_placeholder.
     */
    fun importLinkTitle(context: Context): String = context.getString(R.string.import_link_title)
    /**
     * The link import subtitle, import_link_subtitle.
     */
    fun importLinkSubtitle(context: Context): String = context.getString(R.string.import_link_subtitle)

    // Functions that look up localized UI strings for the import guide, messages,
    // sidebar, projects and common labels.
    /**
     * The class keeps no state, and nothing is cached. Each call looks up the string again in the
     * resources of the context it is given, so that context's configuration decides the language.
     * A locale change shows up on the next call, and any text already on screen stays as it was.
     * Because every key is referenced through a field of R.string, removing a string resource
     * breaks compilation here rather than failing when the app runs.
     */
    fun importGuideTitle(context: Context): String =
        context.getString(R.string.import_guide_title)

    /**
     * The four step strings are separate resources, each fetched on its own. Adding or removing a
     * step means adding or removing both the resource and its method here.
     */
    fun importGuideStep1(context: Context): String =
        context.getString(R.string.import_guide_step1)
    /**
     * Step 2. The step number lives in the name and the resource, not in a format argument.
     */
    fun importGuideStep2(context: Context): String =
        context.getString(R.string.import_guide_step2)
    /**
     * Step 3, import_guide_step3.
     */
    fun importGuideStep3(context: Context): String =
        context.getString(R.string.import_guide_step3)
    /**
     * The last step. There is no step 5 resource or accessor.
     */
    fun importGuideStep4(context: Context): String =
        context.getString(R.string.import_guide_step4)
    /**
     * The mock strings below share the import_guide_mock_ prefix, with one resource per mock
     * label.
     */
    fun importGuideMockSettings(context: Context): String =
        context.getString(R.string.import_guide_mock_settings)
    /**
     * The mock account label, from "import.guide.mock.account".
     */
    fun importGuideMockAccount(context: Context): String =
        context.getString(R.string.import_guide_mock_account)
    /**
     * The mock data label, from "import.guide.mock.data".
     */
    fun importGuideMockData(context: Context): String =
        context.getString(R.string.import_guide_mock_data)
    /**
     * The mock improve label, from "import.guide.mock.improve".
     */
    fun importGuideMockImprove(context: Context): String =
        context.getString(R.string.import_guide_mock_improve)
    /**
     * The mock shared label, from "import.guide.mock.shared".
     */
    fun importGuideMockShared(context: Context): String =
        context.getString(R.string.import_guide_mock_shared)
    /**
     * Export and reexport are separate mock resources.
     */
    fun importGuideMockExport(context: Context): String =
        context.getString(R.string.import_guide_mock_export)
    /**
     * In "import.guide.mock.reexport", reexport stays one word, with no split.
     */
    fun importGuideMockReexport(context: Context): String =
        context.getString(R.string.import_guide_mock_reexport)
    /**
     * In "import.guide.mock.copyLink", copyLink becomes copy_link.
     */
    fun importGuideMockCopyLink(context: Context): String =
        context.getString(R.string.import_guide_mock_copy_link)
    /**
     * The mock file label, the last of the mock strings.
     */
    fun importGuideMockFile(context: Context): String =
        context.getString(R.string.import_guide_mock_file)
    /**
     * These two methods read the settings_follow_author_telegram keys, even though they sit among
     * the import guide lookups. Their names do not match the resource names one to one.
     */
    fun settingsFollowTelegram(context: Context): String =
        context.getString(R.string.settings_follow_author_telegram)

    /**
     * The table key "settings.followAuthor.telegramQR" maps to telegram_qr, with QR lowered as one
     * unit rather than split into q_r.
     */
    fun settingsTelegramQr(context: Context): String =
        context.getString(R.string.settings_follow_author_telegram_qr)
    /**
     * The key "import.archiveHint" maps to import_archive_hint. importHint reads the separate
     * import_hint.
     */
    fun importArchiveHint(context: Context): String =
        context.getString(R.string.import_archive_hint)
    /**
     * The key is "import.archiveImporting". It returns a fixed label with no progress count.
     */
    fun importArchiveImporting(context: Context): String =
        context.getString(R.string.import_archive_importing)

    /**
     * Reading link and read link are the in-progress and finished forms, like searching and
     * searched.
     */
    fun messageReadingLink(context: Context): String =
        context.getString(R.string.message_reading_link)

    /**
     * The finished form, message_read_link.
     */
    fun messageReadLink(context: Context): String =
        context.getString(R.string.message_read_link)

    /**
     * Stopped, failed and refused are three distinct end states, each with its own fixed string.
     */
    fun messageStopped(context: Context): String =
        context.getString(R.string.message_stopped)

    /**
     * message_failed is separate from the error_ messages that describe the cause.
     */
    fun messageFailed(context: Context): String =
        context.getString(R.string.message_failed)
    /**
     * The refused label, message_refused.
     */
    fun messageRefused(context: Context): String =
        context.getString(R.string.message_refused)
    /**
     * The key "message.aiGenerated" maps to message_ai_generated.
     */
    fun messageAiGenerated(context: Context): String =
        context.getString(R.string.message_ai_generated)
    /**
     * Imported, imported banner and imported archive are three separate resources for imported
     * messages.
     */
    fun messageImported(context: Context): String =
        context.getString(R.string.message_imported)
    /**
     * The banner variant, message_imported_banner.
     */
    fun messageImportedBanner(context: Context): String =
        context.getString(R.string.message_imported_banner)
    /**
     * The archive variant, message_imported_archive.
     */
    fun messageImportedArchive(context: Context): String =
        context.getString(R.string.message_imported_archive)
    /**
     * The sources label, with no source count formatted into it.
     */
    fun messageSources(context: Context): String =
        context.getString(R.string.message_sources)
    /**
     * The retry label. It takes no error detail.
     */
    fun messageRetry(context: Context): String =
        context.getString(R.string.message_retry)
    /**
     * The title for message editing. It is separate from the message_edit action label.
     */
    fun messageEditTitle(context: Context): String =
        context.getString(R.string.message_edit_title)
    /**
     * message_save is separate from project_save, provider_key_save and provider_model_save.
     */
    fun messageSave(context: Context): String =
        context.getString(R.string.message_save)
    /**
     * The sidebar search label. It is separate from composer_search and settings_search.
     */
    fun sidebarSearch(context: Context): String =
        context.getString(R.string.sidebar_search)
    /**
     * Today, yesterday, week, month and older are five fixed bucket labels. The date rules that
     * place a chat in a bucket are not here.
     */
    fun sidebarToday(context: Context): String =
        context.getString(R.string.sidebar_today)
    /**
     * The yesterday bucket label.
     */
    fun sidebarYesterday(context: Context): String =
        context.getString(R.string.sidebar_yesterday)
    /**
     * The week bucket label.
     */
    fun sidebarWeek(context: Context): String =
        context.getString(R.string.sidebar_week)
    /**
     * The month bucket label.
     */
    fun sidebarMonth(context: Context): String =
        context.getString(R.string.sidebar_month)
    /**
     * The older bucket label, for anything past the month bucket.
     */
    fun sidebarOlder(context: Context): String =
        context.getString(R.string.sidebar_older)
    /**
     * The pinned section label, separate from the pin and unpin actions.
     */
    fun sidebarPinned(context: Context): String =
        context.getString(R.string.sidebar_pinned)
    /**
     * sidebar_import is distinct from the import_ screen strings.
     */
    fun sidebarImport(context: Context): String =
        context.getString(R.string.sidebar_import)
    /**
     * sidebar_settings is separate from settings_title.
     */
    fun sidebarSettings(context: Context): String =
        context.getString(R.string.sidebar_settings)
    /**
     * The rename action, from "sidebar.rename".
     */
    fun sidebarRename(context: Context): String =
        context.getString(R.string.sidebar_rename)
    /**
     * Pin and unpin are two resources, and the caller picks one by the chat's current state.
     */
    fun sidebarPin(context: Context): String =
        context.getString(R.string.sidebar_pin)
    /**
     * The unpin action, sidebar_unpin.
     */
    fun sidebarUnpin(context: Context): String =
        context.getString(R.string.sidebar_unpin)
    /**
     * sidebar_delete is separate from common_delete.
     */
    fun sidebarDelete(context: Context): String =
        context.getString(R.string.sidebar_delete)
    /**
     * The export action, from "sidebar.export".
     */
    fun sidebarExport(context: Context): String =
        context.getString(R.string.sidebar_export)
    /**
     * It takes no chat title, so the confirmation cannot name the chat. projectDeleteConfirm, by
     * contrast, formats a name.
     */
    fun sidebarDeleteConfirm(context: Context): String =
        context.getString(R.string.sidebar_delete_confirm)
    /**
     * The no results label, from "sidebar.noResults".
     */
    fun sidebarNoResults(context: Context): String =
        context.getString(R.string.sidebar_no_results)
    /**
     * A label for a chat with no title. Substituting it for a blank title is up to the caller.
     */
    fun sidebarUntitled(context: Context): String =
        context.getString(R.string.sidebar_untitled)
    /**
     * This method and sidebarMove read keys from the project_ group, not the sidebar_ group.
     * Renaming or deleting the project_section or project_move resources changes the sidebar text
     * as well as the project screens.
     */
    fun sidebarProjects(context: Context): String =
        context.getString(R.string.project_section)
    /**
     * Reads project_move, mapped from "project.move".
     */
    fun sidebarMove(context: Context): String =
        context.getString(R.string.project_move)
    /**
     * "project.new" and "project.newMenu" are two resources, so the button and the menu wording
     * can differ.
     */
    fun projectNew(context: Context): String =
        context.getString(R.string.project_new)
    /**
     * The new menu label, project_new_menu.
     */
    fun projectNewMenu(context: Context): String =
        context.getString(R.string.project_new_menu)
    /**
     * The edit action, from "project.edit".
     */
    fun projectEdit(context: Context): String =
        context.getString(R.string.project_edit)
    /**
     * project_delete is separate from project_delete_confirm, which takes the name.
     */
    fun projectDelete(context: Context): String =
        context.getString(R.string.project_delete)
    /**
     * The actions label, from "project.actions".
     */
    fun projectActions(context: Context): String =
        context.getString(R.string.project_actions)
    /**
     * The name field label, with its placeholder on the next accessor.
     */
    fun projectName(context: Context): String =
        context.getString(R.string.project_name)
    /**
     * The name placeholder, project_name_placeholder.
     */
    fun projectNamePlaceholder(context: Context): String =
        context.getString(R.string.project_name_placeholder)
    /**
     * The instructions label. The optional, placeholder and hint variants below are separate
     * resources.
     */
    fun projectInstructions(context: Context): String =
        context.getString(R.string.project_instructions)
    /**
     * The optional variant, project_instructions_optional.
     */
    fun projectInstructionsOptional(context: Context): String =
        context.getString(R.string.project_instructions_optional)
    /**
     * The instructions placeholder, project_instructions_placeholder.
     */
    fun projectInstructionsPlaceholder(context: Context): String =
        context.getString(R.string.project_instructions_placeholder)
    /**
     * The instructions hint, project_instructions_hint.
     */
    fun projectInstructionsHint(context: Context): String =
        context.getString(R.string.project_instructions_hint)
    /**
     * A message tied to the name requirement. The check that triggers it is not here.
     */
    fun projectNameRequired(context: Context): String =
        context.getString(R.string.project_name_required)
    /**
     * The save failure text. It takes no error detail.
     */
    fun projectSaveFailed(context: Context): String =
        context.getString(R.string.project_save_failed)
    /**
     * Save and saving are the idle and in-progress labels.
     */
    fun projectSave(context: Context): String =
        context.getString(R.string.project_save)
    /**
     * The in-progress label, project_saving.
     */
    fun projectSaving(context: Context): String =
        context.getString(R.string.project_saving)
    /**
     * project_new_chat is separate from chat_new_chat.
     */
    fun projectNewChat(context: Context): String =
        context.getString(R.string.project_new_chat)
    /**
     * A fixed conversations heading. The counted form is projectConversationCount.
     */
    fun projectConversations(context: Context): String =
        context.getString(R.string.project_conversations)
    /**
     * The count is formatted with the platform's String.format rules, so the resource must hold a
     * placeholder that accepts an Int, such as %d. The same pattern is used for every count: with
     * "%d chats", 1 gives "1 chats" and 3 gives "3 chats", because getString does not pick a
     * plural form.
     */
    fun projectConversationCount(context: Context, count: Int): String =
        context.getString(R.string.project_conversation_count, count)
    /**
     * The empty-state title, paired with the body below.
     */
    fun projectEmptyTitle(context: Context): String =
        context.getString(R.string.project_empty_title)
    /**
     * The empty-state body, project_empty_body.
     */
    fun projectEmptyBody(context: Context): String =
        context.getString(R.string.project_empty_body)
    /**
     * The name is passed as a format argument, not as the format itself, so characters such as %
     * in a project name appear as they are. The resource needs exactly one placeholder for it. For
     * example, "Delete %s?" with the name "Notes" gives "Delete Notes?".
     */
    fun projectDeleteConfirm(context: Context, name: String): String =
        context.getString(R.string.project_delete_confirm, name)
    /**
     * A fixed note with no name argument, separate from projectDeleteConfirm.
     */
    fun projectDeleteKeepsChats(context: Context): String =
        context.getString(R.string.project_delete_keeps_chats)
    /**
     * The move to label, from "project.moveTo".
     */
    fun projectMoveTo(context: Context): String =
        context.getString(R.string.project_move_to)
    /**
     * The choose label, from "project.choose".
     */
    fun projectChoose(context: Context): String =
        context.getString(R.string.project_choose)
    /**
     * The remove action, from "project.removeConversation".
     */
    fun projectRemoveConversation(context: Context): String =
        context.getString(R.string.project_remove_conversation)
    /**
     * The main list label, from "project.mainList".
     */
    fun projectMainList(context: Context): String =
        context.getString(R.string.project_main_list)
    /**
     * common_close is separate from settings_close, which settingsClose reads.
     */
    fun commonClose(context: Context): String =
        context.getString(R.string.common_close)
    /**
     * The cancel label, from "common.cancel".
     */
    fun commonCancel(context: Context): String =
        context.getString(R.string.common_cancel)

    // Getters that look up localized UI text by resource id from a Context, covering common
    // actions, import, settings, chat font, errors, and composer labels.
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
    /**
     * common_error is a generic heading. The specific messages come from the error_ accessors.
     */
    fun commonError(context: Context): String = context.getString(R.string.common_error)

    // ── Import ─────────────────────────────────────────────────────────────────

    fun importTitle(context: Context): String = context.getString(R.string.import_title)
    /**
     * These call getString with no format arguments, so any placeholder in the stored text comes
     * back literally rather than filled in.
     */
    fun importLinkPlaceholder(context: Context): String = context.getString(R.string.import_link_placeholder)
    /**
     * The paste action, from "import.paste".
     */
    fun importPaste(context: Context): String = context.getString(R.string.import_paste)
    /**
     * Fetch is the action, and fetching below is its in-progress label.
     */
    fun importFetch(context: Context): String = context.getString(R.string.import_fetch)
    /**
     * The in-progress label, import_fetching.
     */
    fun importFetching(context: Context): String = context.getString(R.string.import_fetching)
    /**
     * The preview label, from "import.preview".
     */
    fun importPreview(context: Context): String = context.getString(R.string.import_preview)
    /**
     * The confirm action, from "import.confirm".
     */
    fun importConfirm(context: Context): String = context.getString(R.string.import_confirm)
    /**
     * import_archive is the single label, not the import_archive_title group that
     * importArchiveTitle reads.
     */
    fun importArchive(context: Context): String = context.getString(R.string.import_archive)
    /**
     * The done label, import_archive_done. It carries no imported count.
     */
    fun importArchiveDone(context: Context): String = context.getString(R.string.import_archive_done)
    /**
     * There are three import errors: invalid link, not found and generic. None of them takes the
     * link as an argument.
     */
    fun importErrorInvalidLink(context: Context): String = context.getString(R.string.import_error_invalid_link)
    /**
     * When the active locale has no translation for an id, Android falls back to the default
     * values resources. If the id is missing there as well, getString throws
     * Resources.NotFoundException.
     */
    fun importErrorNotFound(context: Context): String = context.getString(R.string.import_error_not_found)
    /**
     * The generic import error, import_error_generic.
     */
    fun importErrorGeneric(context: Context): String = context.getString(R.string.import_error_generic)
    /**
     * The try web label, from "import.tryWeb".
     */
    fun importTryWeb(context: Context): String = context.getString(R.string.import_try_web)
    /**
     * The web loading label, import_web_loading.
     */
    fun importWebLoading(context: Context): String = context.getString(R.string.import_web_loading)
    /**
     * import_hint is separate from import_archive_hint.
     */
    fun importHint(context: Context): String = context.getString(R.string.import_hint)

    // ── Settings ───────────────────────────────────────────────────────────────

    fun settingsTitle(context: Context): String = context.getString(R.string.settings_title)
    /**
     * The account section label, from "settings.account".
     */
    fun settingsAccount(context: Context): String = context.getString(R.string.settings_account)
    /**
     * settings_api_key is separate from custom_api_key, which customApiKey reads.
     */
    fun settingsApiKey(context: Context): String = context.getString(R.string.settings_api_key)
    /**
     * The change key action, settings_change_key.
     */
    fun settingsChangeKey(context: Context): String = context.getString(R.string.settings_change_key)
    /**
     * The remove key action, paired with the confirmation below.
     */
    fun settingsRemoveKey(context: Context): String = context.getString(R.string.settings_remove_key)
    /**
     * A fixed confirmation, with no key name formatted into it.
     */
    fun settingsRemoveKeyConfirm(context: Context): String = context.getString(R.string.settings_remove_key_confirm)
    /**
     * Only the label is returned. No balance amount is formatted into it.
     */
    fun settingsBalance(context: Context): String = context.getString(R.string.settings_balance)
    /**
     * The model label, separate from model_menu_title.
     */
    fun settingsModel(context: Context): String = context.getString(R.string.settings_model)
    /**
     * settings_thinking is separate from composer_thinking and the thinking_level_ strings.
     */
    fun settingsThinking(context: Context): String = context.getString(R.string.settings_thinking)
    /**
     * settings_search is separate from composer_search.
     */
    fun settingsSearch(context: Context): String = context.getString(R.string.settings_search)
    /**
     * settings_independent_send_button has no table entry, so no iOS key resolves to it through
     * androidName.
     */
    fun settingsIndependentSendButton(context: Context): String = context.getString(R.string.settings_independent_send_button)
    /**
     * The chat section label, from "settings.chat".
     */
    fun settingsChat(context: Context): String = context.getString(R.string.settings_chat)
    /**
     * The chat font getters sit among the settings entries but use their own chat_font_ resource
     * prefix, so a rename has to change both the getter and that key.
     */
    fun chatFontTitle(context: Context): String = context.getString(R.string.chat_font_title)
    /**
     * The follow system option, chat_font_follow_system.
     */
    fun chatFontFollowSystem(context: Context): String = context.getString(R.string.chat_font_follow_system)
    /**
     * The standard option, chat_font_standard.
     */
    fun chatFontStandard(context: Context): String = context.getString(R.string.chat_font_standard)
    /**
     * Preview text for the user side, chat_font_preview_user.
     */
    fun chatFontPreviewUser(context: Context): String = context.getString(R.string.chat_font_preview_user)
    /**
     * The first preview line, chat_font_preview_first.
     */
    fun chatFontPreviewFirst(context: Context): String = context.getString(R.string.chat_font_preview_first)
    /**
     * The second preview line, chat_font_preview_second.
     */
    fun chatFontPreviewSecond(context: Context): String = context.getString(R.string.chat_font_preview_second)
    /**
     * The sample letter, chat_font_sample_letter. The table also lists chat_font_step, which has
     * no accessor here.
     */
    fun chatFontSampleLetter(context: Context): String = context.getString(R.string.chat_font_sample_letter)
    /**
     * The voice section label, from "settings.voice".
     */
    fun settingsVoice(context: Context): String = context.getString(R.string.settings_voice)
    /**
     * The appearance label. Its three options follow: system, light and dark.
     */
    fun settingsAppearance(context: Context): String = context.getString(R.string.settings_appearance)
    /**
     * The system option, settings_appearance_system.
     */
    fun settingsAppearanceSystem(context: Context): String = context.getString(R.string.settings_appearance_system)
    /**
     * The light option, settings_appearance_light.
     */
    fun settingsAppearanceLight(context: Context): String = context.getString(R.string.settings_appearance_light)
    /**
     * The dark option, settings_appearance_dark.
     */
    fun settingsAppearanceDark(context: Context): String = context.getString(R.string.settings_appearance_dark)
    /**
     * settings_language, with a separate hint resource below.
     */
    fun settingsLanguage(context: Context): String = context.getString(R.string.settings_language)
    /**
     * The language hint, settings_language_hint.
     */
    fun settingsLanguageHint(context: Context): String = context.getString(R.string.settings_language_hint)
    /**
     * The haptics label, from "settings.haptics".
     */
    fun settingsHaptics(context: Context): String = context.getString(R.string.settings_haptics)
    /**
     * The data section label, from "settings.data".
     */
    fun settingsData(context: Context): String = context.getString(R.string.settings_data)
    /**
     * settings_import_archive is separate from import_archive and import_archive_title.
     */
    fun settingsImportArchive(context: Context): String = context.getString(R.string.settings_import_archive)
    /**
     * The export all action, settings_export_all.
     */
    fun settingsExportAll(context: Context): String = context.getString(R.string.settings_export_all)
    /**
     * The delete all action, paired with the confirmation below.
     */
    fun settingsDeleteAll(context: Context): String = context.getString(R.string.settings_delete_all)
    /**
     * A fixed confirmation, with no count of what is deleted.
     */
    fun settingsDeleteAllConfirm(context: Context): String = context.getString(R.string.settings_delete_all_confirm)
    /**
     * The about section label, from "settings.about".
     */
    fun settingsAbout(context: Context): String = context.getString(R.string.settings_about)
    /**
     * settings_whats_new is the entry label, separate from the whats_new_ note strings.
     */
    fun settingsWhatsNew(context: Context): String = context.getString(R.string.settings_whats_new)
    /**
     * Only the version label is returned. No version number is formatted in here.
     */
    fun settingsVersion(context: Context): String = context.getString(R.string.settings_version)
    /**
     * The licenses label, from "settings.licenses".
     */
    fun settingsLicenses(context: Context): String = context.getString(R.string.settings_licenses)
    /**
     * The not affiliated text, from "settings.notAffiliated".
     */
    fun settingsNotAffiliated(context: Context): String = context.getString(R.string.settings_not_affiliated)

    // ── Error messages ─────────────────────────────────────────────────────────

    fun errorUnauthorized(context: Context): String = context.getString(R.string.error_unauthorized)
    /**
     * Error getters return fixed text only; the conditions that select one are not encoded here.
     */
    fun errorBadRequest(context: Context): String = context.getString(R.string.error_bad_request)
    /**
     * error_file_unavailable is separate from error_file_unsupported, read by
     * errorFileUnsupported.
     */
    fun errorFileUnavailable(context: Context): String = context.getString(R.string.error_file_unavailable)
    /**
     * The missing attachment text, from "error.attachmentMissing".
     */
    fun errorAttachmentMissing(context: Context): String = context.getString(R.string.error_attachment_missing)
    /**
     * The input too long text. It does not format the length or the limit.
     */
    fun errorInputTooLong(context: Context): String = context.getString(R.string.error_input_too_long)
    /**
     * The upload timeout text, from "error.uploadTimeout".
     */
    fun errorUploadTimeout(context: Context): String = context.getString(R.string.error_upload_timeout)
    /**
     * The too large text. No size is formatted into it.
     */
    fun errorTooLarge(context: Context): String = context.getString(R.string.error_too_large)
    /**
     * The invalid params text, from "error.invalidParams".
     */
    fun errorInvalidParams(context: Context): String = context.getString(R.string.error_invalid_params)
    /**
     * The server error text, from "error.server".
     */
    fun errorServer(context: Context): String = context.getString(R.string.error_server)
    /**
     * The overloaded text, from "error.overloaded".
     */
    fun errorOverloaded(context: Context): String = context.getString(R.string.error_overloaded)
    /**
     * The gateway timeout text, error_gateway_timeout.
     */
    fun errorGatewayTimeout(context: Context): String = context.getString(R.string.error_gateway_timeout)
    /**
     * error_balance is separate from settings_balance.
     */
    fun errorBalance(context: Context): String = context.getString(R.string.error_balance)
    /**
     * The rate limited text. No retry delay is formatted into it.
     */
    fun errorRateLimited(context: Context): String = context.getString(R.string.error_rate_limited)
    /**
     * error_network is separate from onboarding_error_network and provider_key_test_network.
     */
    fun errorNetwork(context: Context): String = context.getString(R.string.error_network)
    /**
     * The interrupted text, from "error.interrupted".
     */
    fun errorInterrupted(context: Context): String = context.getString(R.string.error_interrupted)
    /**
     * error_mic_denied is separate from microphone_usage_description.
     */
    fun errorMicDenied(context: Context): String = context.getString(R.string.error_mic_denied)

    // ── Scrolling ──────────────────────────────────────────────────────────────

    fun scrollToBottom(context: Context): String = context.getString(R.string.scroll_to_bottom)

    // ── Model picker ───────────────────────────────────────────────────────────

    fun modelMenuTitle(context: Context): String = context.getString(R.string.model_menu_title)

    // ── Message interactions ───────────────────────────────────────────────────

    fun messageModify(context: Context): String = context.getString(R.string.message_modify)
    /**
     * The select text title, from "message.selectTextTitle".
     */
    fun messageSelectTextTitle(context: Context): String = context.getString(R.string.message_select_text_title)

    // ── Composer ───────────────────────────────────────────────────────────────

    fun composerPlaceholderTalk(context: Context): String = context.getString(R.string.composer_placeholder_talk)
    /**
     * composer_disclaimer is separate from settings_disclaimer.
     */
    fun composerDisclaimer(context: Context): String = context.getString(R.string.composer_disclaimer)

    // Localized string lookups. Each function resolves one string resource against the given
    // context, and some take a number to format into the string.
    /**
     * Each call resolves the string afresh from the passed context's resources, and nothing is
     * cached. The text therefore follows that context's configuration, and a later locale change
     * shows up on the next call. A context with its own locale override gives different text for
     * the same call. An id with no matching resource throws Resources.NotFoundException instead of
     * returning a fallback.
     */
    fun composerAttach(context: Context): String = context.getString(R.string.composer_attach)
    /**
     * Attach close is the second of two attach labels, one to open and one to close.
     */
    fun composerAttachClose(context: Context): String = context.getString(R.string.composer_attach_close)
    /**
     * Send and stop are separate labels, and the caller chooses between them.
     */
    fun composerSend(context: Context): String = context.getString(R.string.composer_send)
    /**
     * The stop label, from "composer.stop".
     */
    fun composerStop(context: Context): String = context.getString(R.string.composer_stop)
    /**
     * The recent photo label, from "composer.recentPhoto".
     */
    fun composerRecentPhoto(context: Context): String = context.getString(R.string.composer_recent_photo)
    /**
     * The talk hint, from "talk.hint".
     */
    fun talkHint(context: Context): String = context.getString(R.string.talk_hint)
    /**
     * Select and exit selection are the two sidebar selection labels. The counted form is
     * sidebarSelectedCount.
     */
    fun sidebarSelect(context: Context): String = context.getString(R.string.sidebar_select)
    /**
     * The exit selection label, from "sidebar.exitSelection".
     */
    fun sidebarExitSelection(context: Context): String = context.getString(R.string.sidebar_exit_selection)
    /**
     * settings_close is separate from common_close.
     */
    fun settingsClose(context: Context): String = context.getString(R.string.settings_close)
    /**
     * thinking_level_ has four entries, off, low, high and max, while the composer variants below
     * have no off.
     */
    fun thinkingLevelMenu(context: Context): String = context.getString(R.string.thinking_level_menu)
    /**
     * The off level, thinking_level_off.
     */
    fun thinkingLevelOff(context: Context): String = context.getString(R.string.thinking_level_off)
    /**
     * The low level, thinking_level_low.
     */
    fun thinkingLevelLow(context: Context): String = context.getString(R.string.thinking_level_low)
    /**
     * The high level, thinking_level_high.
     */
    fun thinkingLevelHigh(context: Context): String = context.getString(R.string.thinking_level_high)
    /**
     * The max level, thinking_level_max.
     */
    fun thinkingLevelMax(context: Context): String = context.getString(R.string.thinking_level_max)
    /**
     * The composer low variant, separate from thinking_level_low.
     */
    fun composerThinkingLow(context: Context): String = context.getString(R.string.composer_thinking_low)
    /**
     * The composer high variant, composer_thinking_high.
     */
    fun composerThinkingHigh(context: Context): String = context.getString(R.string.composer_thinking_high)
    /**
     * The composer max variant, composer_thinking_max.
     */
    fun composerThinkingMax(context: Context): String = context.getString(R.string.composer_thinking_max)
    /**
     * The key "warning.v4NonThinkingSearch" maps to warning_v4_non_thinking_search. The conditions
     * for showing it are not encoded here.
     */
    fun warningV4NonThinkingSearch(context: Context): String = context.getString(R.string.warning_v4_non_thinking_search)
    /**
     * The safety check label, with low, high and footer variants. There is no medium resource.
     */
    fun settingsSafetyCheck(context: Context): String = context.getString(R.string.settings_safety_check)
    /**
     * The low option, settings_safety_check_low.
     */
    fun settingsSafetyCheckLow(context: Context): String = context.getString(R.string.settings_safety_check_low)
    /**
     * The high option, settings_safety_check_high.
     */
    fun settingsSafetyCheckHigh(context: Context): String = context.getString(R.string.settings_safety_check_high)
    /**
     * The footer, settings_safety_check_footer.
     */
    fun settingsSafetyCheckFooter(context: Context): String = context.getString(R.string.settings_safety_check_footer)
    /**
     * The follow accessors below drop author from their names, but they all read
     * settings_follow_author_ resources.
     */
    fun settingsFollowAuthor(context: Context): String = context.getString(R.string.settings_follow_author)
    /**
     * Reads settings_follow_author_douyin.
     */
    fun settingsFollowDouyin(context: Context): String = context.getString(R.string.settings_follow_author_douyin)
    /**
     * Reads settings_follow_author_xiaohongshu.
     */
    fun settingsFollowXiaohongshu(context: Context): String = context.getString(R.string.settings_follow_author_xiaohongshu)
    /**
     * Reads settings_follow_author_name. It is fixed text, not a value passed in.
     */
    fun settingsAuthorName(context: Context): String = context.getString(R.string.settings_follow_author_name)
    /**
     * Reads settings_follow_author_role.
     */
    fun settingsAuthorRole(context: Context): String = context.getString(R.string.settings_follow_author_role)
    /**
     * Reads settings_follow_author_x, from "settings.followAuthor.x".
     */
    fun settingsFollowX(context: Context): String = context.getString(R.string.settings_follow_author_x)
    /**
     * Reads settings_follow_author_wechat.
     */
    fun settingsFollowWechat(context: Context): String = context.getString(R.string.settings_follow_author_wechat)
    /**
     * Reads settings_follow_author_wechat_copied, from "settings.followAuthor.wechatCopied".
     */
    fun settingsWechatCopied(context: Context): String = context.getString(R.string.settings_follow_author_wechat_copied)
    /**
     * Reads settings_follow_author_wechat_qr. Like telegramQR, the key's QR becomes qr without a
     * split.
     */
    fun settingsWechatQr(context: Context): String = context.getString(R.string.settings_follow_author_wechat_qr)
    /**
     * settings_disclaimer is separate from composer_disclaimer.
     */
    fun settingsDisclaimer(context: Context): String = context.getString(R.string.settings_disclaimer)
    /**
     * The key "error.emptyResponse" is listed near the end of the table rather than with the other
     * error keys.
     */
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
    /**
     * The table key "NSCameraUsageDescription" maps to camera_usage_description, dropping the NS
     * part.
     */
    fun cameraUsageDescription(context: Context): String = context.getString(R.string.camera_usage_description)
    /**
     * The table key "NSPhotoLibraryUsageDescription" maps to photo_library_usage_description.
     */
    fun photoLibraryUsageDescription(context: Context): String = context.getString(R.string.photo_library_usage_description)
    /**
     * The table key "CFBundleDisplayName" maps to display_name, dropping the CFBundle part of the
     * key.
     */
    fun displayName(context: Context): String = context.getString(R.string.display_name)
    /**
     * settings_providers is separate from the whats-new providers note.
     */
    fun settingsProviders(context: Context): String = context.getString(R.string.settings_providers)
    /**
     * The key "provider.deepseekOfficial" maps to provider_deepseek_official, keeping deepseek as
     * one word.
     */
    fun providerDeepseekOfficial(context: Context): String = context.getString(R.string.provider_deepseek_official)
    /**
     * The connection label, from "provider.connection".
     */
    fun providerConnection(context: Context): String = context.getString(R.string.provider_connection)
    /**
     * "custom.baseUrl" becomes custom_base_url. The placeholder text comes from
     * provider_base_url_placeholder instead.
     */
    fun customBaseUrl(context: Context): String = context.getString(R.string.custom_base_url)
    /**
     * custom_api_key is separate from settings_api_key.
     */
    fun customApiKey(context: Context): String = context.getString(R.string.custom_api_key)
    /**
     * custom_protocol. The protocol names, such as provider_protocol_openai_chat, are in the table
     * but have no accessors here.
     */
    fun customProtocol(context: Context): String = context.getString(R.string.custom_protocol)
    /**
     * custom_title, from "custom.title".
     */
    fun customTitle(context: Context): String = context.getString(R.string.custom_title)
    /**
     * Reads provider_custom_link, a provider_ resource, though it sits among the custom_
     * accessors.
     */
    fun providerCustomLink(context: Context): String = context.getString(R.string.provider_custom_link)
    /**
     * "custom.modelOptional" maps to custom_model_optional.
     */
    fun customModelOptional(context: Context): String = context.getString(R.string.custom_model_optional)
    /**
     * The connect action, from "custom.connect".
     */
    fun customConnect(context: Context): String = context.getString(R.string.custom_connect)
    /**
     * The accessor spells DeepSeek with a capital S, but the resource is deepseek_key_required,
     * from the key "deepseek.keyRequired".
     */
    fun deepSeekKeyRequired(context: Context): String = context.getString(R.string.deepseek_key_required)
    /**
     * The choose model label, from "provider.chooseModel".
     */
    fun providerChooseModel(context: Context): String = context.getString(R.string.provider_choose_model)
    /**
     * provider_unavailable and provider_model_unavailable are separate resources, one for the
     * provider and one for a model.
     */
    fun providerUnavailable(context: Context): String = context.getString(R.string.provider_unavailable)
    /**
     * The model unavailable text, with no model name formatted into it.
     */
    fun providerModelUnavailable(context: Context): String = context.getString(R.string.provider_model_unavailable)
    /**
     * provider_keys heads the key list. The per-key strings use the provider_key_ prefix.
     */
    fun providerKeys(context: Context): String = context.getString(R.string.provider_keys)
    /**
     * The key name label, from "provider.key.name".
     */
    fun providerKeyName(context: Context): String = context.getString(R.string.provider_key_name)
    /**
     * provider_key_add is the action label. providerKeyAddTitle reads the separate
     * provider_key_add_title.
     */
    fun providerKeyAdd(context: Context): String = context.getString(R.string.provider_key_add)
    /**
     * provider_models is in the table, but the provider_models_ variants below are not.
     */
    fun providerModels(context: Context): String = context.getString(R.string.provider_models)
    /**
     * provider_fetch_models is the only provider_fetch_ resource with a table entry.
     */
    fun providerFetchModels(context: Context): String = context.getString(R.string.provider_fetch_models)
    /**
     * The add model action, from "provider.addModel".
     */
    fun providerAddModel(context: Context): String = context.getString(R.string.provider_add_model)
    /**
     * provider_remove. Its confirmation is provider_remove_confirm, which has no table entry.
     */
    fun providerRemove(context: Context): String = context.getString(R.string.provider_remove)
    /**
     * provider_add is separate from keys_add and provider_key_add.
     */
    fun providerAdd(context: Context): String = context.getString(R.string.provider_add)
    /**
     * The add footer, from "provider.addFooter".
     */
    fun providerAddFooter(context: Context): String = context.getString(R.string.provider_add_footer)
    /**
     * The presets label, from "provider.presets".
     */
    fun providerPresets(context: Context): String = context.getString(R.string.provider_presets)
    /**
     * The detail title, from "provider.detailTitle". No provider name is formatted into it.
     */
    fun providerDetailTitle(context: Context): String = context.getString(R.string.provider_detail_title)
    /**
     * From here to the end of the file, the accessors read resources that the table does not list,
     * apart from providerCustomSubtitle.
     */
    fun providerName(context: Context): String = context.getString(R.string.provider_name)
    /**
     * The name placeholder, provider_name_placeholder.
     */
    fun providerNamePlaceholder(context: Context): String = context.getString(R.string.provider_name_placeholder)
    /**
     * The enabled label, provider_enabled.
     */
    fun providerEnabled(context: Context): String = context.getString(R.string.provider_enabled)
    /**
     * The unset label, provider_unset.
     */
    fun providerUnset(context: Context): String = context.getString(R.string.provider_unset)
    /**
     * The parameter is named count here rather than n, but the formatting is the same. Only its
     * position in the argument list matters to the resource.
     */
    fun providerModelCount(context: Context, count: Int): String = context.getString(R.string.provider_model_count, count)
    /**
     * provider_custom_name is separate from custom_title.
     */
    fun providerCustomName(context: Context): String = context.getString(R.string.provider_custom_name)
    /**
     * The only table-listed resource in this provider run, from "provider.customSubtitle".
     */
    fun providerCustomSubtitle(context: Context): String = context.getString(R.string.provider_custom_subtitle)
    /**
     * The base URL placeholder, paired with the custom_base_url label.
     */
    fun providerBaseUrlPlaceholder(context: Context): String = context.getString(R.string.provider_base_url_placeholder)
    /**
     * The preset locked text, provider_preset_locked.
     */
    fun providerPresetLocked(context: Context): String = context.getString(R.string.provider_preset_locked)
    /**
     * The advanced section label, provider_advanced.
     */
    fun providerAdvanced(context: Context): String = context.getString(R.string.provider_advanced)
    /**
     * provider_auth heads the auth section. The mode names provider_auth_auto, _bearer, _x_api_key
     * and _api_key are in the table without accessors here.
     */
    fun providerAuth(context: Context): String = context.getString(R.string.provider_auth)

    /**
     * Each call resolves the string against the given context's current configuration, so the text
     * follows that context's locale. Nothing is cached here, so a locale change takes effect on the
     * next call. A missing resource id makes getString throw Resources.NotFoundException.
     */
    fun providerAuthFooter(context: Context): String = context.getString(R.string.provider_auth_footer)
    /**
     * The invalid base URL text. It does not format the URL that failed.
     */
    fun providerBaseUrlInvalid(context: Context): String = context.getString(R.string.provider_base_url_invalid)
    /**
     * A label for a key with no name. Applying it is up to the caller.
     */
    fun providerKeyUnnamed(context: Context): String = context.getString(R.string.provider_key_unnamed)
    /**
     * The single key label, provider_key_single.
     */
    fun providerKeySingle(context: Context): String = context.getString(R.string.provider_key_single)
    /**
     * A fixed confirmation, with no key name formatted into it.
     */
    fun providerKeyDeleteConfirm(context: Context): String = context.getString(R.string.provider_key_delete_confirm)
    /**
     * The key field placeholder, provider_key_placeholder.
     */
    fun providerKeyPlaceholder(context: Context): String = context.getString(R.string.provider_key_placeholder)
    /**
     * The add and edit titles for the key form are separate resources.
     */
    fun providerKeyAddTitle(context: Context): String = context.getString(R.string.provider_key_add_title)
    /**
     * provider_key_save is separate from message_save and provider_model_save.
     */
    fun providerKeySave(context: Context): String = context.getString(R.string.provider_key_save)
    /**
     * The edit title, provider_key_edit_title.
     */
    fun providerKeyEditTitle(context: Context): String = context.getString(R.string.provider_key_edit_title)
    /**
     * The status code is passed as a format argument. The resource must declare a matching integer
     * placeholder, or formatting throws at runtime, since missing arguments raise a
     * MissingFormatArgumentException.
     */
    fun providerKeyTestOk(context: Context, statusCode: Int): String = context.getString(R.string.provider_key_test_ok, statusCode)
    /**
     * The header name is inserted verbatim through a string placeholder, with no escaping or
     * trimming here.
     */
    fun providerKeyTestAuthSwitched(context: Context, header: String): String = context.getString(R.string.provider_key_test_auth_switched, header)
    /**
     * Fixed outcome strings. Unlike providerKeyTestOk and providerKeyTestHttp, they take no status
     * code.
     */
    fun providerKeyTestAuthFailed(context: Context): String = context.getString(R.string.provider_key_test_auth_failed)
    /**
     * The not found outcome, provider_key_test_not_found.
     */
    fun providerKeyTestNotFound(context: Context): String = context.getString(R.string.provider_key_test_not_found)
    /**
     * The server error outcome, provider_key_test_server_error.
     */
    fun providerKeyTestServerError(context: Context): String = context.getString(R.string.provider_key_test_server_error)
    /**
     * The network outcome, separate from error_network.
     */
    fun providerKeyTestNetwork(context: Context): String = context.getString(R.string.provider_key_test_network)
    /**
     * The arguments are passed in the order code, then text. Translations that reorder them need
     * positional placeholders such as %1$d and %2$s, or the values swap or fail to format.
     */
    fun providerKeyTestHttp(context: Context, statusCode: Int, statusText: String): String = context.getString(R.string.provider_key_test_http, statusCode, statusText)
    /**
     * The empty-state text for the model list.
     */
    fun providerModelsEmpty(context: Context): String = context.getString(R.string.provider_models_empty)
    /**
     * Edit and manage are separate labels.
     */
    fun providerModelsEdit(context: Context): String = context.getString(R.string.provider_models_edit)
    /**
     * The manage label, provider_models_manage.
     */
    fun providerModelsManage(context: Context): String = context.getString(R.string.provider_models_manage)
    /**
     * The instructions text, provider_models_instructions.
     */
    fun providerModelsInstructions(context: Context): String = context.getString(R.string.provider_models_instructions)
    /**
     * Select all and clear selection are separate labels, like the fetch list's select all and
     * clear.
     */
    fun providerModelsSelectAll(context: Context): String = context.getString(R.string.provider_models_select_all)
    /**
     * The clear selection label, provider_models_clear_selection.
     */
    fun providerModelsClearSelection(context: Context): String = context.getString(R.string.provider_models_clear_selection)
    /**
     * The count goes through getString, not getQuantityString, so one wording serves every count.
     * For example, 1 and 5 share the same form, and plural grammar is not applied.
     */
    fun providerModelsSelectedCount(context: Context, count: Int): String = context.getString(R.string.provider_models_selected_count, count)
    /**
     * provider_models_selected is a fixed label. The counted form is providerModelsSelectedCount.
     */
    fun providerModelsSelected(context: Context): String = context.getString(R.string.provider_models_selected)
    /**
     * This takes the same single-form count as the selected count above. Zero is formatted like
     * any other number.
     */
    fun providerModelsDeleteSelected(context: Context, count: Int): String = context.getString(R.string.provider_models_delete_selected, count)
    /**
     * A plain undo label. providerModelsUndoCount adds the count.
     */
    fun providerModelsUndo(context: Context): String = context.getString(R.string.provider_models_undo)
    /**
     * The count is formatted without plural rules, so the undo label for 1 and for 3 uses
     * identical surrounding text.
     */
    fun providerModelsUndoCount(context: Context, count: Int): String = context.getString(R.string.provider_models_undo_count, count)
    /**
     * The model name is substituted as given. An empty name still formats, leaving the placeholder
     * position blank.
     */
    fun providerModelsDeleteOne(context: Context, name: String): String = context.getString(R.string.provider_models_delete_one, name)
    /**
     * The saving label, provider_models_saving.
     */
    fun providerModelsSaving(context: Context): String = context.getString(R.string.provider_models_saving)
    /**
     * Fixed text for when fetching is disabled. The condition is decided elsewhere.
     */
    fun providerFetchDisabled(context: Context): String = context.getString(R.string.provider_fetch_disabled)
    /**
     * The fetch sheet title, provider_fetch_title.
     */
    fun providerFetchTitle(context: Context): String = context.getString(R.string.provider_fetch_title)
    /**
     * The in-progress label, provider_fetching.
     */
    fun providerFetching(context: Context): String = context.getString(R.string.provider_fetching)
    /**
     * The search field label for fetched models, provider_fetch_search.
     */
    fun providerFetchSearch(context: Context): String = context.getString(R.string.provider_fetch_search)
    /**
     * The added label, provider_fetch_added.
     */
    fun providerFetchAdded(context: Context): String = context.getString(R.string.provider_fetch_added)
    /**
     * The select all label, separate from provider_models_select_all.
     */
    fun providerFetchSelectAll(context: Context): String = context.getString(R.string.provider_fetch_select_all)
    /**
     * The clear label, separate from provider_models_clear_selection.
     */
    fun providerFetchClear(context: Context): String = context.getString(R.string.provider_fetch_clear)
    /**
     * The add label uses one form for all counts, so a count of 0 still produces the add text with
     * "0" in it.
     */
    fun providerFetchAddCount(context: Context, count: Int): String = context.getString(R.string.provider_fetch_add_count, count)
    /**
     * The empty fetch result text, provider_fetch_empty.
     */
    fun providerFetchEmpty(context: Context): String = context.getString(R.string.provider_fetch_empty)
    /**
     * The add and edit titles for the model form are separate resources.
     */
    fun providerModelAddTitle(context: Context): String = context.getString(R.string.provider_model_add_title)
    /**
     * The edit title, provider_model_edit_title.
     */
    fun providerModelEditTitle(context: Context): String = context.getString(R.string.provider_model_edit_title)
    /**
     * The display name label, with its own placeholder string below.
     */
    fun providerModelDisplayName(context: Context): String = context.getString(R.string.provider_model_display_name)
    /**
     * The display name placeholder, provider_model_display_placeholder.
     */
    fun providerModelDisplayPlaceholder(context: Context): String = context.getString(R.string.provider_model_display_placeholder)
    /**
     * The model id label, with its placeholder below. The id itself is not formatted in.
     */
    fun providerModelId(context: Context): String = context.getString(R.string.provider_model_id)
    /**
     * The model id placeholder, provider_model_id_placeholder.
     */
    fun providerModelIdPlaceholder(context: Context): String = context.getString(R.string.provider_model_id_placeholder)
    /**
     * The capabilities heading, provider_model_capabilities.
     */
    fun providerModelCapabilities(context: Context): String = context.getString(R.string.provider_model_capabilities)
    /**
     * The reasoning label, provider_model_reasoning.
     */
    fun providerModelReasoning(context: Context): String = context.getString(R.string.provider_model_reasoning)
    /**
     * Default effort and allowed efforts are two labels. Their error text is
     * providerModelErrorEfforts.
     */
    fun providerModelDefaultEffort(context: Context): String = context.getString(R.string.provider_model_default_effort)
    /**
     * The allowed efforts label, provider_model_allowed_efforts.
     */
    fun providerModelAllowedEfforts(context: Context): String = context.getString(R.string.provider_model_allowed_efforts)
    /**
     * The image capability label, provider_model_image.
     */
    fun providerModelImage(context: Context): String = context.getString(R.string.provider_model_image)
    /**
     * The limits heading, provider_model_limits.
     */
    fun providerModelLimits(context: Context): String = context.getString(R.string.provider_model_limits)
    /**
     * The context length label for a model, separate from the context_length_ menu strings.
     */
    fun providerModelContextLength(context: Context): String = context.getString(R.string.provider_model_context_length)
    /**
     * The context placeholder, provider_model_context_placeholder.
     */
    fun providerModelContextPlaceholder(context: Context): String = context.getString(R.string.provider_model_context_placeholder)
    /**
     * The max output tokens label, with its placeholder below.
     */
    fun providerModelMaxOutputTokens(context: Context): String = context.getString(R.string.provider_model_max_output_tokens)
    /**
     * The max output placeholder, provider_model_max_output_placeholder.
     */
    fun providerModelMaxOutputPlaceholder(context: Context): String = context.getString(R.string.provider_model_max_output_placeholder)
    /**
     * The extra body label, placeholder, footer and invalid message are four separate resources.
     * The validation that chooses the invalid message is not here.
     */
    fun providerModelExtraBody(context: Context): String = context.getString(R.string.provider_model_extra_body)
    /**
     * The extra body placeholder, provider_model_extra_body_placeholder.
     */
    fun providerModelExtraBodyPlaceholder(context: Context): String = context.getString(R.string.provider_model_extra_body_placeholder)
    /**
     * The extra body footer, provider_model_extra_body_footer.
     */
    fun providerModelExtraBodyFooter(context: Context): String = context.getString(R.string.provider_model_extra_body_footer)
    /**
     * The invalid extra body text. It does not format the parse error.
     */
    fun providerModelExtraBodyInvalid(context: Context): String = context.getString(R.string.provider_model_extra_body_invalid)
    /**
     * The availability test label, provider_model_test_availability.
     */
    fun providerModelTestAvailability(context: Context): String = context.getString(R.string.provider_model_test_availability)
    /**
     * provider_model_save is separate from provider_key_save.
     */
    fun providerModelSave(context: Context): String = context.getString(R.string.provider_model_save)
    /**
     * provider_model_remove is separate from provider_remove and provider_models_delete_one.
     */
    fun providerModelRemove(context: Context): String = context.getString(R.string.provider_model_remove)
    /**
     * A fixed confirmation, with no model name formatted into it.
     */
    fun providerModelRemoveConfirm(context: Context): String = context.getString(R.string.provider_model_remove_confirm)
    /**
     * There are four validation messages: required, efforts, context and max output. Each is fixed
     * text, with no field value formatted in.
     */
    fun providerModelErrorRequired(context: Context): String = context.getString(R.string.provider_model_error_required)
    /**
     * The efforts validation message, provider_model_error_efforts.
     */
    fun providerModelErrorEfforts(context: Context): String = context.getString(R.string.provider_model_error_efforts)
    /**
     * The context validation message, provider_model_error_context.
     */
    fun providerModelErrorContext(context: Context): String = context.getString(R.string.provider_model_error_context)
    /**
     * The max output validation message, provider_model_error_max_output.
     */
    fun providerModelErrorMaxOutput(context: Context): String = context.getString(R.string.provider_model_error_max_output)
    /**
     * There are four status labels: untested, verified, failed and testing. The status that
     * selects one is held by the caller.
     */
    fun providerStatusUntested(context: Context): String = context.getString(R.string.provider_status_untested)
    /**
     * The verified status, provider_status_verified.
     */
    fun providerStatusVerified(context: Context): String = context.getString(R.string.provider_status_verified)
    /**
     * The failed status, provider_status_failed.
     */
    fun providerStatusFailed(context: Context): String = context.getString(R.string.provider_status_failed)
    /**
     * The testing status, provider_status_testing.
     */
    fun providerStatusTesting(context: Context): String = context.getString(R.string.provider_status_testing)
    /**
     * A fixed confirmation, with no provider name formatted into it.
     */
    fun providerRemoveConfirm(context: Context): String = context.getString(R.string.provider_remove_confirm)
    /**
     * The storage error message is embedded unchanged into the user-facing text. Whatever the
     * caller passes appears as-is.
     */
    fun providerStorageFailed(context: Context, message: String): String = context.getString(R.string.provider_storage_failed, message)

    /**
     * This exposes iosKeyToAndroidName through the read-only Map type, so callers cannot add or
     * remove entries through this reference.
     */
    fun getIosKeyToAndroidName(): Map<String, String> = iosKeyToAndroidName
}
