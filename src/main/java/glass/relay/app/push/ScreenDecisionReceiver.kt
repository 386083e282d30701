/*
 * Handles the allow and deny buttons of a screening notification. `intent` in the companion builds
 * each button's PendingIntent with the action, kind, id and tag as extras, and onReceive reads
 * them back when a button is pressed. The press is recorded through NotifyOpen, then
 * ScreenAlert.decide turns the extras into an id and a decision. That decision goes to relayLine
 * on an IO coroutine, and goAsync keeps the broadcast alive until the call ends, whether it
 * succeeds or throws.
 */
package glass.relay.app.push

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.calls.ScreenAlert
import glass.relay.bridge.diagnostics.NotifyOpen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/// Allow and deny from a screening notification, without opening the app.
class ScreenDecisionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without an action there is nothing to decide, so the broadcast is dropped; kind, id and
        // tag may each be null.
        val wire = intent.getStringExtra(EXTRA_ACTION) ?: return
        val call = intent.getStringExtra(EXTRA_KIND)
        val alert = intent.getStringExtra(EXTRA_ID)
        val tag = intent.getStringExtra(EXTRA_TAG)

        // The press is recorded whenever the action matches a known Action, even if decide below
        // returns null and nothing is sent.
        ScreenAlert.Action.entries.find { it.wire == wire }
            ?.let { NotifyOpen.pushed(call, it.decision.wire) }

        // Returning here happens before goAsync, so no pending result is left unfinished.
        val (id, decision) = ScreenAlert.decide(wire, call, alert) ?: return
        val app = context.applicationContext as RelayApplication

        // Once goAsync is called, finish must run on every path; the finally block below does
        // that.
        val done = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = app.relayLine.decide(id, decision)
                Diag.i(TAG, "screening decision ${decision.wire} → ${result.state}")
            } catch (e: Exception) {
                Diag.i(TAG, "screening decision ${decision.wire} failed: ${e.javaClass.simpleName}")
            } finally {
                // A null tag means the extra was absent, so the notification is left showing.
                if (tag != null) {
                    NotificationManagerCompat.from(context).cancel(tag, NOTIFY_ID)
                }
                done.finish()
            }
        }
    }

    companion object {
        private const val EXTRA_ACTION = "relay.screen.action"
        private const val EXTRA_KIND = "relay.screen.kind"
        private const val EXTRA_ID = "relay.screen.id"
        private const val EXTRA_TAG = "relay.screen.tag"
        private const val TAG = "RelayPush"

        /// Id of the screening notification cancelled once a decision is made.
        private const val NOTIFY_ID = 32290

        /// `requestCode` keeps allow and deny apart. Without it both buttons resolve to the
        /// same PendingIntent and the second press reads the extras of the first.
        fun intent(
            context: Context,
            action: ScreenAlert.Action,
            kind: String?,
            id: String?,
            tag: String,
        ): PendingIntent = PendingIntent.getBroadcast(
            context,
            (tag + action.wire).hashCode(),
            Intent(context, ScreenDecisionReceiver::class.java)
                .putExtra(EXTRA_ACTION, action.wire)
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TAG, tag),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
