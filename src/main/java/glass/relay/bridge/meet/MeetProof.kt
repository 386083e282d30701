package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * The proof recorded for a meet chapter: its line, plus the optional
 * proposal, reveal, e-mail recipient and recording.
 */
data class MeetProof(
    val chapter: MeetChapter,
    val line: String,
    val proposal: String? = null,
    val reveal: String? = null,
    val emailTo: String? = null,
    val recording: Recording? = null,
) {
    /** A recording's bare facts. No summary, no transcript, no notes. */
    data class Recording(val call: String, val seconds: Double) {
        companion object {
            fun decode(payload: JSONObject?): Recording? {
                if (payload == null) return null
                // Without a call the recording is dropped, not kept half-filled.
                val call = payload.text("call") ?: return null
                // Missing, non-finite or non-positive durations fall back to 0.
                val seconds = (payload.opt("seconds") as? Number)?.toDouble()
                    ?.takeIf { it.isFinite() && it > 0 } ?: 0.0
                return Recording(call, seconds)
            }
        }
    }

    companion object {
        fun decode(payload: JSONObject?): MeetProof? {
            if (payload == null) return null
            // A chapter that MeetChapter.of cannot resolve, or a missing line, rejects the whole
            // proof; these are the only required fields.
            val chapter = MeetChapter.of(payload.str("chapter")) ?: return null
            val line = payload.text("line") ?: return null
            // Optional fields never reject the proof: each absent one stays null, and the
            // recipient is read from the nested "email" object's "to".
            return MeetProof(
                chapter = chapter,
                line = line,
                proposal = payload.text("proposal"),
                reveal = payload.text("reveal"),
                emailTo = payload.optJSONObject("email")?.text("to"),
                recording = Recording.decode(payload.optJSONObject("recording")),
            )
        }
    }
}
