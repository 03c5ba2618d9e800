package app.harp.designsystem

import android.content.Context

// Methods that each look up a localized string resource for chat, composer,
// message, context length and import screens.
class L10n {
    /**
     * Every method resolves its string on each call against the passed context and keeps nothing.
     * The language therefore follows that context's current configuration. Callers that hold on to
     * a returned string keep the old language after a locale change, until they call again.
     */
    fun chatSuggestion4Detail(context: Context): String = context.getString(R.string.chat_suggestion_4_detail)
    fun onboardingTagline(context: Context): String = context.getString(R.string.onboarding_tagline)
    fun onboardingGetStarted(context: Context): String = context.getString(R.string.onboarding_get_started)
    fun onboardingKeyTitle(context: Context): String = context.getString(R.string.onboarding_key_title)
    fun commonBack(context: Context): String = context.getString(R.string.common_back)
    fun composerHoldToTalk(context: Context): String = context.getString(R.string.composer_hold_to_talk)
    fun composerVoiceMode(context: Context): String = context.getString(R.string.composer_voice_mode)
    fun composerKeyboardMode(context: Context): String = context.getString(R.string.composer_keyboard_mode)
    fun talkReleaseToSend(context: Context): String = context.getString(R.string.talk_release_to_send)
    fun talkReleaseToCancel(context: Context): String = context.getString(R.string.talk_release_to_cancel)
    fun chatOpenSidebar(context: Context): String = context.getString(R.string.chat_open_sidebar)
    fun keysTitle(context: Context): String = context.getString(R.string.keys_title)
    fun keysSaved(context: Context): String = context.getString(R.string.keys_saved)
    fun keysAdd(context: Context): String = context.getString(R.string.keys_add)
    fun keysUse(context: Context): String = context.getString(R.string.keys_use)
    fun keysDelete(context: Context): String = context.getString(R.string.keys_delete)
    fun keysDeleteConfirm(context: Context): String = context.getString(R.string.keys_delete_confirm)
    fun keysFooter(context: Context): String = context.getString(R.string.keys_footer)
    fun talkTooShort(context: Context): String = context.getString(R.string.talk_too_short)
    fun composerPlaceholder(context: Context): String = context.getString(R.string.composer_placeholder)
    fun composerThinking(context: Context): String = context.getString(R.string.composer_thinking)
    fun composerSearch(context: Context): String = context.getString(R.string.composer_search)
    fun composerCamera(context: Context): String = context.getString(R.string.composer_camera)
    fun composerPhotos(context: Context): String = context.getString(R.string.composer_photos)
    fun composerFiles(context: Context): String = context.getString(R.string.composer_files)
    fun composerRecording(context: Context): String = context.getString(R.string.composer_recording)
    fun composerTranscribing(context: Context): String = context.getString(R.string.composer_transcribing)
    fun messageCopy(context: Context): String = context.getString(R.string.message_copy)
    fun messageCopied(context: Context): String = context.getString(R.string.message_copied)
    fun messageReadAloud(context: Context): String = context.getString(R.string.message_read_aloud)
    fun messageStopReading(context: Context): String = context.getString(R.string.message_stop_reading)
    fun messageRegenerate(context: Context): String = context.getString(R.string.message_regenerate)
    fun messageEdit(context: Context): String = context.getString(R.string.message_edit)
    fun messageContinue(context: Context): String = context.getString(R.string.message_continue)
    fun messageSelect(context: Context): String = context.getString(R.string.message_select)
    fun messageShare(context: Context): String = context.getString(R.string.message_share)
    fun messageHistory(context: Context): String = context.getString(R.string.message_history)
    fun messageHistoryOriginal(context: Context): String = context.getString(R.string.message_history_original)
    fun messageHistoryOriginalShort(context: Context): String = context.getString(R.string.message_history_original_short)
    /**
     * The number is passed as a format argument, so the resource string decides where it appears
     * and how it is formatted. This uses the locale of the given context. If the string has no
     * placeholder, the number is silently dropped.
     */
    fun messageHistoryVersion(context: Context, number: Int): String = context.getString(R.string.message_history_version, number)
    fun messageHistoryCurrent(context: Context): String = context.getString(R.string.message_history_current)
    fun messageHistoryCurrentVersion(context: Context): String = context.getString(R.string.message_history_current_version)
    fun messageHistoryUse(context: Context): String = context.getString(R.string.message_history_use)
    fun messageHistoryUseVersion(context: Context): String = context.getString(R.string.message_history_use_version)
    fun messageHistoryAlreadyCurrent(context: Context): String = context.getString(R.string.message_history_already_current)
    fun messageHistoryPullToUse(context: Context): String = context.getString(R.string.message_history_pull_to_use)
    fun messageHistoryReleaseToUse(context: Context): String = context.getString(R.string.message_history_release_to_use)
    fun messageHistoryScrubber(context: Context): String = context.getString(R.string.message_history_scrubber)
    fun messageHistoryListView(context: Context): String = context.getString(R.string.message_history_list_view)
    fun messageHistoryCardView(context: Context): String = context.getString(R.string.message_history_card_view)
    fun messageHistoryNoText(context: Context): String = context.getString(R.string.message_history_no_text)
    fun messageHistorySelectAll(context: Context): String = context.getString(R.string.message_history_select_all)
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
    fun messageHistoryDeleteOne(context: Context): String = context.getString(R.string.message_history_delete_one)
    fun messageThinking(context: Context): String = context.getString(R.string.message_thinking)
    fun messageThought(context: Context): String = context.getString(R.string.message_thought)
    fun messageThoughtNoTime(context: Context): String = context.getString(R.string.message_thought_no_time)
    fun messageSearching(context: Context): String = context.getString(R.string.message_searching)
    fun messageSearched(context: Context): String = context.getString(R.string.message_searched)
    fun messageCompactingContext(context: Context): String = context.getString(R.string.message_compacting_context)
    fun contextLengthMenu(context: Context): String = context.getString(R.string.context_length_menu)
    /**
     * The compact, standard and full labels pair with the Detail variants below. Adding a context
     * length option means adding both a label and a detail string, or the menu entry will have no
     * description.
     */
    fun contextLengthCompact(context: Context): String = context.getString(R.string.context_length_compact)
    fun contextLengthStandard(context: Context): String = context.getString(R.string.context_length_standard)
    fun contextLengthFull(context: Context): String = context.getString(R.string.context_length_full)
    fun contextLengthCompactDetail(context: Context): String = context.getString(R.string.context_length_compact_detail)
    fun contextLengthStandardDetail(context: Context): String = context.getString(R.string.context_length_standard_detail)
    fun contextLengthFullDetail(context: Context): String = context.getString(R.string.context_length_full_detail)
    /**
     * A translation missing in the current locale falls back to the default resources. A resource
     * missing entirely fails the build, because R.string ids are generated at compile time.
     */
    fun attachImagesUnsupported(context: Context): String = context.getString(R.string.attach_images_unsupported)
    fun importArchiveTitle(context: Context): String = context.getString(R.string.import_archive_title)
    fun importArchiveBadge(context: Context): String = context.getString(R.string.import_archive_badge)
    fun importArchiveSubtitle(context: Context): String = context.getString(R.string.import_archive_subtitle)
    fun importArchiveChoose(context: Context): String = context.getString(R.string.import_archive_choose)
    fun importLinkTitle(context: Context): String = context.getString(R.string.import_link_title)
    fun importLinkSubtitle(context: Context): String = context.getString(R.string.import_link_subtitle)
}
