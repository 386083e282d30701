package glass.relay.app.conversation

import glass.relay.bridge.voice.VoiceMicrophone
import glass.relay.bridge.voice.VoiceSpeaker

/**
 * Supplies the microphone and speaker pair from [ConversationHub.translationAudio].
 */
internal class TranslationAudioSource(private val hub: ConversationHub) :
    () -> Pair<VoiceMicrophone, VoiceSpeaker> {
    /**
     * Asks the hub anew on every invocation; nothing is cached here.
     */
    override fun invoke(): Pair<VoiceMicrophone, VoiceSpeaker> = hub.translationAudio()
}
