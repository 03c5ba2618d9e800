package app.harp.designsystem

import android.content.Context

/**
 * Every accessor reads from the Context passed in on each call and holds no state of its own. A
 * result therefore reflects the locale and configuration of that Context. A string kept past a
 * configuration change keeps the old language, so look it up again instead of storing it.
 */
object L10n {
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

    fun onboardingSubtitle(context: Context): String = context.getString(R.string.onboarding_subtitle)

    fun onboardingKeyPlaceholder(context: Context): String = context.getString(R.string.onboarding_key_placeholder)

    fun onboardingGetKey(context: Context): String = context.getString(R.string.onboarding_get_key)

    fun onboardingContinue(context: Context): String = context.getString(R.string.onboarding_continue)

    fun onboardingValidating(context: Context): String = context.getString(R.string.onboarding_validating)

    fun onboardingErrorRejected(context: Context): String = context.getString(R.string.onboarding_error_rejected)

    fun onboardingErrorNetwork(context: Context): String = context.getString(R.string.onboarding_error_network)

    fun onboardingErrorEmpty(context: Context): String = context.getString(R.string.onboarding_error_empty)

    fun onboardingFootnote(context: Context): String = context.getString(R.string.onboarding_footnote)

    fun chatNewChat(context: Context): String = context.getString(R.string.chat_new_chat)

    fun chatLoading(context: Context): String = context.getString(R.string.chat_loading)

    fun chatLoadFailed(context: Context): String = context.getString(R.string.chat_load_failed)

    fun sidebarLoadFailed(context: Context): String = context.getString(R.string.sidebar_load_failed)

    /**
     * The whats-new accessors mostly come in Title and Body pairs that share a stem. When adding
     * an entry, add both halves so the two strings stay matched. The exceptions stand alone:
     * Eyebrow, Headline, Lead, More and ArtworkDisclosure.
     */
    fun whatsNewEyebrow(context: Context): String = context.getString(R.string.whats_new_eyebrow)

    fun whatsNewHeadline(context: Context): String = context.getString(R.string.whats_new_headline)

    fun whatsNewLead(context: Context): String = context.getString(R.string.whats_new_lead)

    fun whatsNewHeroTitle(context: Context): String = context.getString(R.string.whats_new_hero_title)

    fun whatsNewHeroBody(context: Context): String = context.getString(R.string.whats_new_hero_body)

    fun whatsNewAccountUpgradeTitle(context: Context): String = context.getString(R.string.whats_new_account_upgrade_title)

    fun whatsNewAccountUpgradeBody(context: Context): String = context.getString(R.string.whats_new_account_upgrade_body)

    fun whatsNewGreetingsTitle(context: Context): String = context.getString(R.string.whats_new_greetings_title)

    fun whatsNewGreetingsBody(context: Context): String = context.getString(R.string.whats_new_greetings_body)

    fun whatsNewAccountPolishTitle(context: Context): String = context.getString(R.string.whats_new_account_polish_title)

    fun whatsNewAccountPolishBody(context: Context): String = context.getString(R.string.whats_new_account_polish_body)

    fun whatsNewHistoryListTitle(context: Context): String = context.getString(R.string.whats_new_history_list_title)

    fun whatsNewHistoryListBody(context: Context): String = context.getString(R.string.whats_new_history_list_body)

    fun whatsNewHistoryManageTitle(context: Context): String = context.getString(R.string.whats_new_history_manage_title)

    fun whatsNewHistoryManageBody(context: Context): String = context.getString(R.string.whats_new_history_manage_body)

    fun whatsNewAccountSyncTitle(context: Context): String = context.getString(R.string.whats_new_account_sync_title)

    fun whatsNewAccountSyncBody(context: Context): String = context.getString(R.string.whats_new_account_sync_body)

    fun whatsNewBudgetWeightTitle(context: Context): String = context.getString(R.string.whats_new_budget_weight_title)

    fun whatsNewBudgetWeightBody(context: Context): String = context.getString(R.string.whats_new_budget_weight_body)

