package glass.relay.bridge.goals

import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * The reply to a loop call.
 */
data class LoopResult(
    /** Correlates the reply back to the call it answers. */
    val re: String,
    val verb: String,
    val ok: Boolean,
    /** Null on success, or when the reply carried no non-empty error. */
    val error: String? = null,
) {
    /** What a failed loop call most plausibly means. */
    enum class Failure { NotAvailable, NotConnected, NoAnswer, DidNotWork }

    companion object {
        /**
         * Decode one payload into a [LoopResult], or null when it isn't one — not a `JSONObject`,
         * or no non-empty `re`.
         */
        fun decode(payload: Any?): LoopResult? {
            val obj = payload as? JSONObject ?: return null
            // A missing or empty re rejects the whole payload, since the reply could not be
            // matched to its call.
            val re = obj.optString("re", "").takeIf { it.isNotEmpty() } ?: return null
            // ok falls back to false when absent or not a Boolean.
            return LoopResult(
                re = re,
                verb = obj.optString("verb", ""),
                ok = (obj.present("ok") as? Boolean) ?: false,
                error = (obj.present("error") as? String)?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
