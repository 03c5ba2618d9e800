package app.harp.update

import android.content.Context
import app.harp.designsystem.L10n

/**
 * What's New copy for the current release; [RELEASE_ID] identifies the release this copy
 * describes.
 */
public object WhatsNew {
    public const val RELEASE_ID: String = "2026-11-harp-account-launch"

    /**
     * Copy is held as functions of Context so it resolves against the dialog's context when views
     * are built.
     */
    public class Note(
        public val title: (Context) -> String,
        public val body: (Context) -> String,
    )

    /**
     * List order is display order; the dialog draws a hairline between neighbours, never above the
     * first.
     */
    public val notes: List<Note> =
        listOf(
            Note(L10n::whatsNewAccountUpgradeTitle, L10n::whatsNewAccountUpgradeBody),
            Note(L10n::whatsNewGreetingsTitle, L10n::whatsNewGreetingsBody),
            Note(L10n::whatsNewAccountPolishTitle, L10n::whatsNewAccountPolishBody),
        )
}
