package app.harp.designsystem

import android.content.Context

// Functions that look up localized UI strings for the import guide, messages,
// sidebar, projects and common labels.
class L10n {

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
    fun importGuideStep2(context: Context): String =
        context.getString(R.string.import_guide_step2)
    fun importGuideStep3(context: Context): String =
        context.getString(R.string.import_guide_step3)
    fun importGuideStep4(context: Context): String =
        context.getString(R.string.import_guide_step4)
    fun importGuideMockSettings(context: Context): String =
        context.getString(R.string.import_guide_mock_settings)
    fun importGuideMockAccount(context: Context): String =
        context.getString(R.string.import_guide_mock_account)
    fun importGuideMockData(context: Context): String =
        context.getString(R.string.import_guide_mock_data)
    fun importGuideMockImprove(context: Context): String =
        context.getString(R.string.import_guide_mock_improve)
    fun importGuideMockShared(context: Context): String =
        context.getString(R.string.import_guide_mock_shared)
    fun importGuideMockExport(context: Context): String =
        context.getString(R.string.import_guide_mock_export)
    fun importGuideMockReexport(context: Context): String =
        context.getString(R.string.import_guide_mock_reexport)
    fun importGuideMockCopyLink(context: Context): String =
        context.getString(R.string.import_guide_mock_copy_link)
    fun importGuideMockFile(context: Context): String =
        context.getString(R.string.import_guide_mock_file)
    /**
     * These two methods read the settings_follow_author_telegram keys, even though they sit among
     * the import guide lookups. Their names do not match the resource names one to one.
     */
    fun settingsFollowTelegram(context: Context): String =
        context.getString(R.string.settings_follow_author_telegram)

    fun settingsTelegramQr(context: Context): String =
        context.getString(R.string.settings_follow_author_telegram_qr)
    fun importArchiveHint(context: Context): String =
        context.getString(R.string.import_archive_hint)
    fun importArchiveImporting(context: Context): String =
        context.getString(R.string.import_archive_importing)

    fun messageReadingLink(context: Context): String =
        context.getString(R.string.message_reading_link)

    fun messageReadLink(context: Context): String =
        context.getString(R.string.message_read_link)

    fun messageStopped(context: Context): String =
        context.getString(R.string.message_stopped)

