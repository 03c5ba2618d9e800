package app.harp.designsystem

import android.content.Context

/**
 * Each call resolves the string against the given context's current configuration, so the text
 * follows that context's locale. Nothing is cached here, so a locale change takes effect on the
 * next call. A missing resource id makes getString throw Resources.NotFoundException.
 */
object L10n {
    fun providerAuthFooter(context: Context): String = context.getString(R.string.provider_auth_footer)
    fun providerBaseUrlInvalid(context: Context): String = context.getString(R.string.provider_base_url_invalid)
    fun providerKeyUnnamed(context: Context): String = context.getString(R.string.provider_key_unnamed)
    fun providerKeySingle(context: Context): String = context.getString(R.string.provider_key_single)
    fun providerKeyDeleteConfirm(context: Context): String = context.getString(R.string.provider_key_delete_confirm)
    fun providerKeyPlaceholder(context: Context): String = context.getString(R.string.provider_key_placeholder)
    fun providerKeyAddTitle(context: Context): String = context.getString(R.string.provider_key_add_title)
    fun providerKeySave(context: Context): String = context.getString(R.string.provider_key_save)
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
    fun providerKeyTestAuthFailed(context: Context): String = context.getString(R.string.provider_key_test_auth_failed)
    fun providerKeyTestNotFound(context: Context): String = context.getString(R.string.provider_key_test_not_found)
    fun providerKeyTestServerError(context: Context): String = context.getString(R.string.provider_key_test_server_error)
    fun providerKeyTestNetwork(context: Context): String = context.getString(R.string.provider_key_test_network)
    /**
     * The arguments are passed in the order code, then text. Translations that reorder them need
     * positional placeholders such as %1$d and %2$s, or the values swap or fail to format.
     */
    fun providerKeyTestHttp(context: Context, statusCode: Int, statusText: String): String = context.getString(R.string.provider_key_test_http, statusCode, statusText)
    fun providerModelsEmpty(context: Context): String = context.getString(R.string.provider_models_empty)
    fun providerModelsEdit(context: Context): String = context.getString(R.string.provider_models_edit)
    fun providerModelsManage(context: Context): String = context.getString(R.string.provider_models_manage)
    fun providerModelsInstructions(context: Context): String = context.getString(R.string.provider_models_instructions)
    fun providerModelsSelectAll(context: Context): String = context.getString(R.string.provider_models_select_all)
    fun providerModelsClearSelection(context: Context): String = context.getString(R.string.provider_models_clear_selection)
    /**
     * The count goes through getString, not getQuantityString, so one wording serves every count.
     * For example, 1 and 5 share the same form, and plural grammar is not applied.
     */
    fun providerModelsSelectedCount(context: Context, count: Int): String = context.getString(R.string.provider_models_selected_count, count)
    fun providerModelsSelected(context: Context): String = context.getString(R.string.provider_models_selected)
    /**
     * This takes the same single-form count as the selected count above. Zero is formatted like
     * any other number.
     */
    fun providerModelsDeleteSelected(context: Context, count: Int): String = context.getString(R.string.provider_models_delete_selected, count)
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
    fun providerModelsSaving(context: Context): String = context.getString(R.string.provider_models_saving)
    fun providerFetchDisabled(context: Context): String = context.getString(R.string.provider_fetch_disabled)
    fun providerFetchTitle(context: Context): String = context.getString(R.string.provider_fetch_title)
    fun providerFetching(context: Context): String = context.getString(R.string.provider_fetching)
    fun providerFetchSearch(context: Context): String = context.getString(R.string.provider_fetch_search)
    fun providerFetchAdded(context: Context): String = context.getString(R.string.provider_fetch_added)
    fun providerFetchSelectAll(context: Context): String = context.getString(R.string.provider_fetch_select_all)
    fun providerFetchClear(context: Context): String = context.getString(R.string.provider_fetch_clear)
    /**
     * The add label uses one form for all counts, so a count of 0 still produces the add text with
     * "0" in it.
     */
    fun providerFetchAddCount(context: Context, count: Int): String = context.getString(R.string.provider_fetch_add_count, count)
    fun providerFetchEmpty(context: Context): String = context.getString(R.string.provider_fetch_empty)
    fun providerModelAddTitle(context: Context): String = context.getString(R.string.provider_model_add_title)
    fun providerModelEditTitle(context: Context): String = context.getString(R.string.provider_model_edit_title)
    fun providerModelDisplayName(context: Context): String = context.getString(R.string.provider_model_display_name)
    fun providerModelDisplayPlaceholder(context: Context): String = context.getString(R.string.provider_model_display_placeholder)
    fun providerModelId(context: Context): String = context.getString(R.string.provider_model_id)
    fun providerModelIdPlaceholder(context: Context): String = context.getString(R.string.provider_model_id_placeholder)
    fun providerModelCapabilities(context: Context): String = context.getString(R.string.provider_model_capabilities)
    fun providerModelReasoning(context: Context): String = context.getString(R.string.provider_model_reasoning)
    fun providerModelDefaultEffort(context: Context): String = context.getString(R.string.provider_model_default_effort)
    fun providerModelAllowedEfforts(context: Context): String = context.getString(R.string.provider_model_allowed_efforts)
    fun providerModelImage(context: Context): String = context.getString(R.string.provider_model_image)
    fun providerModelLimits(context: Context): String = context.getString(R.string.provider_model_limits)
    fun providerModelContextLength(context: Context): String = context.getString(R.string.provider_model_context_length)
    fun providerModelContextPlaceholder(context: Context): String = context.getString(R.string.provider_model_context_placeholder)
    fun providerModelMaxOutputTokens(context: Context): String = context.getString(R.string.provider_model_max_output_tokens)
    fun providerModelMaxOutputPlaceholder(context: Context): String = context.getString(R.string.provider_model_max_output_placeholder)
    fun providerModelExtraBody(context: Context): String = context.getString(R.string.provider_model_extra_body)
    fun providerModelExtraBodyPlaceholder(context: Context): String = context.getString(R.string.provider_model_extra_body_placeholder)
    fun providerModelExtraBodyFooter(context: Context): String = context.getString(R.string.provider_model_extra_body_footer)
    fun providerModelExtraBodyInvalid(context: Context): String = context.getString(R.string.provider_model_extra_body_invalid)
    fun providerModelTestAvailability(context: Context): String = context.getString(R.string.provider_model_test_availability)
    fun providerModelSave(context: Context): String = context.getString(R.string.provider_model_save)
    fun providerModelRemove(context: Context): String = context.getString(R.string.provider_model_remove)
    fun providerModelRemoveConfirm(context: Context): String = context.getString(R.string.provider_model_remove_confirm)
    fun providerModelErrorRequired(context: Context): String = context.getString(R.string.provider_model_error_required)
    fun providerModelErrorEfforts(context: Context): String = context.getString(R.string.provider_model_error_efforts)
    fun providerModelErrorContext(context: Context): String = context.getString(R.string.provider_model_error_context)
    fun providerModelErrorMaxOutput(context: Context): String = context.getString(R.string.provider_model_error_max_output)
    fun providerStatusUntested(context: Context): String = context.getString(R.string.provider_status_untested)
    fun providerStatusVerified(context: Context): String = context.getString(R.string.provider_status_verified)
    fun providerStatusFailed(context: Context): String = context.getString(R.string.provider_status_failed)
    fun providerStatusTesting(context: Context): String = context.getString(R.string.provider_status_testing)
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
