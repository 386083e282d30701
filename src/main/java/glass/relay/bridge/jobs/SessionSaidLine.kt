/*
 * Turns a `session.said` envelope into a SessionSaidLine, or null when the type differs, the
 * payload is missing, or any required field is not a string.
 */
package glass.relay.bridge.jobs

import glass.relay.bridge.link.RelayEnvelope

/** One line of a session's speech from a `session.said` envelope, stamped with the envelope time. */
data class SessionSaidLine(
    val session: String,
    val role: String,
    val text: String,
    val final: Boolean,
    val turn: String? = null,
    /** Envelope timestamp (ms). */
    val at: Long = 0L,
) {
    companion object {
        fun decode(envelope: RelayEnvelope): SessionSaidLine? {
            if (envelope.type != "session.said") return null
            val p = envelope.payloadObject() ?: return null
            // An empty session is rejected, but role and text may be empty strings.
            val session = p.str("session")?.takeIf { it.isNotEmpty() } ?: return null
            val role = p.str("role") ?: return null
            val text = p.str("text") ?: return null
            // `final` defaults to true when absent, and the timestamp comes from the envelope, not
            // the payload.
            return SessionSaidLine(
                session, role, text,
                final = p.optBoolean("final", true),
                turn = p.str("turn"),
                at = envelope.atMs,
            )
        }
    }
}
