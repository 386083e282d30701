package glass.relay.app.conversation

import glass.relay.bridge.voice.MicChunk
import glass.relay.bridge.voice.VoiceCall

/**
 * While the call's session is active, waits for the glasses, rechecking every 250 ms until [until];
 * then opens the call on the device.
 */
class OpenVoiceWait(
    private val held: VoiceCall,
    private val hub: ConversationHub,
    private val until: Long,
    private val ahead: List<MicChunk>,
    private val byWake: Boolean,
    private val wakePhrase: String,
) : Runnable {
    override fun run() {
        // A session that ended meanwhile stops the wait without opening anything.
        if (!held.state.session.active) return
        if (hub.glassesComing() && System.currentTimeMillis() < until) {
            // Past until, it opens anyway even if the glasses are still coming.
            hub.mainThread.postDelayed(this, 250)
            return
        }
        hub.openOnDevice(held, ahead, byWake, wakePhrase)
    }
}
