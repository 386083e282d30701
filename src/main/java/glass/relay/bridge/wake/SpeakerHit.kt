package glass.relay.bridge.wake

/** A voiceprint together with how similar the recording was to it. */
data class SpeakerHit(val print: Voiceprint, val similarity: Float)
