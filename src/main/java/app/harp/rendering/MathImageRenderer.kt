package app.harp.rendering

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import app.harp.rendering.state.MathRenderEffect
import app.harp.rendering.state.MathRenderEvent
import app.harp.rendering.state.MathRenderMachine
import app.harp.rendering.state.MathRenderRequest
import app.harp.rendering.state.MathRenderState
import app.harp.statekit.Store
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.util.Locale
import kotlin.math.ceil

/**
 * The app's [MathImageProvider]: typesets formulas with the bundled KaTeX (assets/katex) in one
 * offscreen WebView and draws each result into a bitmap. [MathRenderMachine] keeps the order: one
 * formula at a time, the rest queued, and once the page fails every formula falls back to its
 * source text. Finished bitmaps are kept in a small cache, since a streamed reply asks for the
 * same formula again each time its paragraph is rebuilt. Used on the main thread only.
 */
class MathImageRenderer private constructor(private val context: Context) : MathImageProvider {
    private val main = Handler(Looper.getMainLooper())
    private val density = context.resources.displayMetrics.density
    private val waiting = mutableMapOf<Long, (Bitmap?) -> Unit>()
    // Keyed by the request with id 0, so equal formulas in equal size and colour share a bitmap.
    private val cache = object : LruCache<MathRenderRequest, Bitmap>(CACHE_BYTES) {
        override fun sizeOf(key: MathRenderRequest, value: Bitmap): Int = value.byteCount
    }
    private var nextId = 1L
    private var web: WebView? = null
    private var pageReady = false
    private val store = Store<MathRenderState, MathRenderEvent, MathRenderEffect>(
        initial = MathRenderState.Idle,
        machine = MathRenderMachine,
    ) { effect, send -> run(effect, send) }

    override fun request(latex: String, fontSizePx: Float, color: Int, display: Boolean, onReady: (Bitmap?) -> Unit) {
        val request = MathRenderRequest(nextId++, latex, fontSizePx, color, display)
        cache.get(request.copy(id = 0))?.let { return onReady(it) }
        waiting[request.id] = onReady
        store.send(MathRenderEvent.Requested(request))
    }

    private fun run(effect: MathRenderEffect, send: (MathRenderEvent) -> Unit) {
        when (effect) {
            is MathRenderEffect.Submit -> {
                val page = web ?: openPage(send) ?: return
                if (pageReady) typeset(page, effect.request, send)
            }
            is MathRenderEffect.Fallback -> waiting.remove(effect.request.id)?.invoke(null)
        }
    }

    // Loads the KaTeX page once; the formula submitted meanwhile is typeset when it has loaded.
    @SuppressLint("SetJavaScriptEnabled")
    private fun openPage(send: (MathRenderEvent) -> Unit): WebView? {
        val page = try {
            WebView(context)
        } catch (e: RuntimeException) {
            // No WebView on this device: no formula can be drawn.
            send(MathRenderEvent.PageFailed("no WebView: ${e.message}"))
            return null
        }
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()
        page.setBackgroundColor(Color.TRANSPARENT)
        // Drawn into a bitmap, never onto the screen.
        page.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        page.settings.javaScriptEnabled = true
        page.settings.allowFileAccess = false
        page.settings.allowContentAccess = false
        page.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
                assets.shouldInterceptRequest(request.url)
                    ?: WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

            override fun onPageFinished(view: WebView, url: String?) {
                if (pageReady) return
                pageReady = true
                // The formula the store is rendering was submitted before the page had loaded.
                (store.state as? MathRenderState.Rendering)?.let { typeset(view, it.active, store::send) }
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                web = null
                pageReady = false
                store.send(MathRenderEvent.PageFailed("renderer gone"))
                return true
            }
        }
        // Laid out wide and tall enough for any formula; each result is cut from the top-left.
        val width = (PAGE_WIDTH_DP * density).toInt()
        val height = (PAGE_HEIGHT_DP * density).toInt()
        page.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        page.layout(0, 0, width, height)
        page.loadDataWithBaseURL(BASE_URL, PAGE, "text/html", "utf-8", null)
        web = page
        return page
    }

    private fun typeset(page: WebView, request: MathRenderRequest, send: (MathRenderEvent) -> Unit) {
        val color = String.format(Locale.US, "#%06X", request.color and 0xFFFFFF)
        val script = "harpTypeset(${JSONObject.quote(request.latex)}, ${request.fontSizePx / density}, " +
            "'$color', ${request.display})"
        page.evaluateJavascript(script) { result ->
            when (result) {
                // The script never loaded, so nothing on this page can render.
                "\"missing\"" -> send(MathRenderEvent.PageFailed("KaTeX not loaded"))
                // KaTeX rejected this formula: its source stays, the next one goes on.
                "null" -> finish(request, null, send)
                // The KaTeX fonts this formula uses are still loading; its box is not final yet.
                "\"loading\"" -> main.postDelayed({ typeset(page, request, send) }, FONT_RETRY_MS)
                // Let the page paint the formula before it is drawn into the bitmap.
                else -> main.postDelayed({ finish(request, capture(page, result), send) }, PAINT_DELAY_MS)
            }
        }
    }

    // result is the formula's box in CSS pixels, as a JSON array [width, height].
    private fun capture(page: WebView, result: String): Bitmap? {
        val box = runCatching { JSONArray(result) }.getOrNull() ?: return null
        val width = ceil(box.getDouble(0) * density).toInt().coerceIn(1, page.width)
        val height = ceil(box.getDouble(1) * density).toInt().coerceIn(1, page.height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        page.draw(Canvas(bitmap))
        return bitmap
    }

    private fun finish(request: MathRenderRequest, bitmap: Bitmap?, send: (MathRenderEvent) -> Unit) {
        if (bitmap != null) cache.put(request.copy(id = 0), bitmap)
        waiting.remove(request.id)?.invoke(bitmap)
        send(MathRenderEvent.Rendered(request.id))
    }

    companion object {
        private const val BASE_URL = "https://appassets.androidplatform.net/assets/katex/"
        private const val CACHE_BYTES = 8 * 1024 * 1024
        private const val PAGE_WIDTH_DP = 2000f
        private const val PAGE_HEIGHT_DP = 600f
        private const val PAINT_DELAY_MS = 50L
        private const val FONT_RETRY_MS = 100L

        // harpTypeset returns the formula's box, null when KaTeX rejects it, "loading" while its
        // fonts load, or "missing" when katex.min.js did not load.
        private val PAGE = """
            <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <link rel="stylesheet" href="katex.min.css">
            <style>body{margin:0;background:transparent}#m{display:inline-block;white-space:nowrap;padding:0 1px}.katex-display{margin:0}</style>
            <script src="katex.min.js"></script></head><body><div id="m"></div>
            <script>
            function harpTypeset(tex, size, color, display) {
              if (typeof katex === 'undefined') return 'missing';
              var m = document.getElementById('m');
              m.style.fontSize = size + 'px';
              m.style.color = color;
              try { katex.render(tex, m, {displayMode: display, throwOnError: true}); }
              catch (e) { m.textContent = ''; return null; }
              if (document.fonts && document.fonts.status === 'loading') return 'loading';
              var r = m.getBoundingClientRect();
              return [r.width, r.height];
            }
            </script></body></html>
        """.trimIndent()

        @Volatile private var instance: MathImageRenderer? = null

        /** The one renderer of the process, on the application context. */
        fun shared(context: Context): MathImageRenderer =
            instance ?: synchronized(this) {
                instance ?: MathImageRenderer(context.applicationContext).also { instance = it }
            }
    }
}
