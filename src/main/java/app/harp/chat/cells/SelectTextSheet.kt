/*
 * Shows a text payload in a sheet whose body is selectable, preselects all of it and opens a
 * floating Copy / Select All / Share menu. newInstance stores the text in SheetPayloads and puts
 * only the returned key in the arguments. Each onStart resolves that key, dismisses the sheet if
 * the entry is gone, and fills the body. onDestroy drops the entry only when the fragment is being
 * removed. onStart reads textView, which createContentView assigns, so the view must be built
 * before the sheet starts.
 */
package app.harp.chat.cells

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat

import app.harp.android.R
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens

/**
 * "Select text" sheet. The body is a selectable [AppCompatTextView] that opens with the whole
 * text preselected, and Copy / Select All / Share surface through a floating
 * [ActionMode.Callback] overlay.
 */
public class SelectTextSheet : HarpSheetFragment() {

    /**
     * Assigned in createContentView and read by onStart and by SelectionActionMode, so it must not
     * be touched before the content view exists.
     */
    private lateinit var textView: AppCompatTextView

    /** Called with the floating action mode once the selection overlay has started. */
    internal var onActionModeStarted: ((ActionMode) -> Unit)? = null

    /**
     * Builds a vertical column with a 44 dp header and a scrolling body that takes the rest of the
     * height.
     */
    override fun createContentView(context: Context): View {
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Header: centered title with a close button at the end.
        val header = FrameLayout(context)
        val title = AppCompatTextView(context).apply {
            id = R.id.chat_cells_select_text_title
            text = L10n.messageSelectTextTitle(context)
            applyHarpType(Tokens.Font.headline)
            setTextColor(context.colorOf(Tokens.Color.textPrimary))
            gravity = Gravity.CENTER
            includeFontPadding = false
            ViewCompat.setAccessibilityHeading(this, true)
        }
        header.addView(
            title,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ).apply {
                // The close button takes 44 dp plus an 8 dp end margin, which is 52 dp, so 56 dp
                // keeps the title clear of it; matching start and end margins keep the title
                // centred.
                marginStart = context.dpCell(56f)
                marginEnd = context.dpCell(56f)
            },
        )
        val closeBtn: HarpButton = tunedHarpButton(
            context,
            HarpButtonSpec(
                kind = HarpButtonKind.Plain,
                standalone = Icon.Close,
                iconSizeDp = 16f,
            ),
        ) { btn ->
            // Glyph centered with no padding.
            btn.setPadding(0, 0, 0, 0)
            btn.gravity = Gravity.CENTER
            btn.tintIcon(context.colorOf(Tokens.Color.textSecondary))
        }.apply {
            id = R.id.chat_cells_select_text_close
            // The button shows only a glyph, so this description is its only spoken label.
            contentDescription = L10n.commonDone(context)
            setOnClickListener { dismiss() }
        }
        header.addView(
            closeBtn,
            FrameLayout.LayoutParams(
                context.dpCell(44f),
                context.dpCell(44f),
                Gravity.END or Gravity.CENTER_VERTICAL,
            ).apply { marginEnd = context.dpCell(8f) },
        )
        root.addView(
            header,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.dpCell(44f),
            ),
        )
        textView = AppCompatTextView(context).apply {
            id = R.id.chat_cells_select_text_body
            // Making the text selectable also makes the view focusable, which the requestFocus
            // call in onStart relies on.
            setTextIsSelectable(true)
            setTextColor(context.colorOf(Tokens.Color.textPrimary))
            applyHarpLineHeight(Tokens.Font.body, 1.53f)
            includeFontPadding = false
            setPadding(context.dpCell(24f), context.dpCell(16f), context.dpCell(24f), context.dpCell(16f))
        }
        val scroll = ScrollView(context).apply {
            // Stretches the body to at least the viewport height, so short text still fills the
            // sheet.
            isFillViewport = true
            addView(textView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        // Zero height with weight 1 gives the scroll view all the height left below the header.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    override fun onStart() {
        super.onStart()
        // The registry lives only in memory, so a key that no longer resolves, for example after
        // the process is recreated, closes the sheet instead of showing it empty.
        val text = SheetPayloads.text(payloadId()) ?: run { dismissAllowingStateLoss(); return }
        // Preselect the whole text once laid out and open the selection overlay.
        if (textView.text.toString() != text) {
            // Text is set only when it differs, so a restart does not wipe the current selection.
            // The SPANNABLE buffer is required because the text is later cast to Spannable to set
            // the selection.
            textView.setText(text, TextView.BufferType.SPANNABLE)
        }
        // Posting defers the work until the view is attached and laid out. The check on
        // selectionEnd means preselection runs only while the selection end is 0, so a range the
        // user already holds is kept.
        view?.post {
            if (textView.selectionEnd == 0) {
                textView.requestFocus()
                Selection.setSelection(textView.text as Spannable, 0, textView.text.length)
                // startActionMode can return null, so the hook fires only when a floating mode
                // actually started.
                textView.startActionMode(
                    SelectionActionMode(requireContext(), textView),
                    ActionMode.TYPE_FLOATING,
                )?.let { mode -> onActionModeStarted?.invoke(mode) }
            }
        }
    }

    override fun onDestroy() {
        // isRemoving separates a real removal from a destroy for recreation; dropping the entry on
        // recreation would make the new instance find no payload and dismiss itself.
        if (isRemoving) SheetPayloads.remove(payloadId())
        super.onDestroy()
    }

    /**
     * Throws if the arguments lack the key; sheets built through newInstance always carry it.
     */
    private fun payloadId(): String = requireArguments().getString(ARG_ID)!!

    /** The floating Copy / Select All / Share overlay for the text body. */
    private class SelectionActionMode(
        private val context: Context,
        private val textView: AppCompatTextView,
    ) : ActionMode.Callback {
        /**
         * Returning true lets the mode start. The items are ordered 0, 1 and 2, and each is shown
         * as an action when there is room.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, MENU_COPY, 0, L10n.messageCopy(context))
                .setIcon(Icon.MessageCopy.drawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MENU_SELECT_ALL, 1, context.getString(R.string.chat_cells_select_all))
                .setIcon(Icon.SelectText.drawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MENU_SHARE, 2, L10n.messageShare(context))
                .setIcon(Icon.MessageShare.drawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        /**
         * Returning false reports that the menu needs no changes on prepare.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

        /**
         * Copy and Share close the mode after acting. Select All keeps it open so the wider range
         * can be copied or shared next. Unknown ids return false.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = when (item.itemId) {
            MENU_COPY -> {
                context.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText(null, selectedText()))
                mode.finish()
                true
            }
            MENU_SELECT_ALL -> {
                Selection.setSelection(textView.text as Spannable, 0, textView.text.length)
                true
            }
            MENU_SHARE -> {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, selectedText().toString())
                }
                // createChooser with a null title always shows the app picker rather than a
                // remembered default.
                context.startActivity(Intent.createChooser(send, null))
                mode.finish()
                true
            }
            else -> false
        }

        override fun onDestroyActionMode(mode: ActionMode) = Unit

        /**
         * Clamping keeps subSequence in bounds. With no selection both indices are -1, and on 10
         * characters this gives 0..0, an empty result. An end of 12 with a start of 2 becomes
         * 2..10.
         */
        private fun selectedText(): CharSequence {
            val start = textView.selectionStart.coerceIn(0, textView.text.length)
            val end = textView.selectionEnd.coerceIn(start, textView.text.length)
            return textView.text.subSequence(start, end)
        }

        /**
         * Item ids are matched in onActionItemClicked.
         */
        private companion object {
            const val MENU_COPY = 1
            const val MENU_SELECT_ALL = 2
            const val MENU_SHARE = 3
        }
    }

    public companion object {
        /**
         * Bundle key under which the registry key is stored.
         */
        private const val ARG_ID = "payload"

        /**
         * Only the short registry key goes into the arguments bundle; the text itself stays in
         * SheetPayloads until the sheet is removed.
         */
        public fun newInstance(text: String): SelectTextSheet =
            SelectTextSheet().apply {
                arguments = Bundle().apply { putString(ARG_ID, SheetPayloads.putText(text)) }
            }
    }
}
