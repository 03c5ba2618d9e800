package app.harp.rendering

import android.graphics.Typeface

// Typeface and pixel size of a markdown span.
data class MarkdownFont(val typeface: Typeface, val sizePx: Float)
