package app.harp.rendering

import android.graphics.Typeface

import app.harp.designsystem.Tokens

/**
 * Shared rendering context used by block and inline applicators.
 */
class RenderStyle(
	/** True when using the dark palette. */
	val night: Boolean,
	/** `resources.displayMetrics.density`, used for dp conversions. */
	val density: Float,
	/** `resources.displayMetrics.scaledDensity`, used for font sizes. */
	val scaledDensity: Float,
	val mathImages: MathImageProvider,
) {
	internal fun font(type: Tokens.TypeStyle): app.harp.rendering.MarkdownFont {
		// Size is in pixels, e.g. 17sp at scaledDensity 3.0 gives 51px.
		return MarkdownFont(typeface(type), type.sizeSp * scaledDensity)
	}

	/**
	 * Level 1 and 2 have their own styles; every other level, including 0 or negatives, uses
	 * headline.
	 */
	internal fun headingFont(level: Int): MarkdownFont = font(TypeScale.heading(level))

	fun color(semantic: Tokens.SemanticColor): Int = if (night) semantic.dark else semantic.light

	fun dp(value: Float): Float = value * density

	/**
	 * Rounds up, so a nonzero size never becomes 0px, e.g. 0.5dp at density 2.625 is 1.3125,
	 * giving 2.
	 */
	fun dpInt(value: Float): Int = kotlin.math.ceil(value * density).toInt()

	/** Maps a type style to a system typeface. */
	private fun typeface(type: Tokens.TypeStyle): Typeface = when {
		// Checked in order: monospaced wins over serif, and weight only matters for sans-serif.
		type.monospaced -> Typeface.MONOSPACE
		type.serif -> Typeface.SERIF
		type.weight >= 600 -> Typeface.create("sans-serif", Typeface.BOLD)
		type.weight >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
		else -> Typeface.SANS_SERIF
	}

	object TypeScale {
		fun heading(level: Int): Tokens.TypeStyle = when (level) {
			1 -> Tokens.Font.title
			2 -> Tokens.Font.markdownHeading2
			else -> Tokens.Font.headline
		}
	}
}
