package glass.relay.app.openlink

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.app.viewer.OutputViewer
import glass.relay.app.yourai.CustomTab
import glass.relay.bridge.diagnostics.AuthSessions
import glass.relay.bridge.openlink.LinkDestination
import glass.relay.bridge.openlink.MapLinks
import glass.relay.bridge.work.WorkOutput
import glass.relay.bridge.work.WorkSession

/**
 * How a link gets opened, and where it goes: a map app, the browser, a Custom Tab for
 * sign-in, another app, the system, or the output viewer.
 */
object LinkPlaces {

    private const val TAG = "RelayLink"

    /**
     * [flow], when given, lets a sign-in link open in a Custom Tab before falling back
     * to the browser.
     */
    fun open(context: Context, link: String, purpose: LinkDestination.Purpose = LinkDestination.Purpose.Page, flow: AuthSessions.Flow? = null): Boolean {
        // Map links are translated for Android and go to an app first.
        MapLinks.onAndroid(link)?.let { place ->
            return handedOff(context, place.link) || (!place.appOnly && browser(context, place.link))
        }

        return when (val destination = LinkDestination.of(link, purpose, outputs(context))) {
            is LinkDestination.Browser      -> browser(context, destination.link)
            is LinkDestination.SignIn       -> (flow != null && CustomTab.open(context, destination.link, flow))
                                                 || browser(context, destination.link)
            is LinkDestination.AppOrBrowser -> handedOff(context, destination.link)
                                                 || browser(context, destination.link)
            is LinkDestination.System       -> system(context, destination.link)
            is LinkDestination.Viewer       -> { OutputViewer.openOutput(destination.output, destination.version); true }
            LinkDestination.Refuse          -> { Diag.i(TAG, "a link that opens nothing was tapped"); false }
        }
    }

    /**
     * Opens a link meant for an app. Links that resolve to the browser, sign-in or the
     * viewer take the same path as [open].
     */
    fun openApp(context: Context, link: String): Boolean {
        MapLinks.onAndroid(link)?.let { place ->
            return handedOff(context, place.link) || (!place.appOnly && browser(context, place.link))
        }

        // With Purpose.App no outputs are passed. Browser, sign-in and viewer links are resolved
        // again by open with the Page purpose and no flow, so a sign-in link reached this way
        // never uses a Custom Tab.
        return when (val destination = LinkDestination.of(link, LinkDestination.Purpose.App)) {
            is LinkDestination.AppOrBrowser -> handedOff(context, destination.link)
                                                 || browser(context, destination.link)
            is LinkDestination.System       -> system(context, destination.link)
            is LinkDestination.Browser,
            is LinkDestination.SignIn,
            is LinkDestination.Viewer       -> open(context, link)
            LinkDestination.Refuse          -> false
        }
    }

    private fun browser(context: Context, link: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
        return start(context, intent)
    }

    // Asks for a non-browser app where the platform supports it.
    private fun handedOff(context: Context, link: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 this makes start fail when only browsers match, so the caller's
            // browser fallback runs.
            intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER)
        }
        return start(context, intent)
    }

    private fun system(context: Context, link: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(context, intent)
    }

    /**
     * False when nothing handles the intent or the start is refused; any other exception reaches
     * the caller.
     */
    private fun start(context: Context, intent: Intent): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            Diag.w(TAG, "a link was refused: ${e.message}")
            false
        }
    }

    /**
     * If the work state is not a WorkSession.State or reading it fails, the link is resolved
     * against no outputs.
     */
    private fun outputs(context: Context): Collection<WorkOutput> =
        runCatching {
            ((RelayApplication.from(context).conversation.work.value as WorkSession.State)
                .board.outputs.values)
        }.getOrElse { emptyList() }

    // The Custom Tabs session extra; present with a null binder, it asks a supporting
    // browser to open the link as a Custom Tab.
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
}
