package app.harp.rendering

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.webkit.WebViewAssetLoader

import app.harp.designsystem.Tokens
import app.harp.rendering.state.MermaidWebEffect
import app.harp.rendering.state.MermaidWebEvent
import app.harp.rendering.state.MermaidWebMachine
import app.harp.rendering.state.MermaidWebState
import app.harp.statekit.Store

import java.io.ByteArrayInputStream
import java.util.Locale
import kotlin.math.min

/**
 * Renders one Mermaid diagram in a locked-down WebView that only serves bundled assets.
 * Creating and destroying the WebView are effects of a [Store] fed with attach/detach events.
 */
internal class MermaidBlockView(context: Context, private val source: String) : FrameLayout(context) {
	/**
	 * Read once at construction, so the theme and text colour baked into the page don't follow a
	 * later night-mode change while this view lives.
	 */
	private val night = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
	private lateinit var web: WebView
	private val density = context.resources.displayMetrics.density
	private val mainHandler = Handler(Looper.getMainLooper())

	// Serve bundled assets from appassets.androidplatform.net instead of file://;
	// every request the loader doesn't serve gets an empty response.
	private val assetLoader = WebViewAssetLoader.Builder()
		.addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context.applicationContext))
		.build()
	/**
	 * Built once from the source; every WebView the store recreates reloads this same page.
	 */
	private val html = buildHtml()
	private val store = Store(MermaidWebState.Live, MermaidWebMachine) { effect, _ ->
		when (effect) {
			MermaidWebEffect.Create -> createWebView()
			MermaidWebEffect.Destroy -> destroyWebView()
		}
	}

	init {
		// The WebView exists from construction; later creation and teardown come from the store's effects.
		createWebView()
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		store.send(MermaidWebEvent.Attach)
	}

	override fun onDetachedFromWindow() {
		// Detach is sent before super, so the WebView teardown runs while this view is still
		// attached.
		store.send(MermaidWebEvent.Detach)
		super.onDetachedFromWindow()
	}

	private fun buildHtml(): String {
		val textColor = if (night) Tokens.Color.textPrimary.dark else Tokens.Color.textPrimary.light
		// Masks off alpha and prints six hex digits, e.g. 0xFF1A2B3C gives "#1A2B3C"; Locale.US
		// keeps the digits ASCII.
		val hex = String.format(Locale.US, "#%06X", textColor and 0xFFFFFF)
		// Escape the diagram source so it can't break out of the <pre> element.
		val escaped = source.replace("&", "&amp;").replace("<", "&lt;")
		return """
            <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{margin:0;background:transparent;font-family:sans-serif;color:${hex}} .mermaid{display:flex;justify-content:center}</style>
            <script src="mermaid.min.js"></script></head>
            <body><pre class="mermaid">${escaped}</pre>
            <script>mermaid.initialize({startOnLoad:true,theme:'${if (night) "dark" else "default"}',securityLevel:'strict'});</script></body></html>
        """.trimIndent()
	}

	private fun createWebView() {
		val web = WebView(context).apply {
			setBackgroundColor(Color.TRANSPARENT)
			isVerticalScrollBarEnabled = false
			isHorizontalScrollBarEnabled = false
			// Mermaid renders in JavaScript; everything else the page could reach is switched off.
			settings.javaScriptEnabled = true
			settings.allowFileAccess = false
			settings.allowContentAccess = false
			settings.cacheMode = WebSettings.LOAD_NO_CACHE
			settings.domStorageEnabled = false
			settings.setGeolocationEnabled(false)
			settings.javaScriptCanOpenWindowsAutomatically = false
			settings.setSupportMultipleWindows(false)
			webViewClient = object : WebViewClient() {
				override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): android.webkit.WebResourceResponse? {
					// Anything the asset loader doesn't serve is answered with an empty body.
					return assetLoader.shouldInterceptRequest(request.url) ?: blockedResponse()
				}

				override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
					// Hide the WebView when its renderer dies instead of letting the app crash.
					view.visibility = View.GONE
					// Returning true keeps the app process alive; the dead WebView stays in the
					// hierarchy, only hidden.
					return true
				}

				override fun onPageFinished(view: WebView, url: String?) {
					// Mermaid renders asynchronously; measure the page after a short delay and
					// size the view to it, capped at 800dp.
					mainHandler.postDelayed({
						// The result arrives as a JSON string; a non-number such as "null" fails
						// toFloatOrNull and keeps the 180dp baseline.
						view.evaluateJavascript("document.body.scrollHeight") { result ->
							val measured = result.toFloatOrNull()
							// Heights of 20 or less are treated as not yet rendered and ignored.
							if (measured != null && measured > 20f) {
								// CSS px equal dp under the device-width viewport. At density 2.5,
								// 500 gives 1250px; 1200 is capped to 800, giving 2000px.
								view.layoutParams.height = (min(measured, 800f) * density).toInt()
								view.requestLayout()
							}
						}
					}, 400L)
				}

				// loadDataWithBaseURL doesn't pass through here, so only later navigations are
				// refused.
				override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
					// Navigation away from the diagram is never allowed.
					return true
				}
			}
		}
		// Kept so destroyWebView reaches the current instance; each Create replaces it.
		this.web = web
		// Baseline height; the real one is measured in onPageFinished.
		addView(web, LayoutParams(LayoutParams.MATCH_PARENT, (180f * density).toInt()))
		// The relative "mermaid.min.js" resolves against BASE_URL to
		// /assets/mermaid/mermaid.min.js, which the "/assets/" handler serves from the app's
		// assets.
		web.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null)
	}

	private fun destroyWebView() {
		// Drop pending height measurements before tearing down the WebView.
		mainHandler.removeCallbacksAndMessages(null)
		web.stopLoading()
		// Removed from the hierarchy before destroy, which must come last.
		removeAllViews()
		web.destroy()
	}

	/** Empty response for requests the asset loader doesn't serve. */
	private fun blockedResponse(): WebResourceResponse {
		return WebResourceResponse(
			/* mimeType = */ "text/plain",
			/* encoding = */ "utf-8",
			/* data = */ ByteArrayInputStream(ByteArray(0)),
		)
	}

	private companion object {
		const val BASE_URL = "https://appassets.androidplatform.net/assets/mermaid/"
	}
}
