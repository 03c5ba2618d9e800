package app.harp.rendering

/**
 * Link conventions for attributed text. Citation links use an app-owned custom scheme.
 */
internal object RenderLinks {
	/**
	 * Scheme only, without "://".
	 */
	const val citationScheme = "harp-cite"
}
