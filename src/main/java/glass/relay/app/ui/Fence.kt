package glass.relay.app.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import glass.relay.app.RelayApplication
import glass.relay.bridge.conversation.CardPreview
import glass.relay.bridge.door.BoxResult

import java.io.ByteArrayInputStream

/**
 * The wall around the pad.
 *
 * Only GET requests for `https://pad.relay.invalid` inside the ticket's card directory are
 * served, and only through the box door; everything else is refused with a 403.
 *
 * [shouldInterceptRequest] runs on WebView's worker thread, so the blocking door call under a
 * 30-second ceiling does not hold up the UI thread.
 */
internal class Fence(private val app: RelayApplication, private val ticket: Ticket.Open) : WebViewClient() {
    private fun allowed(uri: Uri): Boolean =
        uri.scheme == "https" &&
            uri.host == "pad.relay.invalid" &&
            CardPreview.inside(ticket.dir, uri.encodedPath ?: "")

    /**
     * Returning true cancels any navigation that would leave the pad, so only allowed URLs load in
     * the frame.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = !allowed(request.url)

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        if (request.method != "GET" || !allowed(request.url)) return refused()
        val door = app.boxDoor() ?: return refused()
        // The query is carried over with the path, both still percent-encoded as the page sent
        // them.
        val path = request.url.encodedPath.orEmpty() + request.url.encodedQuery?.let { "?$it" }.orEmpty()
        val answered =
            when (val r = door.fetch(path, timeoutMs = 30_000L)) {
                is BoxResult.Answered -> r.response
                is BoxResult.Failed -> {
                    // The failing door is reported to the app before the request is refused.
                    app.doorFailed(door)
                    return refused()
                }
            }
        val code = answered.status
        // The WebResourceResponse constructor rejects 3xx codes, so redirects are refused here
        // rather than followed.
        if (code !in 200..299 && code !in 400..599) return refused()
        val type = answered.header("Content-Type").orEmpty()
        val mime = type.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
        // "text/html; charset=utf-8" gives mime "text/html" and encoding "utf-8"; with no charset
        // the encoding is null.
        val encoding = type.substringAfter("charset=", "").trim().ifEmpty { null }
        return WebResourceResponse(
            mime,
            encoding,
            code,
            if (answered.ok) "OK" else "Refused",
            answered.headers.filterKeys { name -> listOf("content-length", "transfer-encoding", "connection", "content-type").none { name.equals(it, ignoreCase = true) } },
            ByteArrayInputStream(answered.body),
        )
    }

    private fun refused(): WebResourceResponse = WebResourceResponse(
        "text/plain", "utf-8", 403, "Refused", mapOf(),
        ByteArrayInputStream(ByteArray(0)),
    )
}
