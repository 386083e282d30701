package glass.relay.bridge.voice

import glass.relay.bridge.link.RelayEnvelope

/** The desk's answers to one session, as sent in a `voice.state` envelope. */
data class VoiceSessionState(
    val live: Boolean = false,
    val why: String = "",
    val rate: Int = 0,
    val codec: String = "",
    val duplex: Boolean = false,
) {
    /** Streaming when live, transcribing otherwise. */
    val mode: VoiceMode get() = if (live) VoiceMode.Stream else VoiceMode.Transcribe

    /** Whether a live session is full duplex. */
    val isDuplex: Boolean get() = live && duplex

    /**
     * The rate speech goes up at.
     *
     * A desk which did not say is taken at 16kHz.
     */
    val uplinkRate: Int get() = if (rate > 0) rate else 16_000

    companion object {
        /** Read a `voice.state` envelope; null when it is not one. */
        fun decode(envelope: RelayEnvelope): VoiceSessionState? {
            // Another envelope type and a missing payload both give null, the same as a malformed
            // state.
            if (envelope.type != "voice.state") return null
            val p = envelope.payloadObject() ?: return null

            val live = p.boolOrNull("live") ?: return null  // Without a live flag there is no state.
            // Only live is required; a missing duplex reads as false, and a rate of zero or below
            // is kept here and read as 16000 by uplinkRate.
            return VoiceSessionState(
                live = live,
                why = p.stringOr("why"),
                rate = p.intOr("rate"),
                codec = p.stringOr("codec"),
                duplex = p.boolOrNull("duplex") ?: false,
            )
        }
    }
}
