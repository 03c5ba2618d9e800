/*
 * Shows a non-cancellable progress dialog while an archive file is imported. The machine runs
 * through a Store whose runner is this dialog's `run`. `start` shows the dialog, subscribes
 * `render`, and sends Start. `run` then launches the import in the caller's coroutine scope, turns
 * progress callbacks and the final result into events, and passes the result to `onResult`.
 * `render` updates the bar and text while importing, and any finishing state tears down the
 * subscription and dismisses the dialog.
 */
package app.harp.settings.grouped

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import app.harp.designsystem.R
import app.harp.designsystem.Tokens.Color
import app.harp.designsystem.Tokens.Font
import app.harp.engine.ChatEngine
import app.harp.engine.EngineResult
import app.harp.enginecore.ArchiveImportMachine
import app.harp.statekit.ObservationToken
import app.harp.statekit.Store

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Blocking progress lock for archive import.
 *
 * [ArchiveImportMachine] owns every state transition; this class only renders the
 * immutable [ArchiveImportMachine.State] the store yields and feeds raw Events
 * back — its only mutable field is the `observation` token.
 */
class ArchiveImportProgressDialog(
    context: Context,
    private val file: File,
    private val scope: CoroutineScope,
    private val engine: ChatEngine,
    private val onResult: (EngineResult<Int>) -> Unit,
) : Dialog(context) {
    /**
     * This is a horizontal determinate bar with max 100, so the whole-number percent from `render`
     * can be assigned directly as its progress.
     */
    private val progressBar = ProgressBar(
        context,
        null,
        android.R.attr.progressBarStyleHorizontal,
    ).apply {
        max = 100
        progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, Color.tint.res))
        progressBackgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, Color.bgSubtle.res))
    }
    private val detail = label(context, "", Font.footnote, Color.textSecondary)
    /**
     * The runner sends every effect the machine emits to `run`, together with the store's own
     * `send`.
     */
    private val store = Store(
        initial = ArchiveImportMachine.State.Idle,
        machine = ArchiveImportMachine,
        runner = { effect, send -> run(effect, send) },
    )
    /**
     * This is set only in `start` and cleared in `finish`. It is null before the dialog is started
     * and after it has finished.
     */
    private var observation: ObservationToken? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = card(context).apply {
            addView(
                label(context, context.getString(R.string.import_archive_importing), Font.headline, Color.textPrimary),
            )
            addView(
                progressBar,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = context.dp(16f)
                },
            )
            addView(
                detail,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = context.dp(12f)
                },
            )
        }
        setContentView(
            FrameLayout(context).apply {
                setPadding(context.dp(32f), context.dp(32f), context.dp(32f), context.dp(32f))
                addView(card, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ))
            },
        )
        // Back presses and outside touches cannot close the dialog. Only a Done, Failed or Closed
        // state does, through `finish`.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // Transparent window background so only the card shows.
        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Subscribing before sending Start means that states produced by Start and the later import
     * events all reach `render`.
     */
    fun start() {
        show()
        observation = store.observe(::render)
        store.send(ArchiveImportMachine.Event.Start(file.path))
    }

    /**
     * This does not dismiss the dialog directly. The window closes only if the state that follows
     * Dismissed renders as Done, Failed or Closed.
     */
    fun close() {
        store.send(ArchiveImportMachine.Event.Dismissed)
    }

    private fun render(state: ArchiveImportMachine.State) = when (state) {
        ArchiveImportMachine.State.Idle -> Unit
        is ArchiveImportMachine.State.Importing -> {
            // The fraction is truncated, not rounded. For example, 0.427 becomes 42.7 and then 42.
            val percent = (state.progress * 100.0).toInt()
            progressBar.progress = percent
            detail.text = context.getString(R.string.import_archive_progress, percent) + "\n" +
                context.getString(R.string.import_archive_hint)
        }
        is ArchiveImportMachine.State.Done,
        is ArchiveImportMachine.State.Failed,
        ArchiveImportMachine.State.Closed,
        -> finish()
    }

    /**
     * The subscription is closed before `dismiss`, so later states no longer reach `render`.
     * Clearing the field turns a repeated call into a plain `dismiss`.
     */
    private fun finish() {
        observation?.close()
        observation = null
        dismiss()
    }

    /**
     * Only the Run effect is handled, by launching the import in `scope`. The coroutine is tied to
     * that scope, not to the dialog.
     */
    private fun run(
        effect: ArchiveImportMachine.Effect,
        send: (ArchiveImportMachine.Event) -> Unit,
    ) = when (effect) {
        is ArchiveImportMachine.Effect.Run -> scope.launch {
            // Each progress value from the engine is forwarded as a Progressed event.
            val result = engine.importArchive(File(effect.source)) { progress ->
                send(ArchiveImportMachine.Event.Progressed(progress))
            }
            send(
                when (result) {
                    is EngineResult.Success -> ArchiveImportMachine.Event.Finished(result.value)
                    is EngineResult.Failure -> ArchiveImportMachine.Event.Failed(result.message)
                },
            )
            // The caller gets the raw result, success or failure, after the finishing event has
            // been sent.
            onResult(result)
        }
    }
}
