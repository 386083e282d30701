/*
 * Forwards string messages posted by a widget page to holder.received, but only if the holder has
 * an origin, WidgetPage.fromPage accepts the sender, and the text is readable and at most 16384
 * characters. Any other message is dropped without a reply.
 */
package glass.relay.app.ui

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import glass.relay.bridge.conversation.WidgetPage

internal class WidgetDoor(private val holder: WidgetHolder) : WebViewCompat.WebMessageListener {

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        val origin = holder.origin ?: return
        if (!WidgetPage.fromPage(sourceOrigin.toString(), isMainFrame, origin)) return
        if (message.type != WebMessageCompat.TYPE_STRING) return
        // Reading the data may throw, so it is wrapped and the message is dropped on failure.
        val text = runCatching { message.data }.getOrNull() ?: return
        if (text.length > 16384) return
        holder.received(text)
    }
}
