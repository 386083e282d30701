package glass.relay.bridge.voice

import glass.relay.bridge.link.RelayEnvelope

/**
 * "voice.stop": the glass's local output stopped on its own. [because] is the reason given, blank
 * when there is none.
 */
data class VoiceStop(
    val answer: String = "",
    val because: String = "",
) {
    companion object {
        /** Null when the envelope is not a voice.stop frame. */
        fun decode(envelope: RelayEnvelope): VoiceStop? {
            if (envelope.type != "voice.stop") return null
            // A missing payload or field gives blank strings, never nulls.
            val p = envelope.payloadObject()
            return VoiceStop(
                answer = p?.stringOr("answer").orEmpty(),
                because = p?.stringOr("because").orEmpty(),
            )
        }
    }
}
