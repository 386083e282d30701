package glass.relay.bridge.openlink

import org.json.JSONObject

/** What the paired phone reported back as a link's open.result. The error is kept
 *  only when no app took the link or the open was refused. */
class OpenLinkReply(
    val requestID: String,
    val how: OpenLinkHow,
    error: String? = null,
    val reason: String? = null,
) {
    /**
     * Any other `how` drops the given error, and an empty error becomes null, so the payload
     * leaves "error" out.
     */
    val error: String? =
        if (how == OpenLinkHow.NoApp || how == OpenLinkHow.Refused) error?.takeIf { it.isNotEmpty() } else null

    /** The open.result payload this reply becomes. */
    fun payload(): JSONObject {
        // `reason` never goes into the payload.
        val p = JSONObject().put("request_id", requestID).put("how", how.wire)
        error?.let { p.put("error", it) }
        return p
    }

    /**
     * This compares the filtered error, so replies that differ only in a dropped error are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is OpenLinkReply && other.requestID == requestID && other.how == how &&
            other.error == error && other.reason == reason

    override fun hashCode(): Int = listOf(requestID, how, error, reason).hashCode()
    override fun toString(): String = "OpenLinkReply($requestID, ${how.wire}, error=$error, reason=$reason)"
}
