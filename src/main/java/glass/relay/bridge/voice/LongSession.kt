package glass.relay.bridge.voice

import glass.relay.bridge.link.RelayEnvelope

/** Whether the voice session counts as long, and why, as sent in a `voice.session` envelope. */
data class LongSession(val long: Boolean, val because: String = "") {
    companion object {
        /**
         * Null for any other type, a missing payload, or a missing or non-boolean "long".
         */
        fun decode(envelope: RelayEnvelope): LongSession? {
            if (envelope.type != "voice.session") return null
            val p = envelope.payloadObject() ?: return null
            return LongSession(p.boolOrNull("long") ?: return null, p.stringOr("because"))
        }
    }
}
