/*
 * Turns a JSON object into per-verb flags saying what a session accepts; a null object gives null,
 * and any missing key reads as false.
 */
package glass.relay.bridge.jobs

import org.json.JSONObject

/** What a session can accept, by verb. */
data class SessionCapabilities(
    val send: Boolean = false,
    val queue: Boolean = false,
    val interrupt: Boolean = false,
    val answer: Boolean = false,
) {
    companion object {
        fun decode(value: JSONObject?): SessionCapabilities? {
            // Returning null here, rather than all-false flags, keeps an absent object
            // distinguishable from one that grants nothing.
            if (value == null) return null
            return SessionCapabilities(
                send = value.optBoolean("send", false),
                queue = value.optBoolean("queue", false),
                interrupt = value.optBoolean("interrupt", false),
                answer = value.optBoolean("answer", false),
            )
        }
    }
}
