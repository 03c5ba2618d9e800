package app.harp.designsystem

import android.content.Context

// Functions that look up localized strings for the "what's new" notes, chat, provider models,
// onboarding and suggestions.
object L10n {
    /**
     * Each lookup reads the resources of the Context passed in, so the language follows that
     * Context's configuration at call time. Nothing is cached, so calling again after a locale
     * change returns the new text. Each note has a matching title and body function.
     */
    fun whatsNewIWorkTitle(context: Context): String = context.getString(R.string.whats_new_iwork_title)
    fun whatsNewIWorkBody(context: Context): String = context.getString(R.string.whats_new_iwork_body)
    fun whatsNewModelsTitle(context: Context): String = context.getString(R.string.whats_new_models_title)
    fun whatsNewModelsBody(context: Context): String = context.getString(R.string.whats_new_models_body)
    fun whatsNewEnterTitle(context: Context): String = context.getString(R.string.whats_new_enter_title)
    fun whatsNewEnterBody(context: Context): String = context.getString(R.string.whats_new_enter_body)
    fun whatsNewFontSizeTitle(context: Context): String = context.getString(R.string.whats_new_font_size_title)
    fun whatsNewFontSizeBody(context: Context): String = context.getString(R.string.whats_new_font_size_body)
    fun whatsNewAutoReadTitle(context: Context): String = context.getString(R.string.whats_new_auto_read_title)
    fun whatsNewAutoReadBody(context: Context): String = context.getString(R.string.whats_new_auto_read_body)
    fun whatsNewPolishTitle(context: Context): String = context.getString(R.string.whats_new_polish_title)
    fun whatsNewPolishBody(context: Context): String = context.getString(R.string.whats_new_polish_body)
    fun whatsNewModelBarTitle(context: Context): String = context.getString(R.string.whats_new_model_bar_title)
    fun whatsNewModelBarBody(context: Context): String = context.getString(R.string.whats_new_model_bar_body)
    fun whatsNewFetchKeysTitle(context: Context): String = context.getString(R.string.whats_new_fetch_keys_title)
    fun whatsNewFetchKeysBody(context: Context): String = context.getString(R.string.whats_new_fetch_keys_body)
    fun whatsNewProjectsTitle(context: Context): String = context.getString(R.string.whats_new_projects_title)
    fun whatsNewProjectsBody(context: Context): String = context.getString(R.string.whats_new_projects_body)
    fun whatsNewKeepAliveTitle(context: Context): String = context.getString(R.string.whats_new_keep_alive_title)
    fun whatsNewKeepAliveBody(context: Context): String = context.getString(R.string.whats_new_keep_alive_body)
    fun whatsNewV4ProTitle(context: Context): String = context.getString(R.string.whats_new_v4_pro_title)
    fun whatsNewV4ProBody(context: Context): String = context.getString(R.string.whats_new_v4_pro_body)
    fun whatsNewBatchMoveTitle(context: Context): String = context.getString(R.string.whats_new_batch_move_title)
    fun whatsNewBatchMoveBody(context: Context): String = context.getString(R.string.whats_new_batch_move_body)

    /**
     * The auto read aloud label, its on and off states, and the two toggle actions are separate
     * strings, so each can be translated on its own.
     */
    fun chatAutoReadAloud(context: Context): String = context.getString(R.string.chat_auto_read_aloud)
    fun chatAutoReadAloudOn(context: Context): String = context.getString(R.string.chat_auto_read_aloud_on)
    fun chatAutoReadAloudOff(context: Context): String = context.getString(R.string.chat_auto_read_aloud_off)
    fun chatAutoReadAloudTurnOn(context: Context): String = context.getString(R.string.chat_auto_read_aloud_turn_on)
    fun chatAutoReadAloudTurnOff(context: Context): String = context.getString(R.string.chat_auto_read_aloud_turn_off)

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

    fun errorFileUnsupported(context: Context): String = context.getString(R.string.error_file_unsupported)

    fun whatsNewThanks(context: Context): String = context.getString(R.string.whats_new_thanks)
    fun whatsNewContinue(context: Context): String = context.getString(R.string.whats_new_continue)
    fun modelSubtitleFlash(context: Context): String = context.getString(R.string.model_subtitle_flash)
    fun modelSubtitleV4Pro(context: Context): String = context.getString(R.string.model_subtitle_v4_pro)

    fun chatTemporaryTitle(context: Context): String = context.getString(R.string.chat_temporary_title)
    fun chatTemporarySubtitle(context: Context): String = context.getString(R.string.chat_temporary_subtitle)
    fun chatTemporaryTurnOn(context: Context): String = context.getString(R.string.chat_temporary_turn_on)
    fun chatTemporaryTurnOff(context: Context): String = context.getString(R.string.chat_temporary_turn_off)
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
    fun chatSuggestion1(context: Context): String = context.getString(R.string.chat_suggestion_1)
    fun chatSuggestion2(context: Context): String = context.getString(R.string.chat_suggestion_2)
    fun chatSuggestion3(context: Context): String = context.getString(R.string.chat_suggestion_3)
    fun chatSuggestion4(context: Context): String = context.getString(R.string.chat_suggestion_4)

    fun onboardingFeatureThinkingTitle(context: Context): String = context.getString(R.string.onboarding_feature_thinking_title)
    fun onboardingFeatureThinkingDetail(context: Context): String = context.getString(R.string.onboarding_feature_thinking_detail)
    fun onboardingFeatureSearchTitle(context: Context): String = context.getString(R.string.onboarding_feature_search_title)
    fun onboardingFeatureSearchDetail(context: Context): String = context.getString(R.string.onboarding_feature_search_detail)
    fun onboardingFeatureImportTitle(context: Context): String = context.getString(R.string.onboarding_feature_import_title)
    fun onboardingFeatureImportDetail(context: Context): String = context.getString(R.string.onboarding_feature_import_detail)
    fun chatSuggestion1Detail(context: Context): String = context.getString(R.string.chat_suggestion_1_detail)
    fun chatSuggestion2Detail(context: Context): String = context.getString(R.string.chat_suggestion_2_detail)
    fun chatSuggestion3Detail(context: Context): String = context.getString(R.string.chat_suggestion_3_detail)

}
