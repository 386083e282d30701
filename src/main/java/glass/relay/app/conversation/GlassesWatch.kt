package glass.relay.app.conversation

import android.content.Context

import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.ConversationDevice
import glass.relay.bridge.voice.PhoneRoute
import glass.relay.bridge.voice.VoiceCall

/**
 * While a live conversation is held on the phone itself, watches for the
 * glasses and moves the conversation to them as soon as they can take it.
 */
class GlassesWatch(
    private val held: VoiceCall,
    private val hub: ConversationHub,
) : Runnable {

    override fun run() {
        // Once the session has ended, the watch returns without reposting, so it stops for good.
        if (!held.state.session.active) return
        // If the conversation has already left the phone itself, the watch stops too.
        if (hub.voiceDevice != ConversationDevice.PhoneItself) return

        if (held.state.open &&
            PhoneRoute.movesToGlasses(ConversationDevice.PhoneItself, hub.conversationDevice())
        ) {
            hub.voiceDevice = ConversationDevice.Glasses
            Diag.i(HUB, "voice: the glasses are here; the conversation moves to them")
            val prefs = RelayPrefs(hub.app as Context)
            val (microphone, speaker) = hub.glassesAudio(prefs.glassesName)
            held.moveTo(microphone, speaker)
            return
        }

        // The glasses are not ready yet, so look again after WATCH_MS. Each run posts at most one
        // more.
        hub.mainThread.postDelayed(this, WATCH_MS)
    }

    companion object {
        private const val HUB = "RelayConversation"

        /** Asks every quarter of a second. */
        private const val WATCH_MS = 250L
    }
}
