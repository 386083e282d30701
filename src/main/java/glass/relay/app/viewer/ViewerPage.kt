package glass.relay.app.viewer

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import glass.relay.app.openlink.LinkPlaces
import glass.relay.bridge.viewer.ViewerNotes
import glass.relay.bridge.viewer.ViewerSentence

import java.net.URI
import java.util.Locale
import java.util.WeakHashMap

/**
 * Sets a preview page up in a [WebView], inside its own profile where the
 * WebView supports profiles, and with file and content access off.
 *
 * [release] throws the profile's storage and cookies away again.
 */
object ViewerPage {

    /** The profile preview pages run in. */
    private const val PROFILE = "relay.viewer"

    /** The marker [prepare] made for each WebView. */
    private val markers = WeakHashMap<WebView, PageMarker>()

    /** The marker [prepare] made for [web], if any. */
    fun marker(web: WebView): PageMarker? = markers[web]

    /**
     * Sets [web] up to show [url] and starts loading it.
     *
     * Only when [game] is set may the page report its own orientation.
     */
    fun prepare(
        web: WebView,
        url: String,
        game: Boolean,
        stage: ViewerStage,
        ground: Color,
        onCrashed: () -> Unit,
    ) {
        // The profile is set before any other use of the view. If this fails, the view stays in
        // the default profile.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            runCatching {
                ProfileStore.getInstance().getOrCreateProfile(PROFILE)
                WebViewCompat.setProfile(web, PROFILE)
            }
        }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // New windows are only handled through [Windows], on a user gesture.
            javaScriptCanOpenWindowsAutomatically = false
            // Needed for onCreateWindow to be called. Without it a new-window link would load in
            // this same view and skip the gesture check in Windows.
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(false)
        }
        web.setBackgroundColor(ground.toArgb())

        val marker = PageMarker(web, stage, game)
        markers[web] = marker
        // The Boolean from touched decides whether the event is consumed before the WebView sees
        // it.
        web.setOnTouchListener { _, event -> marker.touched(event) }

        // The picture is read when the snapshot runs, not now. Nothing is staged while the marker
        // has none.
        stage.snapshot = {
            marker.picture()?.let { present ->
                stage.onStage(present, web.resources.displayMetrics.density, ground.toArgb())
            }
        }

        val origin = originOf(url)
        // With no origin, no message listener or document-start script is added, but the page
        // still loads.
        if (origin != null) open(web, origin, url, game, stage, marker)

        web.webViewClient = Client(url, stage, onCrashed, marker)
        web.webChromeClient = Windows(url)

        web.loadUrl(url)
    }

    /**
     * Throws [web]'s page away, destroys the view and clears the preview
     * profile's storage and cookies.
     */
    fun release(web: WebView) {
        markers.remove(web)?.release()
        web.stopLoading()
        // The listener is taken off while the view still exists, before destroy.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            runCatching { WebViewCompat.removeWebMessageListener(web, "__relayPhone") }
        }
        web.destroy()
        // The profile is shared by every preview view, so this clears their storage and cookies
        // too, not only web's.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            runCatching {
                ProfileStore.getInstance().getProfile(PROFILE)?.let {
                    it.webStorage.deleteAllData()
                    it.cookieManager.removeAllCookies(null)
                }
            }
        }
    }

    /**
     * Where [url] stands: scheme, host and port, and nothing else.
     *
     * Null when the URL does not parse or has no scheme or host.
     */
    fun originOf(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        return if (uri.port >= 0) "$scheme://$host:${uri.port}" else "$scheme://$host"
    }

    private fun open(
        web: WebView,
        origin: String,
        preview: String,
        game: Boolean,
        stage: ViewerStage,
        marker: PageMarker,
    ) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return
        }
        runCatching {
            WebViewCompat.addWebMessageListener(web, "__relayPhone", setOf(origin)) { _, post, source, isMainFrame, _ ->
                val sender = ViewerNotes.Sender(
                    mainFrame = isMainFrame,
                    scheme = source.scheme.orEmpty(),
                    host = source.host.orEmpty(),
                    port = source.port.takeIf { it > 0 } ?: 0,
                )
                // Checked again here on top of the listener's own origin rule.
                if (!ViewerNotes.trusts(sender, preview)) return@addWebMessageListener
                val bridged = ViewerNotes.bridged(post.data) ?: return@addWebMessageListener
                val (kind, report) = bridged
                // Orientation reports from non-game pages are ignored.
                if (kind == "relayView" && game) {
                    ViewerNotes.orientation(report)?.let { stage.landscape = it }
                }
                if (kind == "relayMark") {
                    marker.picked(report)
                }
            }
        }
        // Runs the page script before the page's own scripts.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            runCatching {
                WebViewCompat.addDocumentStartJavaScript(
                    web,
                    ViewerNotes.pageScript,
                    setOf(origin),
                )
            }
        }
    }

    /**
     * Sends each navigation where [ViewerNotes.pageLoad] says: kept in the
     * page, opened outside the app, or refused.
     */
    private class Client(
        private val origin: String,
        private val stage: ViewerStage,
        private val onCrashed: () -> Unit,
        private val marker: PageMarker,
    ) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            return when (
                ViewerNotes.pageLoad(url, origin, request.isForMainFrame, request.hasGesture())
            ) {
                // False lets the WebView load the address itself.
                ViewerNotes.PageLoad.Load -> false
                ViewerNotes.PageLoad.Open -> {
                    LinkPlaces.open(view.context, url)
                    true
                }
                ViewerNotes.PageLoad.Refuse -> true
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Without document-start scripts the page script is run by hand
            // on pages of the preview's own origin.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
                originOf(url.orEmpty()) == originOf(origin)
            ) {
                view.evaluateJavascript(ViewerNotes.pageScript, null)
            }
            stage.failure = null
            stage.place = stage.place.copy(path(url))
        }

        override fun onPageFinished(view: WebView, url: String?) {
            if (stage.failure == null) stage.drawn = true
            stage.place = stage.place.copy(path(url))
            marker.pageLoaded()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Failed subresources are ignored; only the main document marks the page as failed.
            if (request.isForMainFrame) stage.failure = ViewerWhy.Said(ViewerSentence.DidNotOpen)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true keeps the app process alive. The view's renderer is gone, so recovery
            // is left to onCrashed.
            onCrashed()
            // Handled: the app recovers through [onCrashed].
            return true
        }

        private fun path(url: String?): String {
            val raw = runCatching { Uri.parse(url).path }.getOrNull()
            // A missing URL or an empty path is shown as "/".
            return if (raw.isNullOrEmpty()) "/" else raw
        }
    }

    /**
     * Handles a page's request for a new window.
     *
     * Only a user gesture gets one: a throwaway WebView whose first navigation
     * is decided the same way as the page's own, then destroyed. A loadable
     * address is loaded in the original view, an outside one is opened
     * outside the app.
     */
    private class Windows(private val origin: String) : WebChromeClient() {

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            // Without a user gesture no window is made, and the request is dropped.
            if (!isUserGesture) return false
            val parked = WebView(view.context)
            parked.webViewClient = object : WebViewClient() {
                // Every navigation of the parked view is overridden, so it never loads anything
                // itself. It only hands its first address on, then destroys itself.
                override fun shouldOverrideUrlLoading(caught: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    when (ViewerNotes.pageLoad(url, origin, mainFrame = true, tapped = true)) {
                        ViewerNotes.PageLoad.Load -> view.loadUrl(url)
                        ViewerNotes.PageLoad.Open -> LinkPlaces.open(view.context, url)
                        ViewerNotes.PageLoad.Refuse -> Unit
                    }
                    caught.destroy()
                    return true
                }
            }
            // When resultMsg carries no transport, returning false tells WebView that no window
            // was made.
            val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
            transport.webView = parked
            resultMsg.sendToTarget()
            return true
        }
    }
}
