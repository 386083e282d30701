package glass.relay.app.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import glass.relay.app.RelayApplication

/**
 * Send from a proposal's tray notification: the proposal text carried in the intent is sent
 * to the conversation.
 */
class WorkSendReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the send action is handled; another action, or an intent without proposal text, is
        // dropped and nothing is sent.
        if (intent.action != SEND) return
        val text = intent.getStringExtra(EXTRA_PROPOSAL) ?: return
        RelayApplication.from(context).conversation.sendFromNotification(text)
    }

    companion object {
        const val SEND = "glass.relay.work.SEND"
        const val EXTRA_PROPOSAL = "proposal"
    }
}
