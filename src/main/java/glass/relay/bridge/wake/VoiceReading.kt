package glass.relay.bridge.wake

import org.json.JSONObject

/**
 * What one turn's opening audio suggests about who spoke: one of [OWNER], [OTHER] or [UNSURE],
 * with the comparison's score.
 */
data class VoiceReading(val speaker: String, val score: Float) {
    companion object {
        /** The enrolled voice. */
        const val OWNER = "owner"

        /** A voice other than the enrolled one. */
        const val OTHER = "other"

        /** Not enough to say either way. */
        const val UNSURE = "unsure"
    }

    /**
     * Write the speaker fields onto an outbound frame.
     */
    fun putOn(frame: JSONObject): JSONObject =
        frame.put("speaker", speaker).put("speaker_score", score.toDouble())
}
