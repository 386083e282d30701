package glass.relay.app.conversation

import glass.relay.app.voice.PhoneMicrophone

/** Passes a dictation level on to [PhoneMicrophone.measured]. */
internal class DictationLevelMeter(private val mic: PhoneMicrophone) : (Float) -> Unit {
    /**
     * Levels pass straight through; no scaling or clamping happens here.
     */
    override fun invoke(level: Float) = mic.measured(level)
}
