/*
 * Decoding reads the request id, reason and show flag from a relay envelope's payload object.
 */
package glass.relay.bridge.glasses

import glass.relay.bridge.link.RelayEnvelope

/** `glasses.capture`: a request for a still from the glasses. */
data class StillRequest(
    val requestId: String,
    val why: String,
    val show: Boolean = false,
) {
    companion object {
        const val TYPE = "glasses.capture"

        /**
         * Returns null for any other envelope type; a missing payload or a mistyped field falls
         * back to an empty string or false instead of failing.
         */
        fun decode(envelope: RelayEnvelope): StillRequest? {
            if (envelope.type != TYPE) return null
            val payload = envelope.payloadObject()
            return StillRequest(
                requestId = payload?.opt("request_id") as? String ?: "",
                why = payload?.opt("why") as? String ?: "",
                show = payload?.opt("show") as? Boolean ?: false,
            )
        }
    }
}
