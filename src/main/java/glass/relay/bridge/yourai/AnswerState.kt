package glass.relay.bridge.yourai

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONArray
import org.json.JSONObject

/**
 * The current answer mode and the modes that may be chosen, decoded from answer.state.
 */
data class AnswerState(
    val mode: AnswerMode = AnswerMode.Fast,
    val choices: List<AnswerMode> = listOf(AnswerMode.Fast),
) {
    /** Whether there is more than one mode to choose from. */
    val offersChoice: Boolean get() = choices.size > 1

    /** This state with [next] chosen, together with the payload that asks for it. */
    fun choosing(next: AnswerMode): Pair<AnswerState, JSONObject> = copy(mode = next) to payload(next)

    companion object {
        fun payload(mode: AnswerMode): JSONObject = JSONObject().put("mode", mode.wire)

        fun decode(envelope: RelayEnvelope): AnswerState? {
            if (envelope.type != AnswerFrame.STATE) return null
            val payload = envelope.payloadObject() ?: return null
            // A missing or unknown mode rejects the whole frame rather than falling back to Fast.
            val mode = AnswerMode.of(payload.opt("mode") as? String) ?: return null
            val array = payload.optJSONArray("choices") ?: JSONArray()
            // Unknown or non-string choices are dropped, and a missing array counts as empty.
            val choices = (0 until array.length()).mapNotNull { AnswerMode.of(array.opt(it) as? String) }.toMutableList()
            // The current mode is always listed, so choices is never empty. For example, mode
            // smart with choices [] gives [smart].
            if (mode !in choices) choices.add(mode)
            return AnswerState(mode, choices)
        }
    }
}
