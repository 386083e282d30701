package glass.relay.app.openlink

import android.app.Activity
import android.os.Bundle
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.openlink.OpenLinkHow
import glass.relay.bridge.openlink.OpenLinkJournal
import glass.relay.bridge.openlink.OpenLinkNote
import glass.relay.bridge.openlink.OpenLinkRules

/**
 * The activity a link notification opens. It checks the link against the rules again,
 * hands it to [LinkPlaces] and finishes at once.
 */
class OpenLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Act only on the first creation, not when the activity is recreated.
        if (savedInstanceState == null) take()
        // Called whether or not anything was taken, so the activity finishes in every case.
        finish()
    }

    private fun take() {
        // A missing extra or unreadable link returns before anything is journalled.
        val heard = intent?.extras ?: return
        val link = OpenLinkNote.link(
            heard.getString(EXTRA_TAG),
            mapOf("relay_open_link" to heard.getString("relay_open_link"))
        ) ?: return
        // Both journal steps use the same fingerprint and detail, so a tap and its outcome can be
        // matched.
        val (fingerprint, detail) = OpenLinkRules.journalFields(link)
        AppJournal.shared.record(OpenLinkJournal.step("tapped", fingerprint, detail, atMs = System.currentTimeMillis()))

        // The link is checked again here rather than trusted from the notification.
        val own = OpenLinkRules.ownSchemes(OpenLinkRules.REGISTERED_SCHEMES, packageName)
        // Own schemes are derived from this package name, as in LinkOpener.
        val how = when (val verdict = OpenLinkRules.check(link, own)) {
            is OpenLinkRules.Verdict.Open   -> if (LinkPlaces.openApp(this, verdict.link)) OpenLinkHow.Opened else OpenLinkHow.NoApp
            is OpenLinkRules.Verdict.Refuse -> OpenLinkHow.Refused
        }

        Diag.i(TAG, OpenLinkRules.logLine(link, how, tapped = true))
        AppJournal.shared.record(OpenLinkJournal.step("tap_open", fingerprint, detail, how.wire, System.currentTimeMillis()))
    }

    companion object {
        const val EXTRA_TAG = "relay_open_tag"
        private const val TAG = "RelayOpen"
    }
}
