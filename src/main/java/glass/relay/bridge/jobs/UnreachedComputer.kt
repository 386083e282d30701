package glass.relay.bridge.jobs

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONObject

/**
 * A computer the phone couldn't reach this poll, paired with a short reason.
 */
data class UnreachedComputer(val name: String, val why: String) {
    companion object {
        /** One entry of a reply's `unreached` array; null when the computer name is missing or empty. */
        fun decode(value: JSONObject): UnreachedComputer? {
            val name = value.str("computer")?.takeIf { it.isNotEmpty() } ?: return null
            // A missing reason keeps the entry with an empty string instead of dropping it.
            return UnreachedComputer(name, value.str("why") ?: "")
        }

        /**
         * A missing payload or `unreached` array gives an empty list.
         */
        fun decodeList(envelope: RelayEnvelope): List<UnreachedComputer> =
            envelope.payloadObject()?.objects("unreached")?.mapNotNull { decode(it) } ?: emptyList()
    }
}
