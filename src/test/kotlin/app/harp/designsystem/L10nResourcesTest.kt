/*
 * Checks the designsystem string resources against the ids compiled into R, and checks that the
 * L10n accessors format them, all under Robolectric with the application context. One test
 * resolves every name in L10n.getIosKeyToAndroidName() by reflection on R.string. A second formats
 * each string that takes arguments with what its callers pass and checks that nothing is dropped
 * or left as a placeholder. The last calls every public L10n accessor by reflection with dummy
 * arguments, so a placeholder that does not match its argument throws.
 */
package app.harp.designsystem

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.harp.android.R as AppR

/** The linked string resources against the committed R ids, through L10n as the screens call it. */
@RunWith(RobolectricTestRunner::class)
class L10nResourcesTest {
    /**
     * The same context resolves both the designsystem R ids and the app's AppR ids used below.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun everyStringL10nMapsResolvesUnderItsCommittedId() {
        val names = L10n.getIosKeyToAndroidName().values
        // A floor on the map size, so an empty or cut-down map fails here instead of letting the
        // loop pass with nothing checked.
        assertTrue(names.size > 400)
        for (name in names) {
            // getField throws NoSuchFieldException when a mapped name has no resource field, and
            // getInt(null) reads the static id.
            val id = R.string::class.java.getField(name).getInt(null)
            // The id must map back to the same entry name, which catches a field whose value
            // points at another resource.
            assertEquals(name, context.resources.getResourceEntryName(id))
            // The name is the failure message, so a blank translation reports which key failed.
            assertTrue(name, context.getString(id).isNotBlank())
        }
    }

    /**
     * The "Notes 100%" argument carries its own percent sign, which checks that a caller's literal
     * percent passes through formatting unchanged.
     */
    @Test
    fun stringsTakingArgumentsFormatThemAsTheCallersPassThem() {
        // Each row: the id and the arguments its caller passes (count, order and type).
        val cases = listOf<Pair<Int, List<Any>>>(
            R.string.message_history_version to listOf(3),
            R.string.message_history_delete_selected to listOf(3),
            R.string.message_history_delete_many_confirm to listOf(3),
            R.string.project_conversation_count to listOf(3),
            R.string.project_delete_confirm to listOf("Notes 100%"),
            R.string.sidebar_selected_count to listOf(3),
            R.string.sidebar_delete_selected_confirm to listOf(3),
            R.string.keys_count to listOf(3),
            R.string.provider_model_count to listOf(3),
            R.string.provider_key_test_ok to listOf(200),
            R.string.provider_key_test_auth_switched to listOf("x-api-key"),
            R.string.provider_key_test_http to listOf(404, "Not Found"),
            R.string.provider_models_selected_count to listOf(3),
            R.string.provider_models_delete_selected to listOf(3),
            R.string.provider_models_delete_selected_confirm to listOf(3),
            R.string.provider_models_undo_count to listOf(3),
            R.string.provider_models_delete_one to listOf("gpt-x"),
            R.string.provider_models_delete_one_confirm to listOf("gpt-x"),
            R.string.provider_fetch_add_count to listOf(3),
            R.string.provider_storage_failed to listOf("disk full"),
            R.string.provider_auth_auto_with_header to listOf("Authorization: Bearer"),
            R.string.chat_font_step to listOf(2, 7),
            R.string.message_thought to listOf(12),
            R.string.message_read_link to listOf("example.com"),
            R.string.message_searched to listOf(5),
            R.string.attach_open to listOf("report.pdf"),
            R.string.import_archive_progress to listOf(42),
            AppR.string.chat_cells_branch_position to listOf(2, 3),
            AppR.string.chat_cells_notice_error to listOf("boom"),
            AppR.string.chat_list_menu_row_description to listOf("Model", "Fast"),
            AppR.string.root_database_error to listOf("disk I/O error"),
            AppR.string.account_balance to listOf("¥1.00"),
            AppR.string.account_product to listOf("¥6.00"),
            AppR.string.account_ledger_row to listOf("Usage", "¥0.01", "2026-01-02"),
            AppR.string.account_current_device to listOf("Pixel"),
            AppR.string.account_revoke to listOf("Pixel"),
            AppR.string.update_error_server to listOf(503),
            AppR.string.update_error_incompatible to listOf(29),
            AppR.string.update_downloading to listOf(42),
            AppR.string.update_title_version to listOf("1.2.0"),
            AppR.string.update_version_date to listOf("1.2.0", "Jan 2, 2026"),
        )
        for ((id, args) in cases) {
            // getString with arguments uses String.format rules, so too few arguments, or a %d
            // given a String, throws before any assertion runs.
            val text = context.getString(id, *args.toTypedArray<Any>())
            val name = context.resources.getResourceEntryName(id)
            // Every argument must appear in the output, which catches a format that never
            // references one of them. For example, provider_key_test_http with 404 and "Not Found"
            // must contain both.
            for (arg in args) assertTrue("$name: $text", text.contains(arg.toString()))
            // After formatting, a %% or a %s, %d or %1$s style token can only remain if the
            // resource text escaped it, so any match fails the row.
            assertTrue("$name: $text", !text.contains("%%") && !Regex("%\\d*\\$?[sd]").containsMatchIn(text))
        }
        // A literal percent sign survives formatting as one sign.
        assertTrue(context.getString(R.string.import_archive_progress, 42).contains("42%"))
    }

    @Test
    fun everyL10nAccessorFormatsItsArguments() {
        // Calls each accessor with arguments of its declared types; a wrong placeholder throws.
        val accessors = L10n::class.java.declaredMethods.filter {
            // Only public methods whose first parameter is a Context count as accessors.
            java.lang.reflect.Modifier.isPublic(it.modifiers) && it.parameterTypes.firstOrNull() == Context::class.java &&
                it.name !in setOf("t", "f") // the raw lookups by id that the accessors use
        }
        // A floor on the count, so a filter that matches too little fails instead of passing with
        // nothing checked.
        assertTrue(accessors.size > 500)
        for (method in accessors) {
            // Only Int and String parameters get a value of their own type; the String used for
            // any other parameter type would not match it, and invoke would fail.
            val args = method.parameterTypes.drop(1).map<Class<*>, Any> { type ->
                when (type) {
                    Int::class.javaPrimitiveType -> 3
                    String::class.java -> if (method.name == "chatEmptyGreeting") "morning.ready" else "x"
                    else -> "y"
                }
            }
            // Passing L10n as the receiver works because L10n is an object whose accessors are
            // instance methods; an exception inside the accessor reaches the test wrapped in
            // InvocationTargetException.
            val text = method.invoke(L10n, context, *args.toTypedArray()) as String
            // The method name is the failure message, so a blank result names the accessor.
            assertTrue(method.name, text.isNotBlank())
        }
    }
}
