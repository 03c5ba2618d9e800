package app.harp.rendering

import android.text.Spannable

/** Styled text together with the pieces it is made of. */
internal data class TextRun(val text: Spannable, val pieces: List<RunPiece>)
