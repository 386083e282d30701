package glass.relay.bridge.voice

/** A `voice.stop` turned into something the phone can act on. */
data class VoiceStopOutcome(
    val flush: Boolean,
    val answer: String,
)
