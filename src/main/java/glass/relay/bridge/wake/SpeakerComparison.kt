package glass.relay.bridge.wake

/** A verdict together with the similarity behind it, if a comparison was made. */
data class SpeakerComparison(val verdict: SpeakerVerdict, val similarity: Float?)
