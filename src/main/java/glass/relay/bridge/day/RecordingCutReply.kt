package glass.relay.bridge.day

import org.json.JSONArray
import org.json.JSONObject

/**
 * The reply to a [RecordingCutRequest]: the [requestID] taken from the request being
 * answered, plus the [Outcome] of the cut, serialised by [payload].
 */
data class RecordingCutReply(
    /** The correlation id, copied verbatim from the [RecordingCutRequest] being answered. */
    val requestID: String,
    /** What happened when the cut was attempted. */
    val outcome: Outcome,
) {
    /**
     * What the cut attempt resolved to.
     */
    sealed class Outcome {
        /** The cut went through; [names] are reported under `sent` when there are any. */
        data class Sent(val names: List<String> = emptyList()) : Outcome()

        /** The recording side reported itself off — `code:"off"`. */
        data object Off : Outcome()

        /** The cut failed; [why] is sent as the `message`. */
        data class Failed(val why: String) : Outcome()
    }

    /** The JSON payload for this reply: `request_id`, `ok`, and either `sent` or `code` / `message`. */
    val payload: JSONObject get() {
        // request_id goes on every outcome, so each reply can be matched to its request whether
        // the cut succeeded or not.
        val payload = JSONObject().put("request_id", requestID)
        // Binding the subject lets the branches read names and why by smart cast; every Outcome
        // subclass needs its own branch here.
        when (val o = outcome) {
            is Outcome.Sent -> {
                payload.put("ok", true)
                // Omitted when no names were reported.
                if (o.names.isNotEmpty()) payload.put("sent", JSONArray(o.names))
            }
            // Off and Failed both send ok false; code tells them apart, and only Failed adds a
            // message.
            Outcome.Off -> payload.put("ok", false).put("code", "off")
            is Outcome.Failed -> payload.put("ok", false).put("code", "failed").put("message", o.why)
        }
        return payload
    }
}
