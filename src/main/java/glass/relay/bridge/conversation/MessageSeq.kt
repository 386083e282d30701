package glass.relay.bridge.conversation

import org.json.JSONObject

/** a `{"re", "seq"}` payload: a message reference and its sequence number. */
data class MessageSeq(val re: String, val seq: Long) {
    companion object {
        /** reads the pair, or null for a non-object payload, a missing or empty `re`, or a `seq` that is not a whole number. */
        fun decode(payload: Any?): MessageSeq? {
            val obj = payload as? JSONObject ?: return null
            val stamp = obj.opt("re") as? String ?: return null
            // An empty reference is refused like a missing one, so a decoded re is never empty.
            if (stamp.isEmpty()) return null
            val seq = wholeNumber(obj.opt("seq")) ?: return null
            return MessageSeq(stamp, seq)
        }
    }
}
