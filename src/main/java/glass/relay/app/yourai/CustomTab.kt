package glass.relay.app.yourai

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import glass.relay.bridge.diagnostics.AuthSessions

/**
 * Opens HTTPS URLs in a Custom Tab through a plain VIEW intent carrying the Custom Tabs extras.
 */
object CustomTab {
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    private const val EXTRA_SHARE_STATE = "androidx.browser.customtabs.extra.SHARE_STATE"
    private const val SHARE_STATE_OFF = 2

    /**
     * Open [url] in a Custom Tab and record the start of [flow]. Returns false for non-HTTPS URLs
     * or when no activity could be started.
     */
    fun open(context: Context, url: String, flow: AuthSessions.Flow = AuthSessions.Flow.Connector): Boolean {
        val uri = Uri.parse(url)
        // The scheme check ignores case, and a URL with no scheme gives null and is rejected.
        if (uri.scheme?.lowercase() != "https") return false
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The session key must be present, even with a null binder, for browsers to treat this
        // VIEW intent as a Custom Tab instead of a plain page.
        val sessionExtras = Bundle().apply { putBinder(EXTRA_SESSION, null) }
        intent.putExtras(sessionExtras)
        intent.putExtra(EXTRA_SHARE_STATE, SHARE_STATE_OFF)
        return try {
            context.startActivity(intent)
            AuthSessions.shared.started(flow)
            true
        } catch (_: Exception) {
            false
        }
    }
}