    fun whatsNewBatchCompactionTitle(context: Context): String = context.getString(R.string.whats_new_batch_compaction_title)

    fun whatsNewBatchCompactionBody(context: Context): String = context.getString(R.string.whats_new_batch_compaction_body)

    fun whatsNewLimitErrorTitle(context: Context): String = context.getString(R.string.whats_new_limit_error_title)

    fun whatsNewLimitErrorBody(context: Context): String = context.getString(R.string.whats_new_limit_error_body)

    fun whatsNewMathTitle(context: Context): String = context.getString(R.string.whats_new_math_title)

    fun whatsNewMathBody(context: Context): String = context.getString(R.string.whats_new_math_body)

    fun whatsNewAttachmentPreviewTitle(context: Context): String = context.getString(R.string.whats_new_attachment_preview_title)

    fun whatsNewAttachmentPreviewBody(context: Context): String = context.getString(R.string.whats_new_attachment_preview_body)

    fun whatsNewCameraTitle(context: Context): String = context.getString(R.string.whats_new_camera_title)

    fun whatsNewCameraBody(context: Context): String = context.getString(R.string.whats_new_camera_body)

    fun whatsNewCameraPermissionTitle(context: Context): String = context.getString(R.string.whats_new_camera_permission_title)

    fun whatsNewCameraPermissionBody(context: Context): String = context.getString(R.string.whats_new_camera_permission_body)

    fun whatsNewCameraCancelTitle(context: Context): String = context.getString(R.string.whats_new_camera_cancel_title)

    fun whatsNewCameraCancelBody(context: Context): String = context.getString(R.string.whats_new_camera_cancel_body)

    fun whatsNewLongHistoryTitle(context: Context): String = context.getString(R.string.whats_new_long_history_title)

    fun whatsNewLongHistoryBody(context: Context): String = context.getString(R.string.whats_new_long_history_body)

    fun whatsNewContextTitle(context: Context): String = context.getString(R.string.whats_new_context_title)

    fun whatsNewContextBody(context: Context): String = context.getString(R.string.whats_new_context_body)

    fun whatsNewWaitingDraftTitle(context: Context): String = context.getString(R.string.whats_new_waiting_draft_title)

    fun whatsNewWaitingDraftBody(context: Context): String = context.getString(R.string.whats_new_waiting_draft_body)

    fun whatsNewArtworkDisclosure(context: Context): String = context.getString(R.string.whats_new_artwork_disclosure)

    fun whatsNewHistoryTitle(context: Context): String = context.getString(R.string.whats_new_history_title)

    fun whatsNewHistoryBody(context: Context): String = context.getString(R.string.whats_new_history_body)

    fun whatsNewPositionTitle(context: Context): String = context.getString(R.string.whats_new_position_title)

    fun whatsNewPositionBody(context: Context): String = context.getString(R.string.whats_new_position_body)

    fun whatsNewAttachmentsTitle(context: Context): String = context.getString(R.string.whats_new_attachments_title)

    fun whatsNewAttachmentsBody(context: Context): String = context.getString(R.string.whats_new_attachments_body)

    fun whatsNewAttachmentsNamingTitle(context: Context): String = context.getString(R.string.whats_new_attachments_naming_title)

    fun whatsNewAttachmentsNamingBody(context: Context): String = context.getString(R.string.whats_new_attachments_naming_body)

    fun whatsNewReliabilityTitle(context: Context): String = context.getString(R.string.whats_new_reliability_title)

    fun whatsNewReliabilityBody(context: Context): String = context.getString(R.string.whats_new_reliability_body)

    fun whatsNewProvidersTitle(context: Context): String = context.getString(R.string.whats_new_providers_title)

    fun whatsNewProvidersBody(context: Context): String = context.getString(R.string.whats_new_providers_body)

    fun whatsNewMore(context: Context): String = context.getString(R.string.whats_new_more)

    fun whatsNewFilesTitle(context: Context): String = context.getString(R.string.whats_new_files_title)

    fun whatsNewFilesBody(context: Context): String = context.getString(R.string.whats_new_files_body)

}
