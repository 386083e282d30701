package glass.relay.bridge.work

import glass.relay.bridge.link.RelayEnvelope

import org.json.JSONObject

/**
 * The wire face of the Work Board — pure [RelayEnvelope] ↔ model mapping, no Android.
 */
object WorkWire {

    fun payload(act: WorkAct): JSONObject = act.toJson()

    /**
     * Reads `result` from the payload of the host's ack.
     *
     * Null (not a throw) if the ack has no payload object or carries no `result`.
     */
    fun result(ofAck: RelayEnvelope): WorkResult? = ofAck.payloadObject()
        ?.opt("result").takeIf { it != null && it != JSONObject.NULL }
        ?.let(WorkResult::decode)

    /**
     * Decode a board body. Returns null on any malformed body rather than throwing.
     */
    fun board(body: String): WorkBoard? {
        // Only a body that is not a JSON object is caught here; WorkBoard.decode judges the
        // contents and may itself return null.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        return WorkBoard.decode(json)
    }

    /** The `type` strings this client consumes. */
    val inbound = setOf(JOB, OUTPUT, NOTE, PROPOSAL, RULE, FOCUS, ACTIVITY)

    const val ACTIVITY = "work.activity"

    const val JOB = "work.job"
    const val OUTPUT = "work.output"
    const val NOTE = "work.note"
    const val PROPOSAL = "work.proposal"
    const val RULE = "work.rule"
    const val FOCUS = "work.focus"

    /**
     * ACT is what this client sends, so it stays out of inbound.
     */
    const val ACT = "work.act"
    const val BOARD_PATH = "/v1/work"
}
