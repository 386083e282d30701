package glass.relay.app.ui

import glass.relay.app.sound.NarrationPlayer
import glass.relay.app.voice.VoiceHaloLevels
import glass.relay.bridge.voice.VoiceHalo

/** Whose voice the halo carries. */
enum class HaloSource {
    /** The listening microphone. */
    VOICE,
    /** The narration player's output. */
    NARRATION;

    /** The level to hand the halo now, or null when there is none. */
    fun heard(nowMs: Long): VoiceHalo.Sound? = when (this) {
        VOICE -> VoiceHaloLevels.heard(nowMs)
        // A null power from the player gives the halo no sound at all, not a zero level.
        NARRATION -> NarrationPlayer.power()?.toFloat()?.let {
            VoiceHalo.Sound(
                level = VoiceHalo.normalize(it),
                loudness = VoiceHalo.loudness(it),
            )
        }
    }
}
