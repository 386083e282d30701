package glass.relay.app.conversation

import glass.relay.app.voice.PhoneMicrophone

/** Passes an on-device level on to [PhoneMicrophone.measured]. */
internal class OnDeviceLevelMeter(private val mic: PhoneMicrophone) : (Float) -> Unit {
    /**
     * Feeds the same meter as DictationLevelMeter, unchanged and unclamped.
     */
    override fun invoke(level: Float) = mic.measured(level)
}
