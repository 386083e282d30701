package glass.relay.bridge.finance

import org.json.JSONObject

/**
 * Empty [args] are left out of [payload] altogether, not sent as an empty object.
 */
data class FinanceCommand(val verb: FinanceVerb, val args: JSONObject = JSONObject()) {
    /** The verb, plus its arguments when there are any. */
    val payload: JSONObject
        get() = JSONObject().put("verb", verb.wire).also { if (args.length() > 0) it.put("args", args) }
}
