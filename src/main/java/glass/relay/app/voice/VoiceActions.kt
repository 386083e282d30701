package glass.relay.app.voice

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import glass.relay.app.RelayApplication

/**
 * Mute and end from the conversation's notice: [pending] builds the actions the notice carries,
 * and this receiver hands them to the call.
 */
class VoiceActions : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val hub = RelayApplication.from(context).conversation
        when (intent.action) {
            MUTE -> hub.muteVoice(intent.getBooleanExtra(EXTRA_MUTED, true))
            END -> hub.endVoice()
        }
    }

    companion object {
        const val MUTE = "glass.relay.voice.MUTE"
        const val END = "glass.relay.voice.END"

        /** For [MUTE]: whether the microphone is to be muted (true) or opened again (false). */
        const val EXTRA_MUTED = "muted"

        /**
         * The broadcast for [action]. Mute carries the state it sets, so the notice's button always
         * does what its label says.
         */
        fun pending(context: Context, action: String, muted: Boolean = false): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                // Apart per action, so mute and end never resolve to the same PendingIntent.
                action.hashCode(),
                Intent(context, VoiceActions::class.java)
                    .setAction(action)
                    .putExtra(EXTRA_MUTED, muted),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
    }
}