    fun messageFailed(context: Context): String =
        context.getString(R.string.message_failed)
    fun messageRefused(context: Context): String =
        context.getString(R.string.message_refused)
    fun messageAiGenerated(context: Context): String =
        context.getString(R.string.message_ai_generated)
    fun messageImported(context: Context): String =
        context.getString(R.string.message_imported)
    fun messageImportedBanner(context: Context): String =
        context.getString(R.string.message_imported_banner)
    fun messageImportedArchive(context: Context): String =
        context.getString(R.string.message_imported_archive)
    fun messageSources(context: Context): String =
        context.getString(R.string.message_sources)
    fun messageRetry(context: Context): String =
        context.getString(R.string.message_retry)
    fun messageEditTitle(context: Context): String =
        context.getString(R.string.message_edit_title)
    fun messageSave(context: Context): String =
        context.getString(R.string.message_save)
    fun sidebarSearch(context: Context): String =
        context.getString(R.string.sidebar_search)
    fun sidebarToday(context: Context): String =
        context.getString(R.string.sidebar_today)
    fun sidebarYesterday(context: Context): String =
        context.getString(R.string.sidebar_yesterday)
    fun sidebarWeek(context: Context): String =
        context.getString(R.string.sidebar_week)
    fun sidebarMonth(context: Context): String =
        context.getString(R.string.sidebar_month)
    fun sidebarOlder(context: Context): String =
        context.getString(R.string.sidebar_older)
    fun sidebarPinned(context: Context): String =
        context.getString(R.string.sidebar_pinned)
    fun sidebarImport(context: Context): String =
        context.getString(R.string.sidebar_import)
    fun sidebarSettings(context: Context): String =
        context.getString(R.string.sidebar_settings)
    fun sidebarRename(context: Context): String =
        context.getString(R.string.sidebar_rename)
    fun sidebarPin(context: Context): String =
        context.getString(R.string.sidebar_pin)
    fun sidebarUnpin(context: Context): String =
        context.getString(R.string.sidebar_unpin)
    fun sidebarDelete(context: Context): String =
        context.getString(R.string.sidebar_delete)
    fun sidebarExport(context: Context): String =
        context.getString(R.string.sidebar_export)
    fun sidebarDeleteConfirm(context: Context): String =
        context.getString(R.string.sidebar_delete_confirm)
    fun sidebarNoResults(context: Context): String =
        context.getString(R.string.sidebar_no_results)
    fun sidebarUntitled(context: Context): String =
        context.getString(R.string.sidebar_untitled)
    /**
     * This method and sidebarMove read keys from the project_ group, not the sidebar_ group.
     * Renaming or deleting the project_section or project_move resources changes the sidebar text
     * as well as the project screens.
     */
    fun sidebarProjects(context: Context): String =
        context.getString(R.string.project_section)
    fun sidebarMove(context: Context): String =
        context.getString(R.string.project_move)
    fun projectNew(context: Context): String =
        context.getString(R.string.project_new)
    fun projectNewMenu(context: Context): String =
        context.getString(R.string.project_new_menu)
    fun projectEdit(context: Context): String =
        context.getString(R.string.project_edit)
    fun projectDelete(context: Context): String =
        context.getString(R.string.project_delete)
    fun projectActions(context: Context): String =
        context.getString(R.string.project_actions)
    fun projectName(context: Context): String =
        context.getString(R.string.project_name)
    fun projectNamePlaceholder(context: Context): String =
        context.getString(R.string.project_name_placeholder)
    fun projectInstructions(context: Context): String =
        context.getString(R.string.project_instructions)
    fun projectInstructionsOptional(context: Context): String =
        context.getString(R.string.project_instructions_optional)
    fun projectInstructionsPlaceholder(context: Context): String =
        context.getString(R.string.project_instructions_placeholder)
    fun projectInstructionsHint(context: Context): String =
        context.getString(R.string.project_instructions_hint)
    fun projectNameRequired(context: Context): String =
        context.getString(R.string.project_name_required)
    fun projectSaveFailed(context: Context): String =
        context.getString(R.string.project_save_failed)
    fun projectSave(context: Context): String =
        context.getString(R.string.project_save)
    fun projectSaving(context: Context): String =
        context.getString(R.string.project_saving)
    fun projectNewChat(context: Context): String =
        context.getString(R.string.project_new_chat)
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
    fun projectEmptyTitle(context: Context): String =
        context.getString(R.string.project_empty_title)
    fun projectEmptyBody(context: Context): String =
        context.getString(R.string.project_empty_body)
    /**
     * The name is passed as a format argument, not as the format itself, so characters such as %
     * in a project name appear as they are. The resource needs exactly one placeholder for it. For
     * example, "Delete %s?" with the name "Notes" gives "Delete Notes?".
     */
    fun projectDeleteConfirm(context: Context, name: String): String =
        context.getString(R.string.project_delete_confirm, name)
    fun projectDeleteKeepsChats(context: Context): String =
        context.getString(R.string.project_delete_keeps_chats)
    fun projectMoveTo(context: Context): String =
        context.getString(R.string.project_move_to)
    fun projectChoose(context: Context): String =
        context.getString(R.string.project_choose)
    fun projectRemoveConversation(context: Context): String =
        context.getString(R.string.project_remove_conversation)
    fun projectMainList(context: Context): String =
        context.getString(R.string.project_main_list)
    fun commonClose(context: Context): String =
        context.getString(R.string.common_close)
    fun commonCancel(context: Context): String =
        context.getString(R.string.common_cancel)
}
