/*
 * Builds a modal picker of move targets from a project list: one titled section holds the
 * main-list row and a row for each project, and a second section holds the new-project row. Every
 * row's click dismisses the dialog before running its action, so the callback runs while the
 * dialog is already closing. The view tree is a padded frame around a scroll view in the grouped
 * background, shown in a transparent window as wide as the screen.
 */
package app.harp.projects

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.harp.android.R
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.resolve
import app.harp.domain.Project
import app.harp.settings.grouped.GroupedRowModel
import app.harp.settings.grouped.GroupedSectionModel
import app.harp.settings.grouped.GroupedSectionView

/**
 * Picks the project that conversations move to. The first row is the main list (no project,
 * [onChoose] gets null), then one row per project, then "New Project…" ([onNewProject]). Back or a
 * tap outside calls [onCancel]; a dismiss() from the caller calls none of them.
 */
class ProjectPickerDialog(
    context: Context,
    projects: List<Project>,
    private val onChoose: (String?) -> Unit,
    private val onNewProject: () -> Unit,
    private val onCancel: () -> Unit,
) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The main-list row is always first and passes null. An empty project list leaves it as
        // the only choice, and each project row passes that project's id.
        val choices = buildList {
            add(row(L10n.projectMainList(context), Icon.SelectMode) { onChoose(null) })
            projects.forEach { project -> add(row(project.name, Icon.Folder) { onChoose(project.id) }) }
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                GroupedSectionView(context).apply {
                    bind(GroupedSectionModel(title = L10n.projectChoose(context), rows = choices))
                },
            )
            addView(
                GroupedSectionView(context).apply {
                    // The new-project row gets its own section 16dp below the choices, so creating
                    // a project reads apart from the existing targets.
                    bind(GroupedSectionModel(rows = listOf(row(L10n.projectNewMenu(context), Icon.FolderPlus, onNewProject))))
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.projectDp(16f) },
            )
        }
        val frame = FrameLayout(context).apply {
            id = R.id.project_picker
            val pad = context.projectDp(24f)
            setPadding(pad, pad, pad, pad)
            addView(
                ScrollView(context).apply {
                    background = ColorDrawable(Tokens.Color.bgGrouped.resolve(context))
                    val inner = context.projectDp(16f)
                    setPadding(inner, inner, inner, inner)
                    addView(column)
                },
                FrameLayout.LayoutParams(-1, -2, Gravity.CENTER),
            )
        }
        setContentView(frame)
        // A tap outside or Back cancels the dialog, which reaches onCancel only through the cancel
        // listener. The dismiss() a row calls does not fire that listener, so a row never triggers
        // onCancel.
        setCanceledOnTouchOutside(true)
        setOnCancelListener { onCancel() }
        // Clearing the window background leaves only the scroll view's grouped colour visible,
        // with the frame's 24dp padding showing through. The window matches the screen's width and
        // wraps its height.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun row(title: String, icon: Icon, action: () -> Unit) = GroupedRowModel(
        title = title,
        iconRes = icon.drawable,
        onClick = {
            dismiss()
            action()
        },
    )
}
