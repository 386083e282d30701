/*
 * Confines a widget WebView to the holder's origin. Navigations are loaded in place, handed to
 * LinkPlaces, or refused, as WidgetPage.navigation decides. Every resource request is answered
 * locally: app files get bundled font bytes, and other paths come from holder.version. Main-frame
 * load errors and renderer loss both reach holder.onFailure.
 */
package glass.relay.app.ui

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import glass.relay.app.R
import glass.relay.app.openlink.LinkPlaces
import glass.relay.bridge.conversation.WidgetPage
import java.io.ByteArrayInputStream

internal class WidgetFence(private val holder: WidgetHolder) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // With no origin known, every navigation is blocked.
        val origin = holder.origin ?: return true
        val target = request.url.toString()
        return when (WidgetPage.navigation(target, origin, request.hasGesture())) {
            WidgetPage.Navigation.Load -> false
            WidgetPage.Navigation.OpenOutside -> {
                LinkPlaces.open(view.context, target)
                true
            }
            WidgetPage.Navigation.Refuse -> true
        }
    }

    /**
     * Never returns null, so the WebView never fetches anything itself; each request gets a local
     * 200, 403 or 404 response.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
        val origin = holder.origin ?: return refused()
        val version = holder.version ?: return refused()
        val absolute = request.url.toString()

        if (request.method != "GET" || WidgetPage.originOf(absolute) != origin) return refused()

        val path = request.url.path.orEmpty()
        WidgetPage.appFile(path)?.let { app ->
            val bytes = runCatching {
                // Every path that appFile recognises gets the same font resource; only its
                // declared type comes from app.type.
                view.context.resources.openRawResource(R.font.instrument_sans).use { it.readBytes() }
            }.getOrNull() ?: return missing()
            return answer(app.type, bytes)
        }

        val file = version.file(path) ?: return missing()
        // Only index.html goes through WidgetPage.fenced, which takes holder.data and
        // holder.state; other files are served unchanged.
        val body = if (file.path == "index.html") WidgetPage.fenced(file.data, holder.data, holder.state) else file.data
        return answer(file.type, body)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // Measures at 0, 150 and 600 ms once the fonts have loaded, then once more at 1,500 ms regardless.
        holder.measureSoon(view, listOf(0L, 150L, 600L), afterFonts = true)
        holder.measureSoon(view, listOf(1_500L))
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors on subresources are ignored; only a main-frame failure counts.
        if (request.isForMainFrame) holder.onFailure()
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // gone is set before onFailure so the holder can tell a lost renderer apart from a load
        // error. Returning true reports the crash as handled, so the app process is not killed.
        holder.gone = true
        holder.onFailure()
        return true
    }

    private fun answer(type: String, bytes: ByteArray): WebResourceResponse {
        // "text/html; charset=utf-8" gives mime "text/html" and encoding "utf-8"; "image/png" has
        // no charset part, so the encoding is null.
        val mime = type.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
        val encoding = type.substringAfter("charset=", "").trim().ifEmpty { null }
        val headers = mapOf(
            "Cache-Control" to "no-store",
            "Content-Security-Policy" to "default-src 'self' 'unsafe-inline' 'unsafe-eval' data: blob:; form-action 'self'",
            "X-Content-Type-Options" to "nosniff",
        )
        return WebResourceResponse(mime, encoding, 200, "OK", headers, ByteArrayInputStream(bytes))
    }

    private fun missing(): WebResourceResponse = WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found", emptyMap(),
        ByteArrayInputStream("Nothing here.".toByteArray()),
    )

    private fun refused(): WebResourceResponse = WebResourceResponse(
        "text/plain", "utf-8", 403, "Refused", emptyMap(),
        ByteArrayInputStream(ByteArray(0)),
    )
}
