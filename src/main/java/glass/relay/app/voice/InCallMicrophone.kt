package glass.relay.app.voice

import android.content.Context
import android.media.AudioManager
import glass.relay.bridge.voice.MicChunk
import glass.relay.bridge.voice.MicrophoneSource
import glass.relay.bridge.voice.VoiceMicrophone

/**
 * A microphone that switches the audio mode to [AudioManager.MODE_IN_COMMUNICATION] while it
 * is listening and gives the previous mode back when it stops.
 */
class InCallMicrophone(context: Context, private val inner: PhoneMicrophone) : VoiceMicrophone {
    override val refusal: MicrophoneSource? get() = inner.refusal
    override val cancelling: Boolean get() = inner.cancelling
    override fun start(sink: (MicChunk) -> Unit): VoiceMicrophone.Echo? {
        // Only the first start records the mode, so a repeated start does not save
        // MODE_IN_COMMUNICATION as the mode to give back.
        if (modeBefore == null) modeBefore = audio.mode
        if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) audio.mode = AudioManager.MODE_IN_COMMUNICATION
        val running = inner.start(sink)
        // The inner microphone did not start, so the mode is returned at once.
        if (running == null) giveModeBack()
        return running
    }
    override fun stop() {
        // Stops capture before the mode changes under it.
        inner.stop()
        giveModeBack()
    }

    private val audio = context.getSystemService(AudioManager::class.java)

    /** Non-null exactly while this microphone holds the mode, and is the mode to give back. */
    @Volatile private var modeBefore: Int? = null

    /**
     * Give the mode back, once, and only if it is still
     * [MODE_IN_COMMUNICATION][AudioManager.MODE_IN_COMMUNICATION] and no [HeadsetRoute] holds
     * the route.
     */
    private fun giveModeBack() {
        val before = modeBefore ?: return
        // Cleared first, so the mode is given back at most once, even when one of the checks below
        // skips it.
        modeBefore = null
        // Someone else changed the mode since; leave theirs in place.
        if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) return
        // A call still holds the route; keep the mode for it.
        if (HeadsetRoute.anyHeld()) return
        audio.mode = before
    }
}
