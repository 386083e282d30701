package glass.relay.bridge.people

import org.json.JSONObject

/**
 * The box offering a number as the wearer's own (`number.propose`): the [requestID] every
 * answer names, and the [number] in E.164.
 */
data class NumberProposal(val requestID: String, val number: String) {
    /** Names the request only, so the number stays out of logs. */
    override fun toString(): String = "NumberProposal($requestID)"

    companion object {
        /** Reads `{request_id, number}`; null without a request id or without a number in E.164. */
        fun decode(payload: Any?): NumberProposal? {
            val o = payload as? JSONObject ?: return null
            val requestID = (o.opt("request_id") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val typed = o.opt("number") as? String ?: return null
            // Only a number that names its own country is taken: no region is guessed for it.
            val number = MobileNumber.reading(typed, null).number ?: return null
            return NumberProposal(requestID, number)
        }
    }
}
