package glass.relay.bridge.conversation

import org.json.JSONObject

/**
 *  Open approvals, oldest first, keyed by [ApprovalRequest.id].
 *
 *  Requests queue and are never replaced; each is answered on its own. Approve sends
 *  only the id and a chosen option.
 *
 *  Transport-free: [apply] takes the raw payload.
 */
class ApprovalInbox {

    /**
     * Requests stay in arrival order, which is what keeps pending oldest first.
     */
    private val requests = mutableListOf<ApprovalRequest>()

    /** Pending approvals, oldest first. */
    val pending: List<ApprovalRequest> get() = requests.toList()

    /**
     * Queues the request decoded from [payload] unless one with the same id is already
     * held. Returns the decoded request, or null for a malformed payload, which is ignored.
     */
    fun apply(payload: Any?): ApprovalRequest? {
        val request = ApprovalRequest.decode(payload) ?: return null
        // A repeated id keeps the request queued first, yet the newly decoded one is still
        // returned. A caller cannot tell a duplicate from a new request by the return value.
        if (requests.none { it.id == request.id }) {
            requests.add(request)
        }
        return request
    }

    /**
     * Drops the approval with [id]. Returns the retracted request, or null for an
     * unknown id.
     */
    fun retract(id: String): ApprovalRequest? {
        val i = requests.indexOfFirst { it.id == id }
        return if (i < 0) null else requests.removeAt(i)
    }

    /** Open requests whose deadline has passed at [now]. */
    fun expired(now: Long): List<ApprovalRequest> =
        requests.filter { it.expiresAtMs != null && it.expiresAtMs <= now }

    /**
     * The answer JSON for [id]: the action id, whether it was approved, and the chosen
     * option when an approve carries a non-empty one. Only a held request may be answered:
     * an unknown id composes nothing, and a held one is retracted.
     */
    fun answer(id: String, decision: ApprovalDecision): JSONObject? {
        // The request is retracted before composing, so a second answer for the same id returns
        // null.
        retract(id) ?: return null
        val json = JSONObject().put("action_id", id)
        json.put("approved", decision is ApprovalDecision.Approve)
        // A null or empty option is left out, so an approve without a choice sends only the id and
        // approved true.
        if (decision is ApprovalDecision.Approve && !decision.option.isNullOrEmpty()) {
            json.put("option", decision.option)
        }
        return json
    }
}
